package Quavora.NCache.Util;

/** Decrypts cache data with the cipher of Common.EncryptionUtil. */
public class EncryptionUtil {

    public static byte[] DecryptData(byte[] data, String cacheContext) {
        return Quavora.NCache.Common.EncryptionUtil.DecryptBytes(data);
    }
}
