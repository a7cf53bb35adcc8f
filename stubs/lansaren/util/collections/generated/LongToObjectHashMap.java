// Stand-in for the maker's LongToObjectHashMap: a long-keyed map with caller-given defaults for absent keys.
package lansaren.util.collections.generated;

import java.util.HashMap;

public class LongToObjectHashMap<V> {

    private final HashMap<Long, V> map = new HashMap<>();

    public V get(final long key, final V defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    public void put(final long key, final V value) {
        map.put(key, value);
    }

    public V remove(final long key, final V defaultValue) {
        return map.containsKey(key) ? map.remove(key) : defaultValue;
    }
}
