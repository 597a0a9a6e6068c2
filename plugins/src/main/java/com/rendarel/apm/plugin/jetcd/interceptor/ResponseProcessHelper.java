/*
 * Tags the span from an etcd gRPC response object. parseAndProcessRequest drops a null object,
 * span or service type, then sends the object to a per-service dispatcher. That dispatcher matches
 * its class with instanceof and calls the addTag4 method for it. The addTag4 methods do not check
 * their arguments for null and rely on the dispatchers' guards. Several matched response types add
 * no tags; nothing is returned and no state is kept.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.JetcdUtils;

import io.etcd.jetcd.api.CampaignResponse;
import io.etcd.jetcd.api.CompactionResponse;
import io.etcd.jetcd.api.DeleteRangeResponse;
import io.etcd.jetcd.api.KeyValue;
import io.etcd.jetcd.api.LeaderKey;
import io.etcd.jetcd.api.LeaderResponse;
import io.etcd.jetcd.api.LeaseGrantResponse;
import io.etcd.jetcd.api.LeaseRevokeResponse;
import io.etcd.jetcd.api.LeaseTimeToLiveResponse;
import io.etcd.jetcd.api.ProclaimResponse;
import io.etcd.jetcd.api.PutResponse;
import io.etcd.jetcd.api.RangeResponse;
import io.etcd.jetcd.api.ResignResponse;
import io.etcd.jetcd.api.TxnResponse;
import io.etcd.jetcd.api.lock.LockResponse;
import io.etcd.jetcd.api.lock.UnlockResponse;

import java.util.List;

/**
 * Response helper for jetcd interceptors
 */
class ResponseProcessHelper {

    /**
     * Although the parameter is named request, the object goes to the response dispatchers, so
     * only response message classes produce tags. A null type returns early here rather than
     * throwing from the switch.
     */
    public static void parseAndProcessRequest(Object request, SpanEvent spanEvent, JetcdServiceType type) {
        if (request == null || spanEvent == null || type == null) {
            return;
        }
        switch (type) {
            case KV:
                parseKVResponseAndAddTag(request, spanEvent);
                break;
            case LEASE:
                parseLeaseResponseAndAddTag(request, spanEvent);
                break;
            case LOCK:
                parseLockResponseAndAddTag(request, spanEvent);
                break;
            case ELECTION:
                parseElectionResponseAndAddTag(request, spanEvent);
                break;
            default:
                break;
        }
    }

    /**
     * The null guard is repeated because this public method can be called without going through
     * parseAndProcessRequest; an object of any other class adds nothing.
     */
    public static void parseKVResponseAndAddTag(Object response, SpanEvent spanEvent) {
        if (response == null || spanEvent == null) {
            return;
        }
        if (response instanceof RangeResponse) {
            addTag4RangeResponse((RangeResponse) response, spanEvent);
        } else if (response instanceof PutResponse) {
            addTag4PutResponse((PutResponse) response, spanEvent);
        } else if (response instanceof DeleteRangeResponse) {
            addTag4DeleteRangeResponse((DeleteRangeResponse) response, spanEvent);
        } else if (response instanceof TxnResponse) {
            addTag4TxnResponse((TxnResponse) response, spanEvent);
        } else if (response instanceof CompactionResponse) {
            addTag4CompactionResponse((CompactionResponse) response, spanEvent);
        }
    }

    public static void addTag4RangeResponse(RangeResponse response, SpanEvent spanEvent) {
        // kvs holds the returned pairs formatted by JetcdUtils.getKvsAsTag. more and count show
        // whether a limit cut the range short: 25 matching keys read with limit 10 give 10 pairs,
        // more="true" and count="25".
        List<KeyValue> kvsList = response.getKvsList();
        boolean more = response.getMore();
        long count = response.getCount();
        spanEvent.addTag("kvs", JetcdUtils.getKvsAsTag(kvsList));
        spanEvent.addTag("more", String.valueOf(more));
        spanEvent.addTag("count", String.valueOf(count));
    }

    public static void addTag4PutResponse(PutResponse response, SpanEvent spanEvent) {
        // getPrevKv returns a default KeyValue when the put did not ask for the previous pair, and
        // that default is still formatted and tagged.
        KeyValue prevKv = response.getPrevKv();
        spanEvent.addTag("prev_kv", JetcdUtils.getKvAsTag(prevKv));
    }

    public static void addTag4DeleteRangeResponse(DeleteRangeResponse response, SpanEvent spanEvent) {
        long deleted = response.getDeleted();
        List<KeyValue> prevKvsList = response.getPrevKvsList();
        // The list of removed pairs reuses the "prev_kv" key of the put response. It is empty
        // unless the request set prev_kv, while deleted still gives the number removed.
        spanEvent.addTag("deleted", String.valueOf(deleted));
        spanEvent.addTag("prev_kv", JetcdUtils.getKvsAsTag(prevKvsList));
    }

    /**
     * Matched by the KV dispatcher but adds no tags, so nothing from a transaction's results
     * reaches the span.
     */
    public static void addTag4TxnResponse(TxnResponse response, SpanEvent spanEvent) {

    }

    public static void addTag4CompactionResponse(CompactionResponse response, SpanEvent spanEvent) {

    }

    public static void parseLeaseResponseAndAddTag(Object response, SpanEvent spanEvent) {
        if (response == null || spanEvent == null) {
            return;
        }
        if (response instanceof LeaseGrantResponse) {
            addTag4LeaseGrantResponse((LeaseGrantResponse) response, spanEvent);
        } else if (response instanceof LeaseRevokeResponse) {
            addTag4LeaseRevokeResponse((LeaseRevokeResponse) response, spanEvent);
        } else if (response instanceof LeaseTimeToLiveResponse) {
            addTag4LeaseTimeToLiveResponse((LeaseTimeToLiveResponse) response, spanEvent);
        }
    }

    public static void addTag4LeaseGrantResponse(LeaseGrantResponse response, SpanEvent spanEvent) {
        long ttl = response.getTTL();
        long id = response.getID();
        // The error text is shortened by JetcdUtils.getTruncatedTag. It is tagged only when not
        // blank per StringUtils.isBlank, so a grant with an empty error field adds no "error" tag.
        String error = JetcdUtils.getTruncatedTag(response.getError());
        // The "responded" prefix, followed by a space, makes these keys differ from the "ttl" and
        // "id" keys the request helper writes for a grant.
        spanEvent.addTag("responded ttl", String.valueOf(ttl));
        spanEvent.addTag("responded id", String.valueOf(id));
        if (!StringUtils.isBlank(error)) {
            spanEvent.addTag("error", error);
        }
    }

    public static void addTag4LeaseRevokeResponse(LeaseRevokeResponse response, SpanEvent spanEvent) {

    }

    public static void addTag4LeaseTimeToLiveResponse(LeaseTimeToLiveResponse response, SpanEvent spanEvent) {
        // Reuses the "responded ttl" and "responded id" keys of the grant response, so both lease
        // calls tag their results the same way.
        long ttl = response.getTTL();
        long id = response.getID();
        spanEvent.addTag("responded ttl", String.valueOf(ttl));
        spanEvent.addTag("responded id", String.valueOf(id));
    }

    public static void parseLockResponseAndAddTag(Object response, SpanEvent spanEvent) {
        if (response == null || spanEvent == null) {
            return;
        }
        if (response instanceof LockResponse) {
            addTag4LockResponse((LockResponse) response, spanEvent);
        } else if (response instanceof UnlockResponse) {
            addTag4UnlockResponse((UnlockResponse) response, spanEvent);
        }

    }

    public static void addTag4LockResponse(LockResponse response, SpanEvent spanEvent) {
        // The lock key returned by the server is the key that a later unlock passes back; it is
        // decoded as UTF-8 and tagged under "key".
        String key = response.getKey().toStringUtf8();
        spanEvent.addTag("key", key);
    }

    public static void addTag4UnlockResponse(UnlockResponse response, SpanEvent spanEvent) {

    }

    public static void parseElectionResponseAndAddTag(Object response, SpanEvent spanEvent) {
        if (response == null || spanEvent == null) {
            return;
        }
        if (response instanceof CampaignResponse) {
            addTag4CampaignResponse((CampaignResponse) response, spanEvent);
        } else if (response instanceof ProclaimResponse) {
            addTag4ProclaimResponse((ProclaimResponse) response, spanEvent);
        } else if (response instanceof LeaderResponse) {
            addTag4LeaderResponse((LeaderResponse) response, spanEvent);
        } else if (response instanceof ResignResponse) {
            addTag4ResignResponse((ResignResponse) response, spanEvent);
        }
    }

    public static void addTag4CampaignResponse(CampaignResponse response, SpanEvent spanEvent) {
        // The elected leader's key is formatted by the same JetcdUtils.getLeaderKeyAsTag used for
        // the request-side "leader" tags.
        LeaderKey leader = response.getLeader();
        spanEvent.addTag("leader", JetcdUtils.getLeaderKeyAsTag(leader));
    }

    public static void addTag4ProclaimResponse(ProclaimResponse response, SpanEvent spanEvent) {

    }

    public static void addTag4LeaderResponse(LeaderResponse response, SpanEvent spanEvent) {
        // An unset kv reads as a default KeyValue and is still formatted and tagged.
        KeyValue kv = response.getKv();
        spanEvent.addTag("kv", JetcdUtils.getKvAsTag(kv));
    }

    public static void addTag4ResignResponse(ResignResponse response, SpanEvent spanEvent) {

    }
}
