package com.quavora.ncache.serialization.core.io;

import java.io.IOException;

/** A type that writes and reads its own fields in the compact form. */
public interface ICompactSerializable {

    void serialize(NCacheObjectOutput writer) throws IOException;

    void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException;
}
