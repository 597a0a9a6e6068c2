/*
 * Counts Dubbo calls for each result code, using the code string as the primary key, which is
 * written to rows under "code". Each call is reported through onFinally with its method name and
 * code, which raises that code's count and remembers the method. getStatus and getPrimaryKey read
 * the code from a key map and throw when it is missing. No range parameters are taken, and no
 * derived rows follow a harvest.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.exception.ApmRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * DUBBO resultcode的信息聚合器<br>
 * 无需要maxRange的配置
 * 
 */
public class DubboResultCodeAggregator extends AbstractPrimaryKeyValueAggregator<String, DubboResultCodeStats> {

    private static final String DUBBO_AGGREGATE_KEY_RESULT_CODE = "code";

    private static final String DUBBO_MODEL_NAME = "resultCode";

    @Override
    protected void setPrimaryKey(MonitorDataRow row, String pk) {
        row.put(DUBBO_AGGREGATE_KEY_RESULT_CODE, pk);
    }

    @Override
    protected Class<DubboResultCodeStats> getValueType() {
        return DubboResultCodeStats.class;
    }

    @Override
    protected String defaultKey() {
        return "default_key_sys";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
    }

    @Override
    public String getName() {
        return DUBBO_MODEL_NAME;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    public void onFinally(String method, String code) {
        DubboResultCodeStats codeStats = (DubboResultCodeStats) getValue(code);
        codeStats.onFinally(method);
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        MonitorDataRow result = null;
        String code = primaryKeyMap.get(DUBBO_AGGREGATE_KEY_RESULT_CODE);
        if (code == null) {
            throw new ApmRuntimeException("get status by primary key,but code is null");
        }

        // An unknown code yields null instead of a row.
        DubboResultCodeStats codeStats = (DubboResultCodeStats) getValue(code);
        if (null != codeStats) {
            result = codeStats.getStatus();
            // The code is added to the snapshot so the row names its own key.
            result.put(DUBBO_AGGREGATE_KEY_RESULT_CODE, code);
        }

        return result;
    }

    @Override
    public String getPrimaryKey(Map<String, String> primaryKeyMap) {
        // Unlike getStatus, this only extracts the key and does not look up stats.
        String code = primaryKeyMap.get(DUBBO_AGGREGATE_KEY_RESULT_CODE);
        if (code == null) {
            throw new ApmRuntimeException("tag code is null");
        }
        return code;
    }

}
