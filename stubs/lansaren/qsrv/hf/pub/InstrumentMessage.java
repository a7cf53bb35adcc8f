// Stand-in for the maker's TimeBase InstrumentMessage: the base of every stream message (symbol and time).
package lansaren.qsrv.hf.pub;

public class InstrumentMessage {

    /** The time of a message not yet stamped; loaders stamp it with the current time. */
    public static final long TIMESTAMP_UNKNOWN = Long.MIN_VALUE;

    private CharSequence symbol;
    private long timeStampMs = TIMESTAMP_UNKNOWN;

    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(final CharSequence symbol) {
        this.symbol = symbol;
    }

    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(final long timeStampMs) {
        this.timeStampMs = timeStampMs;
    }
}
