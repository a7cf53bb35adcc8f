// Stand-in for the maker's anvil AppendableEntryBuilder: an AppendableEntry that accumulates text.
package lansaren.anvil.util;

import lansaren.gflog.AppendableEntry;

public class AppendableEntryBuilder implements AppendableEntry {

    private final StringBuilder builder;

    public AppendableEntryBuilder() {
        this(64);
    }

    public AppendableEntryBuilder(final int capacity) {
        builder = new StringBuilder(capacity);
    }

    public CharSequence builder() {
        return builder;
    }

    @Override
    public AppendableEntry append(final CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final boolean value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
