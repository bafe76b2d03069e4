package com.quavora.ncache.serialization.core.io;

import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

/** A type that writes and reads its own fields straight on the compact writer and reader. */
public interface InternalCompactSerializable {

    void Serialize(CompactWriter writer) throws IOException;

    void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException;
}
