// Stand-in for the maker's AlphanumericUtils: decodes an alphanumeric id, same as AlphanumericCodec.decode.
package rtmath.containers;

import lansaren.anvil.util.codec.AlphanumericCodec;

public final class AlphanumericUtils {

    private AlphanumericUtils() {
    }

    public static String toString(final long value) {
        return AlphanumericCodec.decode(value);
    }
}
