/*
 * Turns an etcd gRPC request object into span tags and a short type name. parseAndProcessRequest
 * picks a per-service dispatcher from the JetcdServiceType. That dispatcher tests the request with
 * instanceof against the message classes of its service and hands it, cast, to the matching
 * addTag4 method. Each addTag4 method reads the request's fields, decodes byte strings as UTF-8
 * text, writes numbers and flags as decimal text under snake_case tag keys, and returns the
 * class's simple name. Every method is static and no state is kept between calls.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.plugin.jetcd.JetcdServiceType;
import com.rendarel.apm.plugin.jetcd.JetcdUtils;

import io.etcd.jetcd.api.CampaignRequest;
import io.etcd.jetcd.api.CompactionRequest;
import io.etcd.jetcd.api.DeleteRangeRequest;
import io.etcd.jetcd.api.LeaderKey;
import io.etcd.jetcd.api.LeaderRequest;
import io.etcd.jetcd.api.LeaseGrantRequest;
import io.etcd.jetcd.api.LeaseRevokeRequest;
import io.etcd.jetcd.api.LeaseTimeToLiveRequest;
import io.etcd.jetcd.api.ProclaimRequest;
import io.etcd.jetcd.api.PutRequest;
import io.etcd.jetcd.api.RangeRequest;
import io.etcd.jetcd.api.ResignRequest;
import io.etcd.jetcd.api.TxnRequest;
import io.etcd.jetcd.api.lock.LockRequest;
import io.etcd.jetcd.api.lock.UnlockRequest;

/**
 * Request helper for jetcd interceptors
 */
class RequestProcessHelper {

    /**
     * Tags the span with the fields of a jetcd request and returns the simple request type name,
     * or null when the request is not one of the handled types for the given service, or is null.
     * A null span takes no tags. A null type throws NullPointerException from the switch.
     */
    public static String parseAndProcessRequest(Object request, SpanEvent spanEvent, JetcdServiceType type) {
        // Stays null when the switch reaches default, that is for a JetcdServiceType constant
        // other than the four handled here.
        String requestType = null;
        switch (type) {
            case KV:
                requestType = parseAndProcessKvRequest(request, spanEvent);
                break;
            case LEASE:
                requestType = parseAndProcessLeaseRequest(request, spanEvent);
                break;
            case LOCK:
                requestType = parseAndProcessLockRequest(request, spanEvent);
                break;
            case ELECTION:
                requestType = parseAndProcessElectionRequest(request, spanEvent);
                break;
            default:
                break;
        }
        return requestType;
    }

    /**
     * A null request, or an object of a class outside these five, fails every instanceof test and
     * yields null with no tags. A request routed under the wrong service type is therefore
     * reported as unhandled rather than tagged with the wrong fields.
     */
    public static String parseAndProcessKvRequest(Object request, SpanEvent spanEvent) {
        String requestType = null;
        if (request instanceof RangeRequest) {
            requestType = addTag4RangeRequest((RangeRequest) request, spanEvent);
        } else if (request instanceof PutRequest) {
            requestType = addTag4PutRequest((PutRequest) request, spanEvent);
        } else if (request instanceof DeleteRangeRequest) {
            requestType = addTag4DeleteRequest((DeleteRangeRequest) request, spanEvent);
        } else if (request instanceof TxnRequest) {
            requestType = addTag4TxnRequest((TxnRequest) request, spanEvent);
        } else if (request instanceof CompactionRequest) {
            requestType = addTag4CompactionRequest((CompactionRequest) request, spanEvent);
        }
        return requestType;
    }

    /**
     * Same scheme for lease calls: only grant, revoke and time-to-live requests are matched, and
     * any other object gives null.
     */
    public static String parseAndProcessLeaseRequest(Object request, SpanEvent spanEvent) {
        String requestType = null;
        if (request instanceof LeaseGrantRequest) {
            requestType = addTag4LeaseGrantRequest((LeaseGrantRequest) request, spanEvent);
        } else if (request instanceof LeaseRevokeRequest) {
            requestType = addTag4LeaseRevokeRequest((LeaseRevokeRequest) request, spanEvent);
        } else if (request instanceof LeaseTimeToLiveRequest) {
            requestType = addTag4LeaseTimeToLiveRequest((LeaseTimeToLiveRequest) request, spanEvent);
        }
        return requestType;
    }

    /**
     * Lock service: only lock and unlock requests are matched; anything else, null included, gives
     * null.
     */
    public static String parseAndProcessLockRequest(Object request, SpanEvent spanEvent) {
        String requestType = null;
        if (request instanceof LockRequest) {
            requestType = addTag4LockRequest((LockRequest) request, spanEvent);
        } else if (request instanceof UnlockRequest) {
            requestType = addTag4UnlockRequest((UnlockRequest) request, spanEvent);
        }
        return requestType;
    }

    /**
     * Election service: four request classes are matched; any other object gives null and leaves
     * the span untouched.
     */
    public static String parseAndProcessElectionRequest(Object request, SpanEvent spanEvent) {
        String requestType = null;
        if (request instanceof CampaignRequest) {
            requestType = addTag4CampaignRequest((CampaignRequest) request, spanEvent);
        } else if (request instanceof ProclaimRequest) {
            requestType = addTag4ProclaimRequest((ProclaimRequest) request, spanEvent);
        } else if (request instanceof LeaderRequest) {
            requestType = addTag4LeaderRequest((LeaderRequest) request, spanEvent);
        } else if (request instanceof ResignRequest) {
            requestType = addTag4ResignRequest((ResignRequest) request, spanEvent);
        }
        return requestType;
    }

    /**
     * Returns null for a null request, and adds tags only with a span: a call outside a trace is
     * counted by its type too. The same guard is in every addTag4 method of this class.
     */
    public static String addTag4RangeRequest(RangeRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // Key and range end are protobuf byte strings decoded as UTF-8. An unset range end
            // decodes to an empty string, so a single-key get of "foo" tags key="foo" and
            // range_end="".
            String key = request.getKey().toStringUtf8();
            String rangeEnd = request.getRangeEnd().toStringUtf8();
            // Unset proto3 scalars read as their defaults, so a request built only with limit 10
            // yields limit="10", revision="0" and serializable="false".
            long limit = request.getLimit();
            long revision = request.getRevision();
            boolean serializable = request.getSerializable();
            long minCreateRevision = request.getMinCreateRevision();
            long maxCreateRevision = request.getMaxCreateRevision();
            long minModRevision = request.getMinModRevision();
            long maxModRevision = request.getMaxModRevision();
            spanEvent.addTag("key", key);
            spanEvent.addTag("range_end", rangeEnd);
            spanEvent.addTag("limit", String.valueOf(limit));
            spanEvent.addTag("revision", String.valueOf(revision));
            spanEvent.addTag("serializable", String.valueOf(serializable));
            spanEvent.addTag("min_create_revision", String.valueOf(minCreateRevision));
            spanEvent.addTag("max_create_revision", String.valueOf(maxCreateRevision));
            spanEvent.addTag("min_mod_revision", String.valueOf(minModRevision));
            spanEvent.addTag("max_mod_revision", String.valueOf(maxModRevision));
        }
        return request == null ? null : "RangeRequest";

    }

    public static String addTag4PutRequest(PutRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            String key = request.getKey().toStringUtf8();
            String value = request.getValue().toStringUtf8();
            // In etcd's API a lease of 0 means the put carries no lease; it is still tagged, as
            // "0".
            long lease = request.getLease();
            boolean prevKv = request.getPrevKv();
            boolean ignoreValue = request.getIgnoreValue();
            boolean ignoreLease = request.getIgnoreLease();
            spanEvent.addTag("key", key);
            // Only the value goes through JetcdUtils.getEncryptedValIfSet; the key above is tagged
            // as plain text.
            spanEvent.addTag("value", JetcdUtils.getEncryptedValIfSet(value));
            spanEvent.addTag("lease", String.valueOf(lease));
            spanEvent.addTag("prev_kv", String.valueOf(prevKv));
            spanEvent.addTag("ignore_value", String.valueOf(ignoreValue));
            spanEvent.addTag("ignore_lease", String.valueOf(ignoreLease));
        }
        return request == null ? null : "PutRequest";
    }

    public static String addTag4DeleteRequest(DeleteRangeRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // Uses the same key and range_end tag keys as the range request, so a delete and a get
            // over the same range carry identical range tags.
            String key = request.getKey().toStringUtf8();
            String rangeEnd = request.getRangeEnd().toStringUtf8();
            boolean prevKv = request.getPrevKv();
            spanEvent.addTag("key", key);
            spanEvent.addTag("range_end", rangeEnd);
            spanEvent.addTag("prev_kv", String.valueOf(prevKv));
        }
        return request == null ? null : "DeleteRangeRequest";
    }

    public static String addTag4TxnRequest(TxnRequest request, SpanEvent spanEvent) {
        // Returns the name only and leaves the span untouched whether or not one is given; the
        // compare and operation lists of the transaction are not tagged.
        return request == null ? null : "TxnRequest";
    }

    public static String addTag4CompactionRequest(CompactionRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // Both fields are tagged as text; for example, a compaction at revision 42 with
            // physical set gives revision="42" and physical="true".
            long revision = request.getRevision();
            boolean physical = request.getPhysical();
            spanEvent.addTag("revision", String.valueOf(revision));
            spanEvent.addTag("physical", String.valueOf(physical));
        }
        return request == null ? null : "CompactionRequest";
    }

    public static String addTag4LeaseGrantRequest(LeaseGrantRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // TTL and ID are tagged as requested; an ID of 0, which in etcd lets the server choose
            // the lease ID, is tagged as "0".
            long ttl = request.getTTL();
            long id = request.getID();
            spanEvent.addTag("ttl", String.valueOf(ttl));
            spanEvent.addTag("id", String.valueOf(id));
        }
        return request == null ? null : "LeaseGrantRequest";
    }

    public static String addTag4LeaseRevokeRequest(LeaseRevokeRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // Only the lease ID identifies a revoke, so it is the single tag.
            long id = request.getID();
            spanEvent.addTag("id", String.valueOf(id));
        }
        return request == null ? null : "LeaseRevokeRequest";
    }

    public static String addTag4LeaseTimeToLiveRequest(LeaseTimeToLiveRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            long id = request.getID();
            // keys is the request flag asking for the lease's attached keys, tagged as "true" or
            // "false".
            boolean keys = request.getKeys();
            spanEvent.addTag("id", String.valueOf(id));
            spanEvent.addTag("keys", String.valueOf(keys));
        }
        return request == null ? null : "LeaseTimeToLiveRequest";
    }

    public static String addTag4LockRequest(LockRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // The lock is tagged under "name" here, while the unlock request tags "key", following
            // the field each message carries.
            String name = request.getName().toStringUtf8();
            long lease = request.getLease();
            spanEvent.addTag("name", name);
            spanEvent.addTag("lease", String.valueOf(lease));
        }
        return request == null ? null : "LockRequest";
    }

    public static String addTag4UnlockRequest(UnlockRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            String key = request.getKey().toStringUtf8();
            spanEvent.addTag("key", key);
        }
        return request == null ? null : "UnlockRequest";
    }

    public static String addTag4CampaignRequest(CampaignRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            String name = request.getName().toStringUtf8();
            long lease = request.getLease();
            // As with a put, the campaign value goes through JetcdUtils.getEncryptedValIfSet,
            // while name and lease are tagged as plain text.
            String value = request.getValue().toStringUtf8();
            spanEvent.addTag("name", name);
            spanEvent.addTag("lease", String.valueOf(lease));
            spanEvent.addTag("value", JetcdUtils.getEncryptedValIfSet(value));
        }
        return request == null ? null : "CampaignRequest";
    }

    public static String addTag4ProclaimRequest(ProclaimRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // getLeader() returns a default LeaderKey when the field is unset, so
            // JetcdUtils.getLeaderKeyAsTag always receives an object.
            LeaderKey leader = request.getLeader();
            String value = request.getValue().toStringUtf8();
            spanEvent.addTag("leader", JetcdUtils.getLeaderKeyAsTag(leader));
            spanEvent.addTag("value", JetcdUtils.getEncryptedValIfSet(value));
        }
        return request == null ? null : "ProclaimRequest";
    }

    public static String addTag4LeaderRequest(LeaderRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // A leader query carries only the election name, tagged under the same "name" key as a
            // campaign.
            String name = request.getName().toStringUtf8();
            spanEvent.addTag("name", name);
        }
        return request == null ? null : "LeaderRequest";
    }

    public static String addTag4ResignRequest(ResignRequest request, SpanEvent spanEvent) {
        if (request != null && spanEvent != null) {
            // Formatted with JetcdUtils.getLeaderKeyAsTag exactly as in the proclaim request, so
            // both calls tag "leader" the same way.
            LeaderKey leader = request.getLeader();
            spanEvent.addTag("leader", JetcdUtils.getLeaderKeyAsTag(leader));
        }
        return request == null ? null : "ResignRequest";
    }
}
