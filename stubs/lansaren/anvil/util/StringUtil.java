// Stand-in for the maker's anvil StringUtil: null-safe String helpers.
package lansaren.anvil.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static String toString(final CharSequence value) {
        return value == null ? null : value.toString();
    }

    public static String trim(final String value) {
        return value == null ? null : value.trim();
    }
}
