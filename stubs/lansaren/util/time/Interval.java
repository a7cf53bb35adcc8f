// Stand-in for the maker's util Interval: a duration written as a number and a unit, such as "30s", "5m", "1h" or "1d".
package lansaren.util.time;

import java.util.concurrent.TimeUnit;

public final class Interval {

    public static final Interval HOUR = new Interval(TimeUnit.HOURS.toMillis(1));

    private final long milliseconds;

    private Interval(final long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public static Interval valueOf(final String text) {
        final String value = text.trim().toLowerCase();
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("Bad interval: " + text);
        }
        final long amount = Long.parseLong(value.substring(0, end));
        switch (value.substring(end).trim()) {
            case "ms":
                return new Interval(amount);
            case "":
            case "s":
                return new Interval(TimeUnit.SECONDS.toMillis(amount));
            case "m":
                return new Interval(TimeUnit.MINUTES.toMillis(amount));
            case "h":
                return new Interval(TimeUnit.HOURS.toMillis(amount));
            case "d":
                return new Interval(TimeUnit.DAYS.toMillis(amount));
            default:
                throw new IllegalArgumentException("Bad interval unit: " + text);
        }
    }

    public long toMilliseconds() {
        return milliseconds;
    }

    @Override
    public String toString() {
        return milliseconds + "ms";
    }
}
