/*
 * Adds the driver-reported MongoDB server type, as the enum constant's name under "type", to the
 * base server-node status and harvest rows.
 */
package com.rendarel.apm.plugin.mongodb.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;
import com.mongodb.connection.ServerType;

public class MongoNodeStats extends DefaultServerNodeStats {

	/**
	 * Stays UNKNOWN until setType is called.
	 */
	private ServerType type = ServerType.UNKNOWN;

	public String getType() {
		return type.name();
	}

	public void setType(ServerType type) {
		this.type = type;
	}

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		row.put("type", getType());
		return row;
	}

	@Override
	public MonitorDataRow harvest(int[] newRanges) {
		MonitorDataRow monitorDataRow = super.harvest(newRanges);
		// With no harvested row there is nothing to tag.
		if (monitorDataRow == null) {
			return null;
		}
		monitorDataRow.put("type", getType());
		return monitorDataRow;
	}
}
