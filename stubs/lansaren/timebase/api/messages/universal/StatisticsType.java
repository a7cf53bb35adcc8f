// Stand-in for the maker's TimeBase market data enum StatisticsType.
package lansaren.timebase.api.messages.universal;

public enum StatisticsType {
    SETTLEMENT_PRICE
}
