/*
 * Captures rows into the ResultSetAttribute stored on a MariaDB SelectResultSet after each next
 * call. A row is recorded only when next returned true, the collector is enabled, body detail is
 * on and an attribute is present. The list's first entry is a header, the later entries are data
 * rows, and ResultSetCloseInterceptor sends the list on close.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;

import java.sql.ResultSetMetaData;
import java.util.List;

import org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet;

public class ResultSetNextInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {

	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				if (thisObject instanceof TransformAccess && result instanceof Boolean) {
					if ((Boolean) result && MysqlCollector.CONFIG.isBodyDetail() && ((TransformAccess) thisObject).getLopsAttribute() != null) {

						ResultSetAttribute attribute = (ResultSetAttribute) ((TransformAccess) thisObject).getLopsAttribute();
						List<String[]> mariaData = attribute.getResultData();
						SelectResultSet setImpl = (SelectResultSet) thisObject;
						ResultSetMetaData rm = setImpl.getMetaData();
						int colCount = rm.getColumnCount();

						// 第一次记录字段和字段类型
						if (mariaData.size() == 0) {
							// 使用MetaData获取字段名称,类型
							String[] cols = new String[colCount];
							// JDBC columns are 1-based, hence i+1; each header cell combines name
							// and type, for example id(INT).
							for (int i=0;i<colCount;i++) {
								String colName = rm.getColumnName(i+1);
								String colType = rm.getColumnTypeName(i+1);
								cols[i] =colName+"("+colType+")";
							}
							mariaData.add(cols);
						}

						//采集限定行数
						if (mariaData.size() <= MysqlCollector.CONFIG.getRowsNum()) {
							// 记录当前行所有列的数据
							String[] dataRow = new String[colCount];
							// The size check counts the header, so a getRowsNum() of 3 stores the
							// header plus 3 rows, and the fourth row sees size 4 and is skipped; a
							// limit of 0 stores only the header.
							for (int i=0;i<colCount;i++) {
								String dataValue = String.valueOf(setImpl.getObject(i+1));
								// String.valueOf turns SQL NULL into "null"; with a value size of
								// 5, "abcdefgh" becomes "abcde...".
								if(dataValue.length() > MysqlCollector.CONFIG.getValueSize()) {
									dataValue = dataValue.substring(0,MysqlCollector.CONFIG.getValueSize() ) + "...";
								}
								dataRow[i] = dataValue;
							}
							mariaData.add(dataRow);
						}
					}
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
