// Stand-in for the maker's ember trade message MutableOrderCancelRequest.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderCancelRequest extends AbstractOrderMessage implements OrderCancelRequest {

    private String requestId;

    public boolean hasRequestId() {
        return requestId != null;
    }

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    public void setRequestId(final CharSequence requestId) {
        this.requestId = Objects.toString(requestId, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("requestId", requestId);
    }
}
