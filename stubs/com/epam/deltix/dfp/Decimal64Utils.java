// Stand-in for the maker's decimal library Decimal64Utils. Packing: bits 63..58 hold the scale as a 6-bit
// two's complement number (-32..30; 31 is reserved for NaN/null), bits 57..0 hold the coefficient as a
// 58-bit two's complement number with |c| < 2^57; value = c * 10^-scale. Values are kept canonical
// (trailing fraction zeros stripped, scale >= 0 whenever the coefficient fits), so small non-negative
// integers encode as themselves and equal values encode equally. NaN is 0x7C00000000000000.
package com.epam.deltix.dfp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Decimal64Utils {

    /**
     * ONE is the long 1 only under this stub's packing; the real library holds decimal64 bit
     * patterns, where one is not the long 1.
     */
    public static final long ONE = 1L;

    private static final long NaN = 0x7C00000000000000L;
    public static final long NULL = NaN;
    private static final long ZERO = 0L;

    private static final int COEFFICIENT_BITS = 58;
    private static final long COEFFICIENT_MASK = (1L << COEFFICIENT_BITS) - 1;
    private static final long MAX_COEFFICIENT = (1L << (COEFFICIENT_BITS - 1)) - 1;
    private static final int NAN_SCALE = 31;
    private static final int MAX_SCALE = 30;
    private static final int MIN_SCALE = -32;
    private static final MathContext PRECISION = new MathContext(17, RoundingMode.HALF_EVEN);
    private static final BigInteger BIG_MAX = BigInteger.valueOf(MAX_COEFFICIENT);

    private Decimal64Utils() {
    }

    public static long fromDouble(final double value) {
        // Infinite input gives NaN in this stub, unlike the real library, which returns its
        // positive or negative infinity.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return NaN;
        }
        return pack(BigDecimal.valueOf(value));
    }

    public static long parse(final String text) {
        if (text == null) {
            throw new NumberFormatException("null decimal text");
        }
        final String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase("NaN") || trimmed.equalsIgnoreCase("null")) {
            return NaN;
        }
        return pack(new BigDecimal(trimmed));
    }

    public static String toString(final long value) {
        if (isNaN(value)) {
            return "NaN";
        }
        return toBigDecimal(value).toPlainString();
    }

    public static boolean isNaN(final long value) {
        return scale(value) == NAN_SCALE;
    }

    public static boolean isNull(final long value) {
        return value == NULL;
    }

    public static boolean isZero(final long value) {
        return !isNaN(value) && coefficient(value) == 0;
    }

    public static boolean isNonNegative(final long value) {
        return !isNaN(value) && coefficient(value) >= 0;
    }

    public static long abs(final long value) {
        if (isNaN(value) || coefficient(value) >= 0) {
            return value;
        }
        return negate(value);
    }

    public static long negate(final long value) {
        if (isNaN(value)) {
            return value;
        }
        return encode(-coefficient(value), scale(value));
    }

    public static long add(final long a, final long b, final long c) {
        if (isNaN(a) || isNaN(b) || isNaN(c)) {
            return NaN;
        }
        return pack(toBigDecimal(a).add(toBigDecimal(b)).add(toBigDecimal(c)));
    }

    private static int scale(final long value) {
        return (int) (value >> COEFFICIENT_BITS);
    }

    private static long coefficient(final long value) {
        return (value << (64 - COEFFICIENT_BITS)) >> (64 - COEFFICIENT_BITS);
    }

    private static long encode(final long coefficient, final int scale) {
        return ((long) scale << COEFFICIENT_BITS) | (coefficient & COEFFICIENT_MASK);
    }

    private static BigDecimal toBigDecimal(final long value) {
        return BigDecimal.valueOf(coefficient(value), scale(value));
    }

    private static long pack(final BigDecimal value) {
        BigDecimal v = value;
        if (v.signum() == 0) {
            return ZERO;
        }
        if (v.scale() > MAX_SCALE) {
            v = v.setScale(MAX_SCALE, RoundingMode.HALF_EVEN);
        }
        if (v.unscaledValue().abs().compareTo(BIG_MAX) > 0) {
            v = v.round(PRECISION);
        }
        v = v.stripTrailingZeros();
        if (v.signum() == 0) {
            return ZERO;
        }
        if (v.scale() < 0 && v.precision() - v.scale() <= 17) {
            v = v.setScale(0, RoundingMode.UNNECESSARY);
        }
        if (v.scale() < MIN_SCALE || v.unscaledValue().abs().compareTo(BIG_MAX) > 0) {
            // Out-of-range values throw here; the real library does not throw but overflows to
            // infinity or underflows toward zero as decimal64 does.
            throw new ArithmeticException("Decimal out of range: " + value);
        }
        return encode(v.unscaledValue().longValueExact(), v.scale());
    }
}
