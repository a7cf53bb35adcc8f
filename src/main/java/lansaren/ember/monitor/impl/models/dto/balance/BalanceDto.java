package lansaren.ember.monitor.impl.models.dto.balance;

/**
 * The amount of one currency held at one destination; the amount is a decimal as text.
 */
public class BalanceDto {

    /**
     * Setters store values unchecked, so a null or non-numeric amount passes through.
     */
    private String destination;
    private String currency;
    private String amount;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
