package com.quavora.ncache.serialization.core.io;

import java.io.IOException;

/** Reads back what NCacheObjectOutput wrote. */
public interface NCacheObjectInput {

    Object readObject() throws ClassNotFoundException, IOException;
}
