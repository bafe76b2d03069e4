package com.quavora.ncache.serialization.core.io;

import java.io.IOException;

/** Writes objects for an ICompactSerializable. */
public interface NCacheObjectOutput {

    void writeObject(Object obj) throws IOException;
}
