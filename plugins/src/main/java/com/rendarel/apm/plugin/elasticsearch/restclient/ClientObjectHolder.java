/*
 * Keeps a shared list of at most ten instrumented RestClient instances and gives each client a
 * numeric id cached in its attribute map. getOrRegister is the entry point: on a client's first
 * visit it registers the client, draws the next number from a shared counter and stores it under
 * "clientId", so later calls return that same number. Registering also flags the client's async
 * connection manager with "isInEs". The remaining methods render hosts as comma-joined "host:port"
 * strings, saving configured nodes under "esNodes" or reading the client's current host map.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;

/**
 * 保存生成的RestClient（最多10个）
 */
public final class ClientObjectHolder {

    /**
     * The counter is shared by all clients and is never reset. Ids keep rising past ten, so an
     * eleventh client still gets id 11 even though it is not added to the list.
     */
    private static AtomicInteger num = new AtomicInteger(0);

    private static CopyOnWriteArrayList<RestClient> holder = new CopyOnWriteArrayList<RestClient>();

    public static Integer acquireNum() {
        return num.incrementAndGet();
    }

    /**
     * Once the list holds ten clients this does nothing at all. Those clients get no list entry
     * and no "isInEs" flag.
     */
    public static void register(RestClient client) {
        if (holder.size() < 10) {
            holder.add(client);
            // Field 1 of the client's captured fields is taken as the inner async client. Only
            // when that client is itself instrumented can its field 0, the connection manager, be
            // read and flagged.
            CloseableHttpAsyncClient innerClient = (CloseableHttpAsyncClient) ((AttributeAccess) client).getLopsFileds()[1];
            if (innerClient instanceof AttributeAccess) {
                NHttpClientConnectionManager connectionManager = (NHttpClientConnectionManager) ((AttributeAccess) innerClient)
                        .getLopsFileds()[0];
                TransformAccessUtils.saveToLopsAttributeMap(connectionManager, "isInEs", true);
            }
        }
    }

    public static CopyOnWriteArrayList<RestClient> getClientList() {
        return holder;
    }

    /**
     * An absent "clientId" is the sign of first contact. Registering and numbering happen together
     * here, so each client is numbered at most once through this path.
     */
    public static Integer getOrRegister(RestClient client) {
        Integer number = (Integer) TransformAccessUtils.getFromLopsAttributeMap(client, "clientId");
        if (number == null) {
            register(client);
            number = acquireNum();
            TransformAccessUtils.saveToLopsAttributeMap(client, "clientId", number);
        }
        return number;
    }

    public static String saveEsNodes(RestClient client, Collection<Node> nodes) {
        String res = nodesToString(nodes);
        TransformAccessUtils.saveToLopsAttributeMap(client, "esNodes", res);
        return res;
    }

    public static String saveEsNodes(RestClient client, HttpHost[] hosts) {
        String res = hostsToString(hosts);
        TransformAccessUtils.saveToLopsAttributeMap(client, "esNodes", res);
        return res;
    }

    /**
     * Field 0 of the client is read as a map keyed by HttpHost, and only the keys are listed. The
     * order follows the map's iteration order, and an empty map gives "".
     */
    public static String getDeadNodes(RestClient client) {
        StringBuilder res = new StringBuilder();
        @SuppressWarnings("unchecked")
        ConcurrentHashMap<HttpHost, String> httpHosts = (ConcurrentHashMap<HttpHost, String>) ((AttributeAccess) client)
                .getLopsFileds()[0];
        for (HttpHost host : httpHosts.keySet()) {
            String hostAndPort = host.getHostName() + ":" + host.getPort();
            if (res.length() == 0) {
                res = new StringBuilder(hostAndPort);
            } else {
                res.append(",").append(hostAndPort);
            }
        }
        return res.toString();
    }

    /**
     * Nodes whose host is null are skipped. For example, hosts a:9200 and b:9201 give
     * "a:9200,b:9201", and an empty collection gives "".
     */
    public static String nodesToString(Collection<Node> nodes) {
        StringBuilder res = new StringBuilder();
        for (Node node : nodes) {
            HttpHost host = node.getHost();
            if (host == null) {
                continue;
            }
            String hostAndPort = host.getHostName() + ":" + host.getPort();
            if (res.length() == 0) {
                res = new StringBuilder(hostAndPort);
            } else {
                res.append(",").append(hostAndPort);
            }
        }
        return res.toString();
    }

    public static String hostsToString(HttpHost[] hosts) {
        StringBuilder res = new StringBuilder();
        for (HttpHost host : hosts) {
            if (host == null) {
                continue;
            }
            String hostAndPort = host.getHostName() + ":" + host.getPort();
            if (res.length() == 0) {
                res = new StringBuilder(hostAndPort);
            } else {
                res.append(",").append(hostAndPort);
            }
        }
        return res.toString();
    }
}
