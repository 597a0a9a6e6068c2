/*
 * Copies rows read from a MySQL result set into the trace attribute attached to it. onFinally acts
 * only when collection is enabled, the intercepted call returned Boolean true, body detail is on,
 * and the result set is a TransformAccess carrying a non-null attribute. In that case getData
 * appends to that attribute's shared list. The first entry stored is a header, so the list holds
 * the header plus up to the configured number of rows. onStart and onError do nothing, and any
 * exception is logged rather than thrown.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.mysql.jdbc.ResultSetImpl;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class ResultSetNextInterceptor implements Interceptor {

    public Object[] onStart(Object mysql5Object, Object[] args, String classname, String methodName) {
        return new Object[0];
    }

    public void onError(Object mysql5Object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    private void getData(Object mysql5Object, List<String[]> resultData) throws SQLException {
        ResultSetImpl resultSet = (ResultSetImpl) mysql5Object;
        ResultSetMetaData rm = resultSet.getMetaData();
        // JDBC column indexes start at 1, hence i + 1 in both loops below.
        int colCount = rm.getColumnCount();

        // 首行加入列名与类型
        if (resultData.size() == 0) {
            String[] cols = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                String colName = rm.getColumnName(i + 1);
                String colType = rm.getColumnTypeName(i + 1);

                cols[i] = colName + "(" + colType + ")";
            }

            resultData.add(cols);
        }

        // 最多存储配置的记录条数
        if (resultData.size() <= MysqlCollector.CONFIG.getRowsNum()) {
            String[] dataRow = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                // A SQL NULL becomes the text "null". With valueSize 5, "abcdefgh" is cut to
                // "abcde...".
                String dataValue = String.valueOf(resultSet.getObject(i + 1));
                if (dataValue.length() > MysqlCollector.CONFIG.getValueSize()) {
                    dataValue = dataValue.substring(0, MysqlCollector.CONFIG.getValueSize()) + "...";
                }
                dataRow[i] = dataValue;
            }
            resultData.add(dataRow);
        }
    }

    public void onFinally(Object mysql5Object, Object[] args, Object mysql5Result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                if ((mysql5Result instanceof Boolean) && (Boolean) mysql5Result) {
                    if (mysql5Object instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()) {
                        // An attribute that is not a ResultSetAttribute throws ClassCastException
                        // here, which the catch below only logs.
                        ResultSetAttribute resultSetAttribute = (ResultSetAttribute) ((TransformAccess) mysql5Object).getLopsAttribute();
                        if (resultSetAttribute != null) {
                            List<String[]> data = resultSetAttribute.getResultData();
                            getData(mysql5Object, data);
                        }
                    }

                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

}
