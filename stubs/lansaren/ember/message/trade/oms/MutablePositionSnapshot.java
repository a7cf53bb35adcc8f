// Stand-in for the maker's ember position message MutablePositionSnapshot.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJson;
import lansaren.util.collections.generated.ObjectList;

import java.util.Objects;

public class MutablePositionSnapshot implements PositionSnapshot {

    private String projection;
    private ObjectList<Position> positions;

    @Override
    public CharSequence getProjection() {
        return projection;
    }

    public void setProjection(final CharSequence projection) {
        this.projection = Objects.toString(projection, null);
    }

    @Override
    public ObjectList<Position> getPositions() {
        return positions;
    }

    public void setPositions(final ObjectList<Position> positions) {
        this.positions = positions;
    }

    @Override
    public String toString() {
        return new MessageJson(this).text("projection", projection).objects("positions", positions).toString();
    }
}
