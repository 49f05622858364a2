/*
 * Converts bytes to two lowercase hex digits using a 512-entry character table that the static
 * block fills once, so each call is only two array lookups. encodeByte writes into a
 * caller-supplied array, and encodeZeros uses it to write sixteen '0' characters.
 */
package unnamed;

public final class HexCodec {
    public static final char[] HEX_CHARS;
    public static final int SHIFT_FOR_HIGH_NIBBLE = 4;
    public static final String HEX_STRING = "0123456789abcdef";

    public static void encodeZeros(char[] out, int offset) {
        encodeByte((byte) 0, out, offset);
        // Each byte takes two chars, so 8 * k / 4 is just 2k. The eight calls fill offset through
        // offset + 15, so the array needs at least offset + 16 slots.
        encodeByte((byte) 0, out, offset + 8 * 1 / 4);
        encodeByte((byte) 0, out, offset + 8 * 2 / 4);
        encodeByte((byte) 0, out, offset + 8 * 3 / 4);
        encodeByte((byte) 0, out, offset + 8 * 4 / 4);
        encodeByte((byte) 0, out, offset + 8 * 5 / 4);
        encodeByte((byte) 0, out, offset + 8 * 6 / 4);
        encodeByte((byte) 0, out, offset + 8 * 7 / 4);
    }

    public static void encodeByte(byte b, char[] out, int offset) {
        // Masking maps a negative byte into 0..255. For (byte) 0xAB, -85 & 255 is 171, which gives
        // 'a' (171 >>> 4 = 10) and then 'b' from entry 427 (171 & 0xF = 11).
        int unsigned = b & 255;
        out[offset] = HEX_CHARS[unsigned];
        // Since unsigned < 256, 256 | unsigned equals 256 + unsigned, which indexes the low-nibble half.
        out[offset + 1] = HEX_CHARS[256 | unsigned];
    }

    static {
        // First half holds each byte's high-nibble digit, second half its low-nibble digit.
        char[] arr = new char[512];
        for (int byteValue = 0; byteValue < 256; byteValue++) {
            arr[byteValue] = HEX_STRING.charAt(byteValue >>> SHIFT_FOR_HIGH_NIBBLE);
            arr[256 | byteValue] = HEX_STRING.charAt(byteValue & 0xF);
        }
        HEX_CHARS = arr;

        int highestValidChar = 127;
        byte[] hexValues = new byte[highestValidChar + 1];
        for (int i = 0; i <= highestValidChar; i++) {
            hexValues[i] = -1;
        }
        for (int value = 0; value < 16; value++) {
            hexValues[HEX_STRING.charAt(value)] = (byte) value;
        }
    }
}
