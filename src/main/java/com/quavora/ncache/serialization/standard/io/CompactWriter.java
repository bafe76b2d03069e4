/*
 * Writes values to a DataOutputStream in big-endian form through the Write overloads, and writes
 * objects through WriteObject, which picks one of three tagged layouts. Types implementing either
 * compact interface write their own fields through this writer, so nested objects go into the same
 * stream in call order. Other objects fall back to Java serialization, buffered first so their
 * size can be written ahead of them. Nothing here flushes or closes the stream; that is left to
 * the caller.
 */
package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the compact wire form; CompactReader reads each Write back with its twin. */
public class CompactWriter implements NCacheObjectOutput {

    /**
     * Tag values are shared with CompactReader through package access; changing one makes existing
     * streams unreadable.
     */
    static final byte NULL_OBJECT = 0;
    static final byte COMPACT_OBJECT = 1;
    static final byte JAVA_OBJECT = 2;

    private final DataOutputStream out;

    public CompactWriter(DataOutputStream out) {
        this.out = out;
    }

    public void Write(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void Write(byte value) throws IOException {
        out.writeByte(value);
    }

    public void Write(int value) throws IOException {
        out.writeInt(value);
    }

    public void Write(long value) throws IOException {
        out.writeLong(value);
    }

    /** UTF-8 length (-1 for null), then the bytes. */
    public void Write(String value) throws IOException {
        if (value == null) {
            // A length of -1 marks null, kept apart from "" which writes length 0 and no bytes.
            out.writeInt(-1);
            return;
        }
        // The length counts UTF-8 bytes, not chars; for example "é" writes length 2 followed by 2
        // bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The bytes only: callers write the length themselves. */
    public void Write(byte[] value) throws IOException {
        // No length is written, because ReadBytes needs its count from the caller.
        out.write(value);
    }

    /** A tag byte, then nothing (null), the class name and the object's own fields, or its Java serialization. */
    public void WriteObject(Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL_OBJECT);
        } else if (value instanceof InternalCompactSerializable || value instanceof ICompactSerializable) {
            out.writeByte(COMPACT_OBJECT);
            // The binary class name from getName (for example Outer$Inner) is what the reader
            // passes to Class.forName.
            Write(value.getClass().getName());
            // Same interface order as CompactReader, so each class is read back by the method
            // family that wrote it.
            if (value instanceof InternalCompactSerializable) {
                ((InternalCompactSerializable) value).Serialize(this);
            } else {
                ((ICompactSerializable) value).serialize(this);
            }
        } else {
            // Serializing into a buffer first lets the size go ahead of the bytes; if
            // serialization throws, nothing, not even the tag, has reached the output.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(value);
            }
            out.writeByte(JAVA_OBJECT);
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        }
    }

    @Override
    public void writeObject(Object obj) throws IOException {
        // Lets ICompactSerializable types write nested objects through the NCacheObjectOutput
        // interface.
        WriteObject(obj);
    }
}
