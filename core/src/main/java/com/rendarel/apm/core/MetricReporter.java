/*
 * Builds the periodic metrics message. A single scheduler thread runs report at a fixed rate and
 * UpdataListenerManager.updateAll with a fixed five-second delay. report puts the agent identity,
 * the current time, a snapshot of the tags and the harvested rows into an ordered map. It then
 * writes that map as JSON into a METRIC message for the access client. The constructor also
 * registers the handler that turns parameter messages into per-collector string maps for
 * CollectorManager.
 */
package com.rendarel.apm.core;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.UpdataListenerManager;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.core.common.NamedThreadFactory;
import com.rendarel.apm.integration.access.AccessClient;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.access.inbound.ProfileMessageHeader;
import com.rendarel.apm.integration.utils.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each period harvests every registered, enabled collector and sends the rows, with the agent's
 * identity, the time and the tags, to the access server; between harvests it updates the update
 * listeners. Takes the collector parameters that the server sends.
 */
public class MetricReporter {

    /**
     * Interval of the update-listener task, independent of the report period.
     */
    private static final long UPDATE_PERIOD_SECONDS = 5L;

    private final AccessClient client;

    /**
     * The parameter handler is registered on construction; AgentPremain builds this reporter
     * before it starts the client.
     */
    public MetricReporter(AccessClient client) {
        this.client = client;
        client.addHandler(Message.TYPE_PARAMETER, new AccessClient.Handler() {
            @Override
            public void handle(Message message) {
                // The body is read as UTF-8 JSON. A body that is not a JSON object makes
                // parseParameters throw inside the handler.
                CollectorManager.updateParameters(parseParameters(new String(message.getBody(), StandardCharsets.UTF_8)));
            }
        });
    }

    public void start(long periodSeconds) {
        // Both tasks share the one thread, so a slow report delays the next update run, and a slow
        // update delays the next report.
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("APM-reporter", true));
        // The first report comes one full period after start: with a period of 60, runs fall at
        // 60, 120, 180 seconds. An exception escaping run would cancel later runs, which the
        // catch-all in report prevents.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                report();
            }
        }, periodSeconds, periodSeconds, TimeUnit.SECONDS);
        // A fixed delay waits five seconds after each run ends, so update runs never overlap or
        // bunch up after a stall.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                UpdataListenerManager.updateAll();
            }
        }, UPDATE_PERIOD_SECONDS, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    void report() {
        try {
            Map<String, Object> report = new LinkedHashMap<String, Object>();
            report.put("agent", identity());
            report.put("time", System.currentTimeMillis());
            // TAGS is copied under its own lock, so the JSON writer later reads a list that other
            // threads cannot change.
            synchronized (CollectorManager.TAGS) {
                report.put("tags", new ArrayList<String>(CollectorManager.TAGS));
            }
            report.put("metrics", harvest());
            ProfileMessageHeader header = new ProfileMessageHeader();
            header.setDataType("METRIC");
            Message message = new Message();
            message.setType(Message.TYPE_METRIC);
            message.setHeader(header.toBytes());
            // The header carries the data type and the body carries the whole report as JSON
            // bytes.
            message.setBody(JSON.toJSONBytes(report));
            // false means the client did not accept the message; the report is dropped, not
            // retried.
            if (!client.send(message)) {
                LogFactory.getLogger().log(Level.WARNING, "metrics dropped: send queue full");
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "report failed", t);
        }
    }

    /**
     * @return collector name to groups of rows: each aggregator's rows under its name, and the
     *         groups that its afterHarvest adds
     */
    static Map<String, Map<String, List<MonitorDataRow>>> harvest() {
        // Ordered maps keep collectors and groups in the order first met, and the JSON follows
        // that order.
        Map<String, Map<String, List<MonitorDataRow>>> metrics = new LinkedHashMap<String, Map<String, List<MonitorDataRow>>>();
        for (Collector collector : CollectorManager.getCollectors()) {
            if (!collector.isEnable()) {
                continue;
            }
            // Collectors that share a name are merged into one map of groups.
            Map<String, List<MonitorDataRow>> groups = metrics.get(collector.getCollectorName());
            if (groups == null) {
                groups = new LinkedHashMap<String, List<MonitorDataRow>>();
                metrics.put(collector.getCollectorName(), groups);
            }
            // Disabled aggregators are skipped, as are disabled collectors above.
            for (AbstractAggregator aggregator : CollectorManager.aggregatorsOf(collector)) {
                if (!aggregator.isEnable()) {
                    continue;
                }
                // Each aggregator is isolated: if one throws, the others in the collector are
                // still harvested. Rows it added before an afterHarvest failure stay in the
                // report.
                try {
                    List<MonitorDataRow> rows = aggregator.harvest();
                    // A null harvest becomes an empty list, so afterHarvest never receives null.
                    if (rows == null) {
                        rows = new ArrayList<MonitorDataRow>();
                    }
                    addRows(groups, aggregator.getName(), rows);
                    // afterHarvest gets the same rows and may return more groups. Their rows join
                    // any group of the same name, including another aggregator's group.
                    Map<String, List<MonitorDataRow>> extra = aggregator.afterHarvest(rows);
                    if (extra != null) {
                        for (Map.Entry<String, List<MonitorDataRow>> entry : extra.entrySet()) {
                            addRows(groups, entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Throwable t) {
                    LogFactory.getLogger().log(Level.SEVERE, "harvest failed: " + collector.getCollectorName()
                            + "." + aggregator.getName(), t);
                }
            }
        }
        return metrics;
    }

    private static void addRows(Map<String, List<MonitorDataRow>> groups, String name, List<MonitorDataRow> rows) {
        // A group is never created for no rows, so an aggregator with nothing to report adds no
        // key.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<MonitorDataRow> group = groups.get(name);
        if (group == null) {
            group = new ArrayList<MonitorDataRow>();
            groups.put(name, group);
        }
        group.addAll(rows);
    }

    private static Map<String, Object> identity() {
        Map<String, Object> agent = new LinkedHashMap<String, Object>();
        agent.put("envId", IdentityConfigManager.getEnvId());
        agent.put("domainId", IdentityConfigManager.getDomainId());
        agent.put("domainType", IdentityConfigManager.getDomainType());
        agent.put("envName", IdentityConfigManager.getCombinedEnvName());
        agent.put("accessKey", AgentConfigManager.getMasterAuthAk());
        String runtime = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is usually pid@host, and the text before @ is taken. Without an @,
        // indexOf gives -1, Math.max makes it 0, and pid is empty.
        agent.put("pid", runtime.substring(0, Math.max(0, runtime.indexOf('@'))));
        try {
            // A failed local host lookup gives "unknown" rather than failing the whole report.
            agent.put("host", InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            agent.put("host", "unknown");
        }
        return agent;
    }

    /**
     * Collector name to its parameters; a value that is not a JSON string, number or boolean is
     * kept as its JSON text, which ParameterParseUtil reads.
     */
    static Map<String, Map<String, String>> parseParameters(String json) {
        Map<String, Map<String, String>> parameters = new HashMap<String, Map<String, String>>();
        // Top-level JSON that is not an object makes getAsJsonObject throw, and the handler gets
        // no parameters.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> collector : root.entrySet()) {
            // Top-level entries whose value is not an object are skipped.
            if (!collector.getValue().isJsonObject()) {
                continue;
            }
            Map<String, String> values = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> entry : collector.getValue().getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Primitives become their plain text: 5 gives "5" and the string "x" gives x
                // without quotes. Arrays, objects and JSON null keep their JSON text, e.g. "[1,2]"
                // or "null".
                values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            parameters.put(collector.getKey(), values);
        }
        return parameters;
    }
}
