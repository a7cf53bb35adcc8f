// Stand-in for the maker's ember trade message MutableOrderTradeReportEvent.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderTradeReportEvent extends AbstractOrderTradeEvent implements OrderTradeReportEvent {

    private AggressorIndicator aggressorSide;
    private long commission = MessageJson.DECIMAL64_NULL;
    private long commissionCurrency = Long.MIN_VALUE;
    private long counterPartySourceId = Long.MIN_VALUE;
    private String counterPartyOrderId;

    public void setAggressorSide(final AggressorIndicator aggressorSide) {
        this.aggressorSide = aggressorSide;
    }

    @Override
    public long getCommission() {
        return commission;
    }

    public void setCommission(final long commission) {
        this.commission = commission;
    }

    @Override
    public long getCommissionCurrency() {
        return commissionCurrency;
    }

    public void setCommissionCurrency(final long commissionCurrency) {
        this.commissionCurrency = commissionCurrency;
    }

    @Override
    public long getCounterPartySourceId() {
        return counterPartySourceId;
    }

    public void setCounterPartySourceId(final long counterPartySourceId) {
        this.counterPartySourceId = counterPartySourceId;
    }

    @Override
    public boolean hasCounterPartyOrderId() {
        return counterPartyOrderId != null;
    }

    @Override
    public CharSequence getCounterPartyOrderId() {
        return counterPartyOrderId;
    }

    public void setCounterPartyOrderId(final CharSequence counterPartyOrderId) {
        this.counterPartyOrderId = Objects.toString(counterPartyOrderId, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.enumeration("aggressorSide", aggressorSide)
                .decimal("commission", commission)
                .alphanumeric("commissionCurrency", commissionCurrency)
                .alphanumeric("counterPartySourceId", counterPartySourceId)
                .text("counterPartyOrderId", counterPartyOrderId);
    }
}
