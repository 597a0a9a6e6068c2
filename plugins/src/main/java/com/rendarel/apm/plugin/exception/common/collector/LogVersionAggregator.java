/*
 * Reports the versions of logging libraries that reach it through the ExceptionCollector setters.
 * Each library has one field, and harvest builds one row, holding logType and version, for each
 * field that is not null. Neither harvest nor clear resets the fields, so every harvest reports
 * the same rows again. getStatus and getAllStatus rebuild their answers from harvest.
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogVersionAggregator extends AbstractAggregator {

    /**
     * Each version field stays null until its setter is called, and a null field produces no row.
     */
    private String log4jVersion;
    
    private String log4j2Version;
    
    private String commonLogVersion;
    
    private String logBackVersion;
    
    private String slf4jApi;
    
    private String slf4jJdk;
    
    private String slf4jJcl;
    
    private String slf4jSimple;
    
    private String slf4jLog4j;

    @Override
    public String getName() {
        return "logVersion";
    }

    @Override
    public List<MonitorDataRow> harvest() {
        // Rows follow a fixed order. If only logBack and slf4j_api are set, the result is two rows
        // in that order.
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>(1);
        if (log4jVersion != null) {
            rows.add(makeRow("log4j", log4jVersion));
        }
        if (log4j2Version != null) {
            rows.add(makeRow("log4j2", log4j2Version));
        }
        if (commonLogVersion != null) {
            rows.add(makeRow("commonLog", commonLogVersion));
        }
        if (logBackVersion != null) {
            rows.add(makeRow("logBack", logBackVersion));
        }
        if (slf4jApi != null) {
            rows.add(makeRow("slf4j_api", slf4jApi));
        }
        if (slf4jJdk != null) {
            rows.add(makeRow("slf4j_jdk", slf4jJdk));
        }
        if (slf4jJcl != null) {
            rows.add(makeRow("slf4j_jcl", slf4jJcl));
        }
        if (slf4jSimple != null) {
            rows.add(makeRow("slf4j_simple", slf4jSimple));
        }
        if (slf4jLog4j != null) {
            rows.add(makeRow("slf4j_log4j", slf4jLog4j));
        }
        return rows;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    /**
     * getStatus matches on the "logType" key, so the labels used here are the lookup keys.
     */
    private MonitorDataRow makeRow(final String type, final String version) {
        MonitorDataRow row = new MonitorDataRow();
        row.put("logType", type);
        row.put("version", version);
        return row;
    }

    public void setLog4jVersion(final String version) {
        this.log4jVersion = version;
    }

    public void setLog4j2Version(final String version) {
        this.log4j2Version = version;
    }

    public void setCommonLogVersion(final String version) {
        this.commonLogVersion = version;
    }

    public void setLogBackVersion(final String version) {
        this.logBackVersion = version;
    }



    public void setSlf4jApiVersion(String version) {
        slf4jApi = version;
    }

    public void setSlf4jJdk(String version) {
        slf4jJdk = version;
    }

    public void setSlf4jJcl(String version) {
        slf4jJcl = version;
    }

    public void setSlf4jSimple(String version) {
        slf4jSimple = version;
    }

    public void setSlf4jLog4j(String version) {
        slf4jLog4j = version;
    }

	/**
	 * Empty, so stored versions survive every harvest cycle.
	 */
	@Override
	public void clear() {
	}
	
	@Override
	public void parseParameters(Map<String, String> parameters) {
	}
	
	/**
	 * Rebuilds the rows and returns the first one whose logType matches. For {"logType":"log4j2"}
	 * it returns the log4j2 row. It returns null if the key is absent or that version was never
	 * set.
	 */
	@Override
	public MonitorDataRow getStatus(Map<String, String> primaryKeyValues) {
		List<MonitorDataRow> list = harvest();
		String logType = primaryKeyValues.get("logType");
		if(logType == null){
			return null;
		}
		for (MonitorDataRow monitorDataRow : list) {
			if(logType.equals(monitorDataRow.get("logType"))){
				return monitorDataRow;
			}
		}
		return null;
	}
	
	@Override
	public List<MonitorDataRow> getAllStatus() {
		// Builds a fresh list on each call.
		List<MonitorDataRow> list = harvest();
		return list;
	}
}
