package com.rendarel.apm.plugin.rabbitmq.apreload;

import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

/**
 * The timing of the publish or consume calls of one key (connection, exchange, consumer), with one
 * slow and one error trace id a period, and the connection that the calls went through.
 */
public class RabbitMqInvokeStats extends DefaultServerNodeStats {

    /**
     * Set on every onStart to the same connection string that is used as the aggregation key.
     */
    protected String connection;

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }
}
