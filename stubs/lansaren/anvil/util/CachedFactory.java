// Stand-in for the maker's anvil CachedFactory: a pool; create() hands out pooled instances, reuse() rewinds.
package lansaren.anvil.util;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class CachedFactory<T> {

    private final Supplier<T> factory;
    private final ArrayList<T> instances = new ArrayList<>();
    private int next;

    public CachedFactory(final Supplier<T> factory) {
        this.factory = factory;
    }

    public void reuse() {
        next = 0;
    }

    public T create() {
        if (next == instances.size()) {
            instances.add(factory.get());
        }
        return instances.get(next++);
    }
}
