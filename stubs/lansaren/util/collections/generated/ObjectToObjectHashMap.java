// Stand-in for the maker's ObjectToObjectHashMap: a map with caller-given defaults and a reusable value enumeration.
package lansaren.util.collections.generated;

import java.util.Iterator;
import java.util.LinkedHashMap;

import lansaren.util.collections.ElementsEnumeration;

public class ObjectToObjectHashMap<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public V get(final K key, final V defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    public void put(final K key, final V value) {
        map.put(key, value);
    }

    public ElementsEnumeration<V> elements() {
        return new ElementsEnumeration<V>() {

            private Iterator<V> iterator;

            @Override
            public void reset() {
                iterator = null;
            }

            @Override
            public boolean hasMoreElements() {
                if (iterator == null) {
                    iterator = map.values().iterator();
                }
                return iterator.hasNext();
            }

            @Override
            public V nextElement() {
                if (iterator == null) {
                    iterator = map.values().iterator();
                }
                return iterator.next();
            }
        };
    }
}
