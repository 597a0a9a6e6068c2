/*
 * Samples result-set rows into a trace span after each successful cursor advance. When a statement
 * ends, GoldenDBTrace may attach a ResultSetAttribute to the result set. Each advance that returns
 * true then appends one row to its list, after a header row, until the row limit is reached.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.internal.core.io.ResultSetImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class ResultSetNextInterceptor implements Interceptor {
	public Object[] onStart(Object object, Object[] objectArray, String className, String methodName) {
		return new Object[0];
	}

	public void onError(Object object, Object[] objectArray, Throwable throwable, String className, String methodName) {

	}

	/**
	 * Acts only when the call returned true, detail capture is on and an attribute is attached.
	 * Errors are logged and never rethrown.
	 */
	public void onFinally(Object object, Object[] objectArray, Object result, String className, String methodName) {

		try {
			if (MysqlCollector.INSTANCE.isEnable() && (result instanceof Boolean)) {
				if ((Boolean) result) {
					if (object instanceof TransformAccess&&MysqlCollector.CONFIG.isBodyDetail()) {
						ResultSetAttribute resultSetAttribute = (ResultSetAttribute) ((TransformAccess) object).getLopsAttribute();
						if (resultSetAttribute != null) {
							List<String[]> resultData = resultSetAttribute.getResultData();
							// fill result data
							getData(object, resultData);
						}
					}
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

	private void getData(Object object, List<String[]> data) throws SQLException {
		ResultSetImpl resultSet = (ResultSetImpl) object;
		ResultSetMetaData rm = resultSet.getMetaData();
		int colCount = rm.getColumnCount();
		String[] cols;
		// The header holds name(type) for each column and takes index zero.
		if (data.size() == 0) {
			cols = new String[colCount];
			for (int i = 0; i < colCount; i++) {
				String colName = rm.getColumnName(i + 1);
				String colType = rm.getColumnTypeName(i + 1);
				cols[i] = colName + "(" + colType + ")";
			}
			data.add(cols);
		}
		// Because the header is counted, this admits getRowsNum data rows: with a limit of 2,
		// sizes 1 and 2 pass and then adding stops.
		if (data.size() <= MysqlCollector.CONFIG.getRowsNum()) {
			String[] dataRow = new String[colCount];
			for (int i = 0; i < colCount; i++) {
				// The Object cast picks String.valueOf(Object), so SQL NULL becomes the text null.
				// Values longer than getValueSize are cut and end in "...".
				String dataValue = String.valueOf((Object) resultSet.getObject(i + 1));
				if (dataValue.length() > MysqlCollector.CONFIG.getValueSize()) {
					dataValue = dataValue.substring(0, MysqlCollector.CONFIG.getValueSize()) + "...";
				}
				dataRow[i] = dataValue;
			}
			data.add(dataRow);
		}
	}
}
