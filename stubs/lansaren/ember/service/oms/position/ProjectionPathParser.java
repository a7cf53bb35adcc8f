// Stand-in for the maker's ember ProjectionPathParser: reads the text form of a ProjectionPath,
// e.g. "Symbol[AAPL]/Trader[T1]" gives the projection "Symbol/Trader" and the values AAPL and T1.
package lansaren.ember.service.oms.position;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ProjectionPathParser {

    private final List<String> values = new ArrayList<>();
    private Projection projection;

    public static boolean isValid(final String path) {
        if (path == null) {
            return false;
        }
        try {
            new ProjectionPathParser().parse(path, keys -> new Projection(keys.toString()));
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public void parse(final String path, final Function<CharSequence, Projection> projectionFactory) {
        final StringBuilder keys = new StringBuilder();
        values.clear();
        int start = 0;
        while (start < path.length()) {
            final int open = path.indexOf('[', start);
            final int close = open < 0 ? -1 : path.indexOf(']', open);
            if (open <= start || close < 0) {
                throw new IllegalArgumentException("Invalid projection path: " + path);
            }
            if (keys.length() > 0) {
                keys.append('/');
            }
            keys.append(path, start, open);
            values.add(path.substring(open + 1, close));
            start = close + 1;
            if (start < path.length() && (path.charAt(start) != '/' || ++start == path.length())) {
                throw new IllegalArgumentException("Invalid projection path: " + path);
            }
        }
        projection = projectionFactory.apply(keys);
    }

    public int size() {
        return values.size();
    }

    public Projection getProjection() {
        return projection;
    }

    public CharSequence getProjectionValue(final int index) {
        return values.get(index);
    }
}
