// Stand-in for the maker's ember trade message MutableOrderEntryRequest (setters shared by new and replace requests).
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public abstract class MutableOrderEntryRequest extends AbstractOrderMessage implements OrderEntryRequest {

    private long pegDifference = MessageJson.DECIMAL64_NULL;
    private String traderGroup;
    private String party;
    private String clearingBroker;
    private String clearingAccount;
    private int flags;

    public void setPegDifference(final long pegDifference) {
        this.pegDifference = pegDifference;
    }

    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    public void setTraderGroup(final CharSequence traderGroup) {
        this.traderGroup = Objects.toString(traderGroup, null);
    }

    public void setParty(final CharSequence party) {
        this.party = Objects.toString(party, null);
    }

    public void setClearingBroker(final CharSequence clearingBroker) {
        this.clearingBroker = Objects.toString(clearingBroker, null);
    }

    public void setClearingAccount(final CharSequence clearingAccount) {
        this.clearingAccount = Objects.toString(clearingAccount, null);
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.decimal("pegDifference", pegDifference)
                .text("traderGroup", traderGroup)
                .text("party", party)
                .text("clearingBroker", clearingBroker)
                .text("clearingAccount", clearingAccount);
        if (flags != 0) {
            json.number("flags", flags);
        }
    }
}
