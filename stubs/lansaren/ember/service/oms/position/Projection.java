// Stand-in for the maker's ember Projection: the keys a position or risk table is grouped by,
// written as their names joined by '/', e.g. "Account/Symbol"; the root projection is "".
package lansaren.ember.service.oms.position;

import lansaren.ember.message.risk.ProjectionKey;

import java.util.Arrays;

public final class Projection {

    private final ProjectionKey[] keys;

    public Projection(final ProjectionKey... keys) {
        this.keys = keys.clone();
    }

    public Projection(final String text) {
        this(parse(text));
    }

    private static ProjectionKey[] parse(final String text) {
        final String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return new ProjectionKey[0];
        }
        final String[] names = trimmed.split("/");
        final ProjectionKey[] result = new ProjectionKey[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = ProjectionKey.valueOf(names[i].trim());
        }
        return result;
    }

    public ProjectionKey[] getKeys() {
        return keys.clone();
    }

    public int size() {
        return keys.length;
    }

    public ProjectionKey getProjectionKey(final int index) {
        return keys[index];
    }

    /**
     * A position is held per instrument or per currency; other projections count positions.
     */
    public boolean isPositionProjection() {
        for (final ProjectionKey key : keys) {
            if (key == ProjectionKey.Symbol || key == ProjectionKey.RootSymbol || key == ProjectionKey.Currency) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Projection && Arrays.equals(keys, ((Projection) other).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        for (final ProjectionKey key : keys) {
            if (text.length() > 0) {
                text.append('/');
            }
            text.append(key.name());
        }
        return text.toString();
    }
}
