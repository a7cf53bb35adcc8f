/*
 * Static helpers that turn UTC timestamp text into epoch milliseconds and decimal text into
 * Decimal64 longs, and that format Decimal64 values back to text by cutting off fraction digits.
 * As a Spring configuration bean, the class receives the converters.decimalPrecision property,
 * which sets the static default precision used by format(number).
 */
package lansaren.ember.monitor.impl.models.converters;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Converters {
    /**
     * Static and shared by all callers; it holds 8 until Spring calls setDecimalPrecision with the
     * configured value.
     */
    private static int DEFAULT_DECIMAL_PRECISION = 8;

    @Value("${converters.decimalPrecision:8}")
    public void setDecimalPrecision(int precision) {
        DEFAULT_DECIMAL_PRECISION = precision;
    }

    private static final ZoneId UTC_ZONE = ZoneId.of("UTC");
    private static final DateTimeFormatter TIMESTAMP_ISO8601_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * The text needs exactly three fraction digits and a literal Z, and the time is read as UTC;
     * null yields Long.MIN_VALUE rather than an exception.
     */
    @Timestamp
    public static long parseTimestamp(String value) {
        if (value == null) return Long.MIN_VALUE;
        return LocalDateTime.parse(value, TIMESTAMP_ISO8601_FORMAT)
                .atZone(UTC_ZONE).toInstant()
                .toEpochMilli();
    }

    @Decimal
    public static long parseDecimal64(String value) {
        return value == null ? Decimal64Utils.NULL : Decimal64Utils.parse(value);
    }

    public static String format(@Decimal long number) {
        return format(number, DEFAULT_DECIMAL_PRECISION);
    }

    /**
     * Truncates and never rounds. With precision 8, "1.23456789012" has dotIndex 1 and length 13,
     * and 13 - 1 > 8, so it becomes "1.23456789". Precision 0 drops the dot too, so "1.5" gives
     * "1", and a negative precision leaves the text unchanged. NaN returns null.
     */
    public static String format(@Decimal long number, int precision) {
        if (Decimal64Utils.isNaN(number))
            return null;

        String result = Decimal64Utils.toString(number);
        if (precision >= 0) {
            int dotIndex = result.indexOf('.');
            if (dotIndex > 0 && result.length() - dotIndex > precision) {
                if (precision > 0) {
                    // truncate extra fraction digits instead of rounding
                    result = result.substring(0, dotIndex + precision + 1);
                } else {
                    result = result.substring(0, dotIndex);
                }
            }
        }

        return result;
    }
}
