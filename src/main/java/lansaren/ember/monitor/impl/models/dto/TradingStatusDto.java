/*
 * Trading state together with the reason for a halt.
 */
package lansaren.ember.monitor.impl.models.dto;

public class TradingStatusDto {

    private TradingStatus tradingStatus;
    private String haltReason;

    public TradingStatusDto() {
    }

    public TradingStatusDto(TradingStatus tradingStatus, String haltReason) {
        this.tradingStatus = tradingStatus;
        this.haltReason = haltReason;
    }

    @Override
    public String toString() {
        // The reason is shown only when trading is HALTED. For example, HALTED with reason "news"
        // prints "TradingStatus: HALTED (news) ", and RESUMED prints "TradingStatus: RESUMED ".
        return "TradingStatus: " + tradingStatus + (tradingStatus == TradingStatus.HALTED ? " (" + haltReason + ") " : " ");
    }

    public TradingStatus getTradingStatus() {
        return tradingStatus;
    }

    public void setTradingStatus(TradingStatus tradingStatus) {
        this.tradingStatus = tradingStatus;
    }

    public String getHaltReason() {
        return haltReason;
    }

    public void setHaltReason(String haltReason) {
        this.haltReason = haltReason;
    }

}
