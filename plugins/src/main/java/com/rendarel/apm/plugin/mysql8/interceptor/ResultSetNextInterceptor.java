/*
 * Records sample rows from a MySQL result set as its cursor advances, when the collector is
 * enabled and body detail is configured. After each intercepted call that returns Boolean true,
 * onFinally reaches the ResultSetAttribute through TransformAccess, and getData appends rows to
 * that attribute's shared result list. The first entry added is a header of column names and
 * types. After it comes one string row per call until the configured row limit is reached. onStart
 * and onError record nothing.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.mysql.cj.jdbc.result.ResultSetImpl;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class ResultSetNextInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable ex, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Only a call that returned Boolean true leads to a row being read, so a false or
            // non-Boolean result leaves the list as it is.
            if (MysqlCollector.INSTANCE.isEnable() && result instanceof Boolean && (Boolean) result) {
               if(object instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()){
                    ResultSetAttribute resultSetAttribute = (ResultSetAttribute) ((TransformAccess) object)
                            .getLopsAttribute();
                    if (resultSetAttribute != null){
                        List<String[]> resultData = resultSetAttribute.getResultData();
                        getData(object,resultData);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are logged at SEVERE with an empty message and are never rethrown to the
            // caller.
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    private void getData(Object object, List<String[]> data) throws SQLException {
        ResultSetImpl resultSet = (ResultSetImpl) object;
        ResultSetMetaData rm = resultSet.getMetaData();
        int colCount = rm.getColumnCount();
        // An empty list means no row has been seen yet, so a header such as "id(INT)" is added
        // once, and later calls skip it.
        if (data.size() ==0){
            String[] cols = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                String colName = rm.getColumnName(i + 1);
                String colType = rm.getColumnTypeName(i + 1);
                cols[i] = colName + "(" + colType + ")";
            }
            data.add(cols);
        }
        // The header counts toward the size. With a limit of 3, rows are added while the size is
        // 1, 2 and 3, which gives the header plus 3 data rows.
        if (data.size() <= MysqlCollector.CONFIG.getRowsNum()) {
            String[] dataRow = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                String dataValue = String.valueOf(resultSet.getObject(i + 1));
                // Longer values are cut to the configured size and marked, so with size 5
                // "abcdefgh" becomes "abcde...". A null column reads as "null".
                if (dataValue.length() > MysqlCollector.CONFIG.getValueSize()) {
                    dataValue = dataValue.substring(0,MysqlCollector.CONFIG.getValueSize()) + "...";
                }
                dataRow[i] = dataValue;
            }
            data.add(dataRow);
        }
    }
}
