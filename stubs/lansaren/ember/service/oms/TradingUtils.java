// Stand-in for the maker's ember TradingUtils: the engine's instrument type as TimeBase's.
package lansaren.ember.service.oms;

import lansaren.timebase.api.messages.InstrumentType;

public final class TradingUtils {

    private TradingUtils() {
    }

    public static InstrumentType convert(final lansaren.ember.message.smd.InstrumentType type) {
        return type == null ? null : InstrumentType.valueOf(type.name());
    }
}
