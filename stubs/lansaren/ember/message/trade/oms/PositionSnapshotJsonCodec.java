// Stand-in for the maker's PositionSnapshotJsonCodec: reads PositionSnapshot JSON into a MutablePositionSnapshot.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJsonCodec;

public final class PositionSnapshotJsonCodec extends MessageJsonCodec<PositionSnapshot, MutablePositionSnapshot> {

    private static final MessageJsonCodec<Position, MutablePosition> POSITION = new MessageJsonCodec<>("Position", MutablePosition::new) {
        {
            field("path", (p, m) -> m.setPath(parseTextValue(p)));
            field("size", (p, m) -> m.setSize(parseDecimalValue(p)));
        }
    };

    public static final PositionSnapshotJsonCodec INSTANCE = new PositionSnapshotJsonCodec();

    private PositionSnapshotJsonCodec() {
        super("PositionSnapshot", MutablePositionSnapshot::new);
        field("projection", (p, m) -> m.setProjection(parseTextValue(p)));
        field("positions", (p, m) -> m.setPositions(parseObjects(p, POSITION)));
    }
}
