/*
 * Computes the standard CRC-32 checksum (reflected polynomial 0xEDB88320) over a byte range, using
 * a 256-entry lookup table that the static initializer builds once before any call to crc32.
 */
package app.util;

public final class Crc32 {

    private static long[] crcTable;

    static {
        crcTable = new long[256];
        int i = 0;
        while (i < 256) {
            long value = i;
            int bit = 0;
            while (bit < 8) {
                if ((value & 1L) != 0L) {
                    // An odd low bit means the polynomial is folded in after the shift. Eight such
                    // steps give the remainder for one byte value.
                    value = 0xEDB88320L ^ value >> 1;
                }
                else {
                    value >>= 1;
                }

                ++bit;
            }

            Crc32.crcTable[i] = value;
            ++i;
        }
    }

    public Crc32() {
        super();
    }

    public static int crc32(byte[] data, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        int i = offset;
        while (i < offset + length) {
            // The low byte of the running value, xor the input byte, picks the table entry. The
            // 0xFF mask drops the sign extension of Java's signed byte.
            crc = Crc32.crcTable[(int) ((crc ^ data[i]) & 0xFFL)] ^ crc >> 8;
            ++i;
        }

        // The register starts as all ones and is inverted again at the end, as standard CRC-32
        // requires.
        return ((int) (crc ^ 0xFFFFFFFFL));
    }
}
