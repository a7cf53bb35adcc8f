// Stand-in for the maker's ember ConstProjectionPath: a fixed projection path.
package lansaren.ember.service.oms.position;

import lansaren.ember.message.risk.ProjectionKey;

public final class ConstProjectionPath implements ProjectionPath {

    private final Projection projection;
    private final String[] values;

    public ConstProjectionPath(final Projection projection, final String[] values) {
        this.projection = projection;
        this.values = values.clone();
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public ProjectionKey getProjectionKey(final int index) {
        return projection.getProjectionKey(index);
    }

    @Override
    public CharSequence getProjectionValue(final int index) {
        return values[index];
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append('/');
            }
            text.append(projection.getProjectionKey(i).name()).append('[').append(values[i]).append(']');
        }
        return text.toString();
    }
}
