package com.rendarel.apm.plugin.rocketmq.common.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;

/**
 * The timing of the publish, consume or pull calls of one key (client id, group, topic, queue,
 * broker), with one slow and one error trace id a period, and the pids of the client id.
 */
public class RocketMqInvokeStats extends DefaultServerNodeStats {

    /**
     * Volatile so a client id set on one thread is seen by the thread that harvests.
     */
    private volatile String clientId;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // A null row from super.harvest means there is nothing to report, and no pid is added.
        // getStatus adds the pid without this check.
        if (row != null) {
            row.put("pid", RocketMqPidMapper.getPid(clientId));
        }
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("pid", RocketMqPidMapper.getPid(clientId));
        return row;
    }
}
