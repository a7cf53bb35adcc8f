// Stand-in for the maker's anvil CharSequenceUtil: null-safe CharSequence helpers.
package lansaren.anvil.util;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    public static String toString(final CharSequence value) {
        return value == null ? null : value.toString();
    }

    public static boolean equals(final CharSequence a, final CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWith(final CharSequence value, final CharSequence prefix) {
        if (value == null || prefix == null || value.length() < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (value.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static int hashCode(final CharSequence value) {
        if (value == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            hash = 31 * hash + value.charAt(i);
        }
        return hash;
    }

    public static boolean isEmptyOrNull(final CharSequence value) {
        return value == null || value.length() == 0;
    }
}
