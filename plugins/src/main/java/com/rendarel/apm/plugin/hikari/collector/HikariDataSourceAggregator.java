/*
 * Keeps one snapshot of pool statistics per JDBC URL and turns the snapshots into monitor rows at
 * harvest time. onstart records a snapshot the first time a URL is seen. harvest emits one row per
 * stored URL and then empties the map, so each harvest covers only pools that handed out
 * connections since the previous one. Both methods are synchronized on the instance because they
 * share the map.
 */
package com.rendarel.apm.plugin.hikari.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.zaxxer.hikari.pool.HikariPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HikariDataSourceAggregator extends AbstractAggregator {

    private static final Logger LOGGER = LogFactory.getLogger();
    private static final Object[] EMPTY_PARAMS = new Object[0];
    private static final String[] EMPTY_SIGNATURE = new String[0];
    private static final String HIKARI_DATA_SOURCE_OBJECT_NAME = "com.zaxxer.hikari:type=HikariDataSource,*";

    /**
     * Keyed by JDBC URL, and each value holds the seven fields that harvest copies into a row.
     */
    private Map<String, Map<String, Object>> poolParams = new HashMap<String, Map<String, Object>>();

    public synchronized List<MonitorDataRow> harvest() {
        List<MonitorDataRow> res = new ArrayList<MonitorDataRow>();
        try {
            Set<String> urls = poolParams.keySet();
            Iterator<String> iterator = urls.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> params = poolParams.get(iterator.next());
                    MonitorDataRow row =  new MonitorDataRow();
                    row.add("url", params.get("url"));
                    row.add("driverName", params.get("driverName"));
                    row.add("totalConnections", params.get("totalConnections"));
                    row.add("maximumPoolSize", params.get("maximumPoolSize"));
                    row.add("activeConnections", params.get("activeConnections"));
                    row.add("idleConnections", params.get("idleConnections"));
                    row.add("threadsAwaitingConnection", params.get("threadsAwaitingConnection"));
                    res.add(row);
            }
            // Clearing here starts a new interval. If building a row throws, the clear is skipped
            // and the same snapshots are reported again next time, while the rows built so far are
            // still returned.
            poolParams.clear();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "hikari harvest: collector monitor data error", e);
        }
        return res;
    }

    public String getName() {
        return "dataSource";
    }

    public synchronized void onstart(HikariPool pool){
        if (pool != null) {
            String jdbcUrl = pool.config.getJdbcUrl();
            // Later calls for the same URL are ignored until the next harvest, so the stored
            // counts are those from the first request of the interval. For example, active counts
            // of 3 and then 5 within one interval report 3.
            if (!poolParams.containsKey(jdbcUrl)) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("url", jdbcUrl);
                map.put("driverName", pool.config.getDriverClassName());
                map.put("maximumPoolSize", pool.config.getMaximumPoolSize());
                map.put("totalConnections", pool.getTotalConnections());
                map.put("activeConnections", pool.getActiveConnections());
                map.put("idleConnections", pool.getIdleConnections());
                map.put("threadsAwaitingConnection", pool.getThreadsAwaitingConnection());
                poolParams.put(jdbcUrl, map);
            }
        }
    }
}
