// Stand-in for the maker's ember trade message MutableOrderReplaceRejectEvent.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderReplaceRejectEvent extends AbstractOrderEvent implements OrderReplaceRejectEvent {

    private String originalOrderId;

    public void setOriginalOrderId(final CharSequence originalOrderId) {
        this.originalOrderId = Objects.toString(originalOrderId, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("originalOrderId", originalOrderId);
    }
}
