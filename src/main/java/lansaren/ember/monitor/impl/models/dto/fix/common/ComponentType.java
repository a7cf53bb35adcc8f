package lansaren.ember.monitor.impl.models.dto.fix.common;

/**
 * The kinds of FIX gateway: gateways for order entry or market data, and trade connectors.
 */
public enum ComponentType {
    /**
     * Clients receive these constant names as the JSON value, so renaming one changes what they
     * get.
     */
    ORDER_ENTRY,
    MARKET_DATA,
    TRADE_CONNECTOR
}
