/*
 * Holds the MongoDB driver version string and two flags derived from its prefix, which callers
 * read through is3xxVersion and is4xxVersion. constructItemRow reports the version in a one-column
 * row and leaves it out while unset. getAllStatus returns null, and clear keeps all state.
 */
package com.rendarel.apm.plugin.mongodb.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.util.List;
import java.util.Map;

public class MongoVersionAggregator extends NonePrimaryKeyAggregator {

	private String version;
	private boolean is3xxVersion;
	private boolean is4xxVersion;
	
	public boolean is3xxVersion() {
		return is3xxVersion;
	}
	
	public boolean is4xxVersion() {
		return is4xxVersion;
	}

	public String getName() {
		return "version";
	}

	public void clear() {

	}
	
	public void parseParameters(Map<String, String> parameters) {

	}

	public MonitorDataRow constructItemRow() {
		MonitorDataRow row = new MonitorDataRow(1);
		
		if (version != null) {
			row.put("version", version);
		}
		
		return row;
	}

	public List<MonitorDataRow> getAllStatus() {
		return null;
	}
	
	/**
	 * The flags are only ever set to true, so a later call with the other prefix can leave both
	 * true. A null version throws NullPointerException at startsWith after the field has already
	 * been assigned.
	 */
	public void setVersion(String version) {
		this.version = version;
		// The "mongo-java-driver" prefix (the 3.x jar) maps to the 3.x flag and "mongodb-driver-sync"
		// (4.x) to the 4.x flag. Other prefixes set neither.
		if(version.startsWith("mongo-java-driver")) {
			is3xxVersion = true;
		} else if(version.startsWith("mongodb-driver-sync")) {
			is4xxVersion = true;
		}
	}
	
	public String getVersion() {
		return version;
	}

}
