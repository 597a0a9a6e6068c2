/*
 * Counts SQL exceptions grouped by the pair of exception class name and cause class name. Counting
 * and sample capture for each group are handed to SqlExceptionValue.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SqlExceptionAggregator extends MultiPrimaryKeyAggregator<SqlExceptionValue> {
    private static String tag_exceptionType = "exceptionType";
    private static String tag_causeType = "causeType";

    @Override
    public String getName() {
        return "exception";
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    @Override
    protected Class<SqlExceptionValue> getValueType() {
        return SqlExceptionValue.class;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    /**
     * A missing cause is grouped under "NONE", so a SQLException without a cause keys as
     * (java.sql.SQLException, NONE).
     */
    public void onThrowable(Throwable t, String sql) {
        String type = t.getClass().getName();
        Throwable c = t.getCause();
        String cause;
        if (c == null) {
            cause = "NONE";
        } else {
            cause = c.getClass().getName();
        }
        SqlExceptionValue v = getValue(type, cause);
        v.onThrowable(t, sql);
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(tag_exceptionType, tag_causeType);
    }

}
