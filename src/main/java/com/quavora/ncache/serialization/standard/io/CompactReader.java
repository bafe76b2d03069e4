/*
 * Reads the compact wire form from a DataInputStream, decoding each primitive with the matching
 * DataInputStream call and each object from a leading tag byte. Reads must follow the exact order
 * and types of the CompactWriter calls that made the stream, since no field names or markers sit
 * between values. A compact object is rebuilt by loading its named class, calling its public
 * no-argument constructor and letting it read its own fields through this same reader, so nested
 * objects share the one stream.
 */
package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;

/** Reads what CompactWriter wrote, in the same order. */
public class CompactReader implements NCacheObjectInput {

    private final DataInputStream in;

    public CompactReader(DataInputStream in) {
        this.in = in;
    }

    public boolean ReadBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte ReadByte() throws IOException {
        return in.readByte();
    }

    public int ReadInt32() throws IOException {
        return in.readInt();
    }

    public long ReadInt64() throws IOException {
        return in.readLong();
    }

    public String ReadString() throws IOException {
        // The length is the UTF-8 byte count written ahead of the text; -1 (any negative) gives
        // null and 0 gives an empty string.
        int length = in.readInt();
        return length < 0 ? null : new String(ReadBytes(length), StandardCharsets.UTF_8);
    }

    public byte[] ReadBytes(int count) throws IOException {
        // readFully blocks until count bytes arrive and throws EOFException if the stream ends
        // first; a negative count makes the allocation throw NegativeArraySizeException.
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }

    /** Gives back what WriteObject got; a missing class or a failed construction becomes an IOException. */
    public Object ReadObject() throws IOException {
        byte tag = in.readByte();
        try {
            switch (tag) {
                case CompactWriter.NULL_OBJECT:
                    return null;
                case CompactWriter.COMPACT_OBJECT:
                    // The thread's context class loader is preferred so application classes
                    // resolve; when it is null, the loader of CompactReader is used.
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    Class<?> cls = Class.forName(ReadString(), true, loader != null ? loader : CompactReader.class.getClassLoader());
                    // The class needs a public no-argument constructor; without one
                    // NoSuchMethodException is thrown and wrapped below as an IOException.
                    Object value = cls.getConstructor().newInstance();
                    // InternalCompactSerializable is tested first, the same order the writer uses,
                    // so a class implementing both reads through Deserialize; a class implementing
                    // neither fails the cast and ends as an IOException.
                    if (value instanceof InternalCompactSerializable) {
                        ((InternalCompactSerializable) value).Deserialize(this);
                    } else {
                        ((ICompactSerializable) value).deserialize(this);
                    }
                    return value;
                case CompactWriter.JAVA_OBJECT:
                    // The int prefix bounds the Java serialization block, so the nested
                    // ObjectInputStream sees only this object's bytes and the outer stream resumes
                    // right after them.
                    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(ReadBytes(in.readInt())))) {
                        return ois.readObject();
                    }
                default:
                    // StreamCorruptedException is itself an IOException, so an unknown tag passes
                    // out unwrapped.
                    throw new StreamCorruptedException("Unknown object tag " + tag);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Class lookup, construction and cast failures are all turned into IOException, so
            // callers handle a single checked type.
            throw new IOException(e);
        }
    }

    @Override
    public Object readObject() throws IOException {
        // Entry for ICompactSerializable code, which sees only the NCacheObjectInput interface.
        return ReadObject();
    }
}
