/*
 * Whether trading is currently halted or has resumed.
 */
package lansaren.ember.monitor.impl.models.dto;

public enum TradingStatus {
    HALTED, RESUMED
}
