// Stand-in for the maker's ember trade message MutableOrderReplaceRequest.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderReplaceRequest extends MutableOrderEntryRequest implements OrderReplaceRequest {

    private String originalOrderId;
    private String correlationOrderId;
    private String externalOrderId;

    @Override
    public boolean hasOriginalOrderId() {
        return originalOrderId != null;
    }

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    public void setOriginalOrderId(final CharSequence originalOrderId) {
        this.originalOrderId = Objects.toString(originalOrderId, null);
    }

    public void setCorrelationOrderId(final CharSequence correlationOrderId) {
        this.correlationOrderId = Objects.toString(correlationOrderId, null);
    }

    public void setExternalOrderId(final CharSequence externalOrderId) {
        this.externalOrderId = Objects.toString(externalOrderId, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("originalOrderId", originalOrderId)
                .text("correlationOrderId", correlationOrderId)
                .text("externalOrderId", externalOrderId);
    }
}
