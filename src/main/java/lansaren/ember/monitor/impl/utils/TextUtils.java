package lansaren.ember.monitor.impl.utils;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * The bytes that hex text (either case) stands for, or null when the text is not hex.
     */
    public static byte[] fromHex(String text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }

        final byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final int high = Character.digit(text.charAt(2 * i), 16);
            final int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * False when the bytes hold a forbidden one: a control character other than tab, LF and CR.
     */
    public static boolean verify(byte[] bytes) {
        for (byte b : bytes) {
            if (isForbidden(b & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when the text holds a forbidden character: a control character other than tab, LF and
     * CR.
     */
    public static boolean verify(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isForbidden(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isForbidden(int c) {
        return (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7F;
    }
}
