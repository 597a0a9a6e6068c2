package apmtest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.election.LeaderKey;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * jetcd 0.5.11 against the etcd server of .ci/run (127.0.0.1:2379): KV, lease, lock and election
 * calls, traced or not, give Jetcd unaryRpc rows by endpoints and request, and Jetcd spans in the
 * caller's trace. It runs on netty 4.1.85, in a JVM of its own (pom.xml).
 */
public class JetcdTest {

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }

    @Test
    public void callsReachTheServer() throws Exception {
        try (ClientJobs jobs = new ClientJobs(); Client client = Client.builder().endpoints("http://127.0.0.1:2379").build()) {
            String traceId = ClientJobs.traced(() -> {
                client.getKVClient().put(bytes("apmtest/key"), bytes("value")).get();
                client.getKVClient().get(bytes("apmtest/key")).get();
                long lease = client.getLeaseClient().grant(30).get().getID();
                ByteSequence lock = client.getLockClient().lock(bytes("apmtest/lock"), lease).get().getKey();
                client.getLockClient().unlock(lock).get();
                LeaderKey leader = client.getElectionClient().campaign(bytes("apmtest/election"), lease, bytes("me")).get().getLeader();
                client.getElectionClient().leader(bytes("apmtest/election")).get();
                client.getElectionClient().resign(leader).get();
                client.getLeaseClient().revoke(lease).get();
                return null;
            });
            // a call outside any trace is counted too
            client.getKVClient().delete(bytes("apmtest/key")).get();
            for (String request : new String[] {"PutRequest", "RangeRequest", "LeaseGrantRequest", "LockRequest",
                    "UnlockRequest", "CampaignRequest", "LeaderRequest", "ResignRequest", "LeaseRevokeRequest", "DeleteRangeRequest"}) {
                JsonObject row = jobs.row("Jetcd", "unaryRpc", "request", request);
                assertEquals(row.toString(), "127.0.0.1:2379", row.get("endpoints").getAsString());
                assertEquals(row.toString(), 0, row.get("errorCount").getAsInt());
            }
            jobs.event(traceId, "Jetcd");
        }
    }
}
