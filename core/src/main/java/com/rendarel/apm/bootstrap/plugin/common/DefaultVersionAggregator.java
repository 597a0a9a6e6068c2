package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

/**
 * Reports the version of the library a collector watches, as one row {"version": v}.
 */
public class DefaultVersionAggregator extends NonePrimaryKeyAggregator {

    /**
     * Volatile so the harvesting thread sees the latest setVersion.
     */
    private volatile String version;

    @Override
    public String getName() {
        return "version";
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the version row, null while no version is known
     */
    @Override
    public MonitorDataRow constructItemRow() {
        // Read once, so the null check and the row use the same value.
        String current = version;
        if (current == null) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow(1);
        row.put("version", current);
        return row;
    }
}
