// Stand-in for the maker's ember ProjectionPath: a projection with one value per key, written as
// Key[value] segments joined by '/', e.g. "Symbol[AAPL]/Trader[T1]"; the root path is "".
package lansaren.ember.service.oms.position;

import lansaren.ember.message.risk.ProjectionKey;

public interface ProjectionPath {

    int size();

    ProjectionKey getProjectionKey(int index);

    CharSequence getProjectionValue(int index);
}
