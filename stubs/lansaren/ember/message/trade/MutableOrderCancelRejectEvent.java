// Stand-in for the maker's ember trade message MutableOrderCancelRejectEvent.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderCancelRejectEvent extends AbstractOrderEvent implements OrderCancelRejectEvent {

    private String requestId;

    public void setRequestId(final CharSequence requestId) {
        this.requestId = Objects.toString(requestId, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("requestId", requestId);
    }
}
