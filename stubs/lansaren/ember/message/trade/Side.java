// Stand-in for the maker's ember trade message enum Side.
package lansaren.ember.message.trade;

public enum Side {
    BUY,
    SELL
}
