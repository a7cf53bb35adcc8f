// Stand-in for the maker's ember trade message enum OrderType.
package lansaren.ember.message.trade;

public enum OrderType {
    MARKET,
    LIMIT,
    STOP,
    STOP_LIMIT,
    PEG_TO_MARKET,
    PEG_TO_MIDPOINT,
    PEG_TO_PRIMARY,
    MARKET_ON_CLOSE,
    LIMIT_ON_CLOSE,
    MARKET_ON_OPEN,
    LIMIT_ON_OPEN,
    CUSTOM
}
