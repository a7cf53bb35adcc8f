// Stand-in for the maker's anvil TypeConstants: value comparisons where NaN equals NaN.
package lansaren.anvil.util;

public final class TypeConstants {

    public static final long ALPHANUMERIC_NULL = Long.MIN_VALUE;

    private TypeConstants() {
    }

    public static boolean isEqual(final double a, final double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
}
