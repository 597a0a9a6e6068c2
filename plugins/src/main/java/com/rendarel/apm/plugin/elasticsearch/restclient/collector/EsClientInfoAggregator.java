/*
 * Reports one descriptive row per RestClient held in ClientObjectHolder: client id, pool id, known
 * and dead nodes, and the client library versions. It also keeps the version flags that callers
 * use to choose behaviour. Rows are rebuilt on every harvest or lookup from attributes attached to
 * the client objects, so there is no per-request state and clear has nothing to reset.
 * afterHarvest returns null, so no summary rows are produced.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.collector;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.ClientObjectHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elasticsearch.client.RestClient;

/**
 * 收集ClientObjectHolder中记录的RestClient的信息及客户端版本
 */
public class EsClientInfoAggregator extends AbstractAggregator
{

    private String restClientVersion;

    private String restHighLevelClientVersion;

    /**
     * All three flags start true, so until a non-empty version is set, every check answers as for
     * a 7.0 or newer client.
     */
    private boolean isRestClientHighThanOrEqual63 = true;

    private boolean isRestClientHighThanOrEqual64 = true;

    private boolean isRestClientHighThanOrEqual70 = true;

    private static final String REST_CLIENT_VERSION_63 = "6.3.0";

    private static final String REST_CLIENT_VERSION_64 = "6.4.0";

    private static final String REST_CLIENT_VERSION_70 = "7.0.0";

    @Override
    public void parseParameters(Map<String, String> parameters)
    {
    }

    @Override
    public List<MonitorDataRow> harvest()
    {
        return getAllStatus();
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected)
    {
        return null;
    }

    /**
     * Returns null for a client whose attribute map has no clientId, and such a client is left out
     * of every result.
     */
    private MonitorDataRow buildRow(RestClient client)
    {
        Integer id = (Integer)TransformAccessUtils.getFromLopsAttributeMap(client, "clientId");
        if (id == null)
        {
            return null;
        }
        String nodes = (String)TransformAccessUtils.getFromLopsAttributeMap(client, "esNodes");
        String clientId = String.valueOf(id);

        String deadNodes = ClientObjectHolder.getDeadNodes(client);

        //外层的LopsAttribute是RestClientBuilder
        //id为clientId的使用restHighLevelClient，poolId 跟随
        Object lopsRestClientBuilder = ((AttributeAccess)client).getLopsFileds()[1];
        Integer poolId = null;
        // The client's second attached field is taken as its builder, and poolId is read from that
        // builder's first field. If the second field is not an AttributeAccess, poolId stays null
        // and the row shows "unknown".
        if (lopsRestClientBuilder instanceof AttributeAccess)
        {
            poolId = (Integer)TransformAccessUtils.getFromLopsAttributeMap(
                    ((AttributeAccess)lopsRestClientBuilder).getLopsFileds()[0], "poolId");
        }

        MonitorDataRow row = new MonitorDataRow();
        row.add("clientId", clientId);
        row.add("poolId", poolId == null ? "unknown" : String.valueOf(poolId));
        row.add("esNodes", nodes);
        row.add("esDeadNodes", deadNodes);
        row.add("RestHighLevelClientVersion", restHighLevelClientVersion);
        row.add("RestClientVersion", restClientVersion);

        return row;
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap)
    {
        String clientId = primaryKeyMap.get("clientId");
        // Matching uses the string form of the numeric id, so a key "12" finds the client whose
        // clientId attribute is Integer 12. A missing key or no match returns null.
        if (clientId != null)
        {
            CopyOnWriteArrayList<RestClient> clientList = ClientObjectHolder.getClientList();
            for (RestClient client : clientList)
            {
                MonitorDataRow row = buildRow(client);
                if (row != null && clientId.equals(row.get("clientId")))
                {
                    return row;
                }
            }
        }
        return null;
    }

    @Override
    public void clear()
    {
    }

    @Override
    public List<MonitorDataRow> getAllStatus()
    {
        List<MonitorDataRow> res = new ArrayList<MonitorDataRow>();
        CopyOnWriteArrayList<RestClient> clientList = ClientObjectHolder.getClientList();
        for (RestClient client : clientList)
        {
            MonitorDataRow row = buildRow(client);
            if (row != null)
            {
                res.add(row);
            }
        }

        return res;
    }

    public String getRestClientVersion()
    {
        return restClientVersion;
    }

    public void setRestClientVersion(String restClientVersion)
    {
        // An empty version is ignored, leaving the previous version and flags in place.
        if(restClientVersion.isEmpty()){
            return;
        }
        this.restClientVersion = restClientVersion;
        // The order is plain lexicographic on the jar's version, so for example "10.0.0" sorts
        // below "6.3.0".
        isRestClientHighThanOrEqual63 = restClientVersion.compareTo(REST_CLIENT_VERSION_63) >= 0;
        // For example, "6.10.0" gives false here because its character '1' sorts below '4', while
        // "6.8.2" gives true.
        isRestClientHighThanOrEqual64 = restClientVersion.compareTo(REST_CLIENT_VERSION_64) >= 0;
        isRestClientHighThanOrEqual70 = restClientVersion.compareTo(REST_CLIENT_VERSION_70) >= 0;
    }

    public String getRestHighLevelClientVersion()
    {
        return restHighLevelClientVersion;
    }

    public void setRestHighLevelClientVersion(String restHighLevelClientVersion)
    {
        // Stored as given; no flag is derived from this version.
        this.restHighLevelClientVersion = restHighLevelClientVersion;
    }

    public boolean isRestClientHighThanOrEqual63()
    {
        return isRestClientHighThanOrEqual63;
    }

    public boolean isRestClientHighThanOrEqual64()
    {
        return isRestClientHighThanOrEqual64;
    }

    public boolean isRestClientHighThanOrEqual70()
    {
        return isRestClientHighThanOrEqual70;
    }

    @Override
    public String getName()
    {
        return "clientInfo";
    }

}
