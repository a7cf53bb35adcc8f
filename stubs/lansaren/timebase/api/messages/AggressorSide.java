// Stand-in for the maker's TimeBase message enum AggressorSide: the side that took liquidity in a trade.
package lansaren.timebase.api.messages;

public enum AggressorSide {
    BUY,
    SELL
}
