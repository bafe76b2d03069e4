/*
 * Inflates zlib data a Deflater wrote into a growing buffer and, only once inflation ends cleanly,
 * clears the caller's compressed flag.
 */
package Quavora.NCache.Common;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates what a Deflater wrote. */
public class CompressionUtil {

    private static final byte COMPRESSED = 2;

    /** Inflates data and clears the compressed bit of flag. */
    public static byte[] Decompress(byte[] data, BitSet flag) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Without this test, a stream that ends early or needs a preset dictionary makes
                // inflate return 0 forever and the loop never ends.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated compressed data");
                }
                out.write(buffer, 0, count);
            }
            // Reached only on success, so a thrown DataFormatException leaves the flag still
            // marked compressed.
            flag.UnsetBit(COMPRESSED);
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
