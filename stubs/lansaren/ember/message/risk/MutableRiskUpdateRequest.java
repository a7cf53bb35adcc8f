// Stand-in for the maker's ember risk message MutableRiskUpdateRequest.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MessageJson;
import lansaren.util.collections.generated.ObjectList;

import java.util.Objects;

public class MutableRiskUpdateRequest implements RiskUpdateRequest {

    private long timestamp = Long.MIN_VALUE;
    private String requestId;
    private String changedByUserId;
    private String projection;
    private ObjectList<RiskTableCommand> commands;

    public CharSequence getRequestId() {
        return requestId;
    }

    public CharSequence getProjection() {
        return projection;
    }

    public ObjectList<RiskTableCommand> getCommands() {
        return commands;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRequestId(final CharSequence requestId) {
        this.requestId = Objects.toString(requestId, null);
    }

    public void setChangedByUserId(final CharSequence changedByUserId) {
        this.changedByUserId = Objects.toString(changedByUserId, null);
    }

    public void setProjection(final CharSequence projection) {
        this.projection = Objects.toString(projection, null);
    }

    public void setCommands(final ObjectList<RiskTableCommand> commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        return new MessageJson(this)
                .timestamp("timestamp", timestamp)
                .text("requestId", requestId)
                .text("changedByUserId", changedByUserId)
                .text("projection", projection)
                .objects("commands", commands)
                .toString();
    }
}
