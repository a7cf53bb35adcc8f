// Stand-in for the maker's TimeBase message enum TradeType.
package lansaren.timebase.api.messages;

public enum TradeType {
    REGULAR_TRADE
}
