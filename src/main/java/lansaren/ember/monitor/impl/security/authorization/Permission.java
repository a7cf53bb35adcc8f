/*
 * Lists the eight operations that permissions gate. Each constant carries a string value equal to
 * its own name; that string is what toString returns and what permission checks pass on.
 */
package lansaren.ember.monitor.impl.security.authorization;

public enum Permission {

    HALT_RESUME_TRADING("HALT_RESUME_TRADING"),
    CHANGE_RISK_LIMITS("CHANGE_RISK_LIMITS"),
    ORDER_ENTRY("ORDER_ENTRY"),
    POSITION_ADJUSTMENT("POSITION_ADJUSTMENT"),
    ORDER_CANCEL("ORDER_CANCEL"),
    ENABLE_DISABLE_SERVICE("ENABLE_DISABLE_SERVICE"),
    CONTROL_FIX_SESSION("CONTROL_FIX_SESSION"),
    CHANGE_INSTRUMENT_PRICES("CHANGE_INSTRUMENT_PRICES");

    /**
     * values() builds a new array on every call, so it is taken once here and this one array is
     * shared.
     */
    public static final Permission[] ALL = Permission.values();

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String value() { return value; }

    @Override
    public String toString() {
        return value;
    }
}
