/*
 * After each successful next(), and when body detail is on and the result holds a
 * ResultSetAttribute, copies the current row as strings into that attribute's list. The first
 * entry is a header of column names and types. Row count and value length are capped by the
 * collector config.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

public class ResultSetNextInterceptor implements Interceptor {

  public ResultSetNextInterceptor() {
    super();
  }


  @Override
  public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {

    return new Object[0];

  }

  @Override
  public void onError(Object thisObject, Object[] args, Throwable e, String className,
      String methodName) {

  }

  @Override
  public void onFinally(Object thisObject, Object[] args, Object result, String className,
      String methodName) {
    try {
      // A false or non-Boolean result means no row is positioned, so nothing is read.
      if (MysqlCollector.INSTANCE.isEnable() && thisObject instanceof TransformAccess
          && result instanceof Boolean && (boolean) result) {
        // 是否采集body数据
        if (MysqlCollector.CONFIG.isBodyDetail() && ((TransformAccess) thisObject)
            .getLopsAttribute() != null) {
          ResultSetAttribute resultSetAttribute =
              (ResultSetAttribute) ((TransformAccess) thisObject).getLopsAttribute();
          List<String[]> mariaData = resultSetAttribute.getResultData();
          ResultSet resultSet = (ResultSet) thisObject;
          ResultSetMetaData rm = resultSet.getMetaData();
          int colCount = rm.getColumnCount();
          // 添加第一行列描述信息 colName1 (colTypeName) colName2(colTypeName)
          if (mariaData.size() == 0) {
            // Built only while the list is empty, so the header sits at index 0; for example, id
            // INT and name VARCHAR give id(INT), name(VARCHAR).
            String[] cols = new String[colCount];
            for (int i = 0; i < colCount; i++) {
              String colName = rm.getColumnName(i + 1);
              String colType = rm.getColumnTypeName(i + 1);
              cols[i] = colName + "(" + colType + ")";
            }
            mariaData.add(cols);

          }

          // 添加数据
          if (mariaData.size() <= MysqlCollector.CONFIG.getRowsNum()) {
            // The header counts toward the check, so with getRowsNum() of 10 the list stops at 11
            // entries: the header plus 10 rows.
            String[] dataRow = new String[colCount];
            for (int i = 0; i < colCount; i++) {
              String dataValue = String.valueOf(resultSet.getObject(i + 1));
              // Long values are cut to getValueSize() characters plus "..."; with a size of 5,
              // abcdefgh becomes abcde..., and null prints as null.
              if (dataValue.length() > MysqlCollector.CONFIG.getValueSize()) {
                dataValue = dataValue.substring(0, MysqlCollector.CONFIG.getValueSize()) + "...";
              }
              dataRow[i] = dataValue;
            }
            mariaData.add(dataRow);
          }
        }
      }

    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }

  }

}
