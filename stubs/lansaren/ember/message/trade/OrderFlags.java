// Stand-in for the maker's ember trade message enum OrderFlags.
package lansaren.ember.message.trade;

public enum OrderFlags {
    MANUAL
}
