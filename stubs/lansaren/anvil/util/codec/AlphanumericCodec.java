// Stand-in for the maker's anvil AlphanumericCodec. Packing: bits 63..60 hold the length (1..10), then
// 6 bits per character from bit 59 down, each character stored as (c - 0x20), so the alphabet is ASCII
// 0x20..0x5F (space, digits, upper-case letters, punctuation). Null or empty text encodes as 0; decode gives
// null for 0 and for Long.MIN_VALUE, the messages' "unset" value.
package lansaren.anvil.util.codec;

public final class AlphanumericCodec {

    private static final int MAX_LENGTH = 10;
    private static final int BITS_PER_CHAR = 6;
    private static final int LENGTH_SHIFT = 60;
    private static final char FIRST = 0x20;
    private static final char LAST = 0x5F;

    private AlphanumericCodec() {
    }

    public static long encode(final CharSequence text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        if (!isValidAndNotEmpty(text)) {
            throw new IllegalArgumentException("Not an alphanumeric (up to " + MAX_LENGTH
                    + " chars of ASCII 0x20..0x5F): " + text);
        }
        final int length = text.length();
        long value = (long) length << LENGTH_SHIFT;
        for (int i = 0; i < length; i++) {
            value |= (long) (text.charAt(i) - FIRST) << (LENGTH_SHIFT - BITS_PER_CHAR * (i + 1));
        }
        return value;
    }

    public static String decode(final long value) {
        if (value == 0 || value == Long.MIN_VALUE) {
            return null;
        }
        final int length = (int) (value >>> LENGTH_SHIFT);
        if (length > MAX_LENGTH) {
            throw new IllegalArgumentException("Not an encoded alphanumeric: " + value);
        }
        final char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (FIRST + ((value >>> (LENGTH_SHIFT - BITS_PER_CHAR * (i + 1))) & 0x3F));
        }
        return new String(chars);
    }

    public static boolean isValidAndNotEmpty(final CharSequence text) {
        if (text == null || text.length() == 0 || text.length() > MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c < FIRST || c > LAST) {
                return false;
            }
        }
        return true;
    }
}
