package com.rendarel.apm.bootstrap.collector.api;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregator of one row, made at each harvest.
 */
public abstract class NonePrimaryKeyAggregator extends AbstractAggregator {

    /**
     * @return the row of this period, or null
     */
    public abstract MonitorDataRow constructItemRow();

    @Override
    public List<MonitorDataRow> harvest() {
        MonitorDataRow row = constructItemRow();
        if (row == null) {
            // Null rather than an empty list when there is no row, which harvest allows.
            return null;
        }
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>(1);
        rows.add(row);
        return rows;
    }
}
