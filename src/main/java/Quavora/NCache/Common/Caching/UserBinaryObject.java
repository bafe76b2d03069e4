/*
 * Wraps a byte array behind a static factory; getFullObject returns that same array, so changes to
 * it show through.
 */
package Quavora.NCache.Common.Caching;

/** User data held as bytes. */
public class UserBinaryObject {

    private final byte[] data;

    private UserBinaryObject(byte[] data) {
        this.data = data;
    }

    public static UserBinaryObject createUserBinaryObject(byte[] data) {
        return new UserBinaryObject(data);
    }

    public byte[] getFullObject() {
        return data;
    }
}
