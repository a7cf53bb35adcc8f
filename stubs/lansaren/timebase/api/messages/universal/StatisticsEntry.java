// Stand-in for the maker's TimeBase StatisticsEntry: a statistic (such as the settlement price); the value is Decimal64.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;

public class StatisticsEntry extends BaseEntry {

    private StatisticsType type;
    @Decimal
    private long value;

    public StatisticsType getType() {
        return type;
    }

    public void setType(final StatisticsType type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(final long value) {
        this.value = value;
    }
}
