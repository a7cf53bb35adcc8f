// Stand-in for the maker's CharSequenceToObjectMap: an insertion-ordered Map<String, V> that also takes
// CharSequence keys (copied to String) in put, and looks up CharSequence keys by content.
package lansaren.util.collections;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class CharSequenceToObjectMap<V> extends AbstractMap<String, V> {

    private final LinkedHashMap<String, V> map;

    public CharSequenceToObjectMap() {
        this(16);
    }

    public CharSequenceToObjectMap(final int capacity) {
        map = new LinkedHashMap<>(capacity);
    }

    public V put(final CharSequence key, final V value) {
        return map.put(key.toString(), value);
    }

    @Override
    public V put(final String key, final V value) {
        return map.put(key, value);
    }

    @Override
    public V get(final Object key) {
        return map.get(toKey(key));
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(toKey(key));
    }

    @Override
    public V remove(final Object key) {
        return map.remove(toKey(key));
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public void forEach(final BiConsumer<? super String, ? super V> action) {
        map.forEach(action);
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return map.entrySet();
    }

    private static Object toKey(final Object key) {
        return key instanceof CharSequence && !(key instanceof String) ? key.toString() : key;
    }
}
