/*
 * Plain holder pairing a symbol with its TradingStatus, filled either through the two-argument
 * constructor or through the no-argument constructor and the setters.
 */
package lansaren.ember.monitor.impl.models.dto.orderbook;

import lansaren.ember.monitor.impl.models.dto.TradingStatus;

public class SymbolTradingStatusDto {

    private String symbol;
    private TradingStatus status;

    public SymbolTradingStatusDto() {
    }

    public SymbolTradingStatusDto(String symbol, TradingStatus status) {
        this.symbol = symbol;
        this.status = status;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public TradingStatus getStatus() {
        return status;
    }

    public void setStatus(TradingStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The string names only the symbol and the status, and prints null for either one that was
        // never set.
        return "SymbolTradingStatusDto { symbol: " + symbol + ", status: " + status + "}";
    }
}
