// Stand-in for the maker's ember trade message enum TimeInForce.
package lansaren.ember.message.trade;

public enum TimeInForce {
    DAY
}
