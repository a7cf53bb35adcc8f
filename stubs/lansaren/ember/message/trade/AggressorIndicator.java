// Stand-in for the maker's ember trade message enum AggressorIndicator.
package lansaren.ember.message.trade;

public enum AggressorIndicator {
    ORDER_INITIATOR_IS_AGGRESSOR,
    ORDER_INITIATOR_IS_PASSIVE
}
