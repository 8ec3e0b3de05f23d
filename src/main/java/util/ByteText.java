package util;

/**
 * Text forms of byte arrays.
 */
public final class ByteText {

    private ByteText() {
    }

    /** The bytes as lowercase hex, two digits each. */
    public static String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }
}
