// Stand-in for the maker's PositionRequestJsonCodec: reads PositionRequest JSON into a MutablePositionRequest.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJsonCodec;

public final class PositionRequestJsonCodec extends MessageJsonCodec<PositionRequest, MutablePositionRequest> {

    public static final PositionRequestJsonCodec INSTANCE = new PositionRequestJsonCodec();

    private PositionRequestJsonCodec() {
        super("PositionRequest", MutablePositionRequest::new);
        field("requestId", (p, m) -> m.setRequestId(parseTextValue(p)));
        field("sourceId", (p, m) -> m.setSourceId(parseAlphanumericValue(p)));
        field("timestamp", (p, m) -> m.setTimestamp(parseTimestampValue(p)));
        field("projection", (p, m) -> m.setProjection(parseTextValue(p)));
    }
}
