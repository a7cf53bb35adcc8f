// Stand-in for the maker's CharSequenceUtils: null-safe CharSequence to String.
package rtmath.containers;

import lansaren.anvil.util.CharSequenceUtil;

public final class CharSequenceUtils {

    private CharSequenceUtils() {
    }

    public static String toString(final CharSequence value) {
        return CharSequenceUtil.toString(value);
    }
}
