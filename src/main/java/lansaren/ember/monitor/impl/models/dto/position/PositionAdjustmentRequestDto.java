package lansaren.ember.monitor.impl.models.dto.position;

/**
 * Changes the position at a projection path, e.g. "Symbol[BTCUSD]/Trader[T1]", by a decimal
 * amount, or sets it to the amount when isRelativeAdjustment is false.
 */
public class PositionAdjustmentRequestDto {

    private String projectionPath;
    private String amount;
    /**
     * The field is a primitive boolean, so a request that omits it sets the position to the amount
     * rather than changing it.
     */
    private boolean isRelativeAdjustment;

    public String getProjectionPath() {
        return projectionPath;
    }

    public void setProjectionPath(String projectionPath) {
        this.projectionPath = projectionPath;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The getter is named getIsRelativeAdjustment, so the JSON property is isRelativeAdjustment.
     */
    public boolean getIsRelativeAdjustment() {
        return isRelativeAdjustment;
    }

    public void setIsRelativeAdjustment(boolean isRelativeAdjustment) {
        this.isRelativeAdjustment = isRelativeAdjustment;
    }
}
