package oracle.goldengate.eventhandler.redshift;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map bounded to maxEntries entries that drops the least recently used entry when full.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    public LRUCache(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
