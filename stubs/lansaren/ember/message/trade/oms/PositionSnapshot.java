// Stand-in for the maker's ember position message PositionSnapshot: sets the listed positions of a
// projection.
package lansaren.ember.message.trade.oms;

import lansaren.util.collections.generated.ObjectList;

public interface PositionSnapshot {

    CharSequence getProjection();

    ObjectList<Position> getPositions();
}
