/*
 * Maps each key to a statistics object, made on first use by reflection on getValueType, and caps
 * how many keys the map takes. Harvest and status reads turn the values into rows, adding the key
 * columns through setPrimaryKey. Values that are DefaultSectionStats get the current ranges both
 * when made and at each harvest. clear empties the map and resets both full flags.
 */
package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An aggregator that keeps one statistics object per key.
 */
public abstract class AbstractPrimaryKeyValueAggregator<K, V extends StatsBase> extends AbstractAggregator {

    /**
     * Past this many keys no new key is taken: the default key's value, or null, is given instead.
     */
    private static final int MAX_KEY_COUNT = 1000;

    /**
     * Default range bounds; callers of getDefaultRanges get a copy, so the shared array is not
     * changed through it.
     */
    private static final int[] DEFAULT_RANGES = {10, 100, 500, 1000, 10000};

    protected Map<K, V> valueStats = new ConcurrentHashMap<K, V>();

    private volatile int[] ranges = DEFAULT_RANGES.clone();

    protected abstract Class<V> getValueType();

    /**
     * Puts the key's columns into a row of this key.
     */
    protected abstract void setPrimaryKey(MonitorDataRow row, K key);

    /**
     * @return the key named by the columns of a status request
     */
    public abstract K getPrimaryKey(Map<String, String> primaryKeyValues);

    /**
     * @return the key that takes a null key and the keys past the limit, null for none
     */
    protected K defaultKey() {
        return null;
    }

    public static int[] getDefaultRanges() {
        return DEFAULT_RANGES.clone();
    }

    public int[] getRanges() {
        return ranges;
    }

    /**
     * A null array is ignored; the given array is kept as is and is used by values made and
     * harvests run from then on.
     */
    public void setRanges(int[] ranges) {
        if (ranges != null) {
            this.ranges = ranges;
        }
    }

    /**
     * @return the key's value, created when absent; null when no key can be given
     */
    public V getValue(K key) {
        if (key == null) {
            key = defaultKey();
            if (key == null) {
                return null;
            }
        }
        V value = valueStats.get(key);
        if (value != null) {
            return value;
        }
        // Example: with 1000 keys held, a new key "x" sets the full flag and is served by the
        // default key's value, which is created here if absent too; with no default key the caller
        // gets null.
        if (valueStats.size() >= MAX_KEY_COUNT) {
            setFull(true);
            K fallback = defaultKey();
            if (fallback == null) {
                return null;
            }
            key = fallback;
            value = valueStats.get(key);
            if (value != null) {
                return value;
            }
        }
        V created = newValue();
        if (created == null) {
            return null;
        }
        // putIfAbsent settles threads racing to create the same key: the loser drops its new
        // object and returns the winner's, so all callers count into one value.
        value = valueStats.putIfAbsent(key, created);
        return value == null ? created : value;
    }

    /**
     * @return the key's value, null when absent
     */
    public V obtainValue(K key) {
        return key == null ? null : valueStats.get(key);
    }

    public V removeValue(K key) {
        return key == null ? null : valueStats.remove(key);
    }

    public int size() {
        return valueStats.size();
    }

    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        // Ranges are read once, so every row of one harvest uses the same bounds even if setRanges
        // runs meanwhile.
        int[] currentRanges = ranges;
        for (Map.Entry<K, V> entry : valueStats.entrySet()) {
            V value = entry.getValue();
            MonitorDataRow row = value instanceof DefaultSectionStats
                    ? ((DefaultSectionStats) value).harvest(currentRanges) : value.harvest();
            // Keys whose stats report no change give a null row and are left out.
            if (row != null) {
                setPrimaryKey(row, entry.getKey());
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyValues) {
        K key = getPrimaryKey(primaryKeyValues);
        V value = obtainValue(key);
        if (value == null) {
            return null;
        }
        // Status reads use the cumulative state and only look the key up, so an unknown key gives
        // null and adds no entry.
        MonitorDataRow row = value.getStatus();
        if (row != null) {
            setPrimaryKey(row, key);
        }
        return row;
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (Map.Entry<K, V> entry : valueStats.entrySet()) {
            MonitorDataRow row = entry.getValue().getStatus();
            if (row != null) {
                setPrimaryKey(row, entry.getKey());
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public void clear() {
        valueStats.clear();
        setFull(false);
        setFullOutputted(false);
    }

    private V newValue() {
        try {
            V value = getValueType().getDeclaredConstructor().newInstance();
            if (value instanceof DefaultSectionStats) {
                ((DefaultSectionStats) value).initRanges(ranges);
            }
            return value;
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "stats not created: " + getValueType(), e);
            return null;
        }
    }
}
