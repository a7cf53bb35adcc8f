// Stand-in for the maker's TimeBase BalanceMessage: the amount of one currency (the symbol) an account holds at an exchange.
package lansaren.timebase.api.messages.balance;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class BalanceMessage extends InstrumentMessage {

    private CharSequence account;
    @Alphanumeric
    private long exchangeId;
    private double amount;

    public CharSequence getAccount() {
        return account;
    }

    public void setAccount(final CharSequence account) {
        this.account = account;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(final double amount) {
        this.amount = amount;
    }
}
