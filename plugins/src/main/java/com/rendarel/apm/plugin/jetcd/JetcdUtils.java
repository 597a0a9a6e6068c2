/*
 * Turns jetcd request and response objects into length-capped tag strings and reads the endpoint
 * list from a client builder. Each formatter reads JetcdConfig on every call. The tag length cap
 * decides where the output is cut, and the parse-value switch decides whether stored values appear
 * or are replaced by "?". Loading the class also records the jetcd jar version with
 * JetcdCollector.
 */
package com.rendarel.apm.plugin.jetcd;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.api.Event;
import io.etcd.jetcd.api.KeyValue;
import io.etcd.jetcd.api.LeaderKey;
import io.etcd.jetcd.options.WatchOption;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class JetcdUtils {

    static {
        try {
            JetcdCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(Client.class
                .getProtectionDomain()));
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Unknown Etcd version", e);
            JetcdCollector.setDriverVersion("unknown");
        }
    }

    /**
     * Builds "name=…;key=…;rev=…;lease=…" with name and key decoded as UTF-8, then caps it through
     * getTruncatedTag.
     */
    public static String getLeaderKeyAsTag(LeaderKey leaderKey) {

        final String name = leaderKey.getName().toStringUtf8();
        final String key = leaderKey.getKey().toStringUtf8();
        final long rev = leaderKey.getRev();
        final long lease = leaderKey.getLease();

        return getTruncatedTag("name=" + name + ";" + JetcdContext.KEY + "=" + key + ";"
            + JetcdContext.REV + "=" + rev + ";" + JetcdContext.LEASE + "=" + lease);
    }

    /**
     * only include key, range_end, start_revision
     * 
     * @return truncated String
     */
    public static String getWatchCreateRequestAsTag(ByteSequence keySeq, WatchOption option) {
        StringBuilder sb = new StringBuilder();
        final String key = keySeq.toString();

        sb.append(JetcdContext.KEY + "=" + key + ";");

        final Optional<ByteSequence> endKeyOption = option.getEndKey();
        final long revision = option.getRevision();

        // range_end is written only when the option has an end key, but start_revision is always
        // written. So with no end key and revision 0, the tag ends in "start_revision=0" and has
        // no range_end part.
        if (endKeyOption.isPresent()) {
            sb.append(JetcdContext.RANGE_END + "=" + endKeyOption.get().toString() + ";");
        }

        sb.append(JetcdContext.START_REVISION + "=" + revision);

        return getTruncatedTag(sb.toString());
    }

    public static String getWatchCancelRequestAsTag(long id) {
        return getTruncatedTag(JetcdContext.WATCH_ID + "=" + id);
    }

    /**
     * Returns val unchanged only when parseValue is on; otherwise it returns "?" so that stored
     * values stay out of tags.
     */
    public static String getEncryptedValIfSet(String val) {
        return JetcdConfig.isParseValue() ? val : "?";
    }

    /**
     * Cuts a string longer than the cap to its first tagMaxLength characters and appends "...".
     * With the default cap of 500, a 620-character tag comes back 503 characters long. Null
     * returns null, and a string at or under the cap is returned as is.
     */
    public static String getTruncatedTag(String oriStr) {

        if (oriStr == null) {
            return null;
        }

        final int tagMaxLength = JetcdConfig.getTagMaxLength();

        String res;

        if (oriStr.length() > tagMaxLength) {
            res = oriStr.substring(0, tagMaxLength) + "...";
        } else {
            res = oriStr;
        }
        return res;
    }

    /**
     * cuts the builder itself down to the tag max length
     * 
     * @return truncated String
     */
    public static String getTruncatedTag(StringBuilder oriSb) {

        if (oriSb == null) {
            return null;
        }

        final int tagMaxLength = JetcdConfig.getTagMaxLength();

        // Unlike the String overload, this adds no "...", so the result never exceeds the cap; the
        // caller's builder is shortened in place.
        if (oriSb.length() > tagMaxLength) {
            oriSb.setLength(tagMaxLength);
        }

        return oriSb.toString();
    }

    /**
     * Reads the builder's fields through AttributeAccess, expecting a collection of URIs at index
     * 0 and a target string at index 1. The URIs become a comma-separated host:port list; for
     * example, two endpoints give "h1:2379,h2:2379". When the collection is null, the target is
     * returned if it is set. Any other builder, or no endpoints and no target, yields "".
     */
    public static String getEtcdEndpoints(Object builder) {

        final StringBuilder sb = new StringBuilder();

        if (builder instanceof AttributeAccess) {
            final Object[] attributes = ((AttributeAccess) builder).getLopsFileds();
            @SuppressWarnings("unchecked")
            final Collection<URI> endpoints = (Collection<URI>) attributes[0];

            if (endpoints != null) {
                for (URI endpoint : endpoints) {
                    final String hostPort = endpoint.getHost() + ":"
                        + String.valueOf(endpoint.getPort());

                    if (sb.length() == 0) {
                        sb.append(hostPort);
                    } else {
                        sb.append("," + hostPort);
                    }
                }
            } else {
                // no endpoints, fall back to the target
                final String target = (String) attributes[1];
                if (target != null) {
                    return target;
                }
            }
        }

        return sb.toString();

    }

    /**
     * Formats one entry as "key=…,value=…,lease=…", with the value masked unless parseValue is on.
     * It then caps the result with the StringBuilder overload, which adds no "...".
     */
    public static String getKvAsTag(KeyValue keyValue) {

        final boolean parseValue = JetcdConfig.isParseValue();

        final StringBuilder sb = new StringBuilder();

        final String key = keyValue.getKey().toStringUtf8();
        final String value = parseValue ? keyValue.getValue().toStringUtf8() : "?";
        final long lease = keyValue.getLease();
        String toAppend = JetcdContext.KEY + "=" + key + "," + JetcdContext.VALUE + "=" + value
            + "," + JetcdContext.LEASE + "=" + lease;

        sb.append(toAppend);

        return getTruncatedTag(sb);
    }

    /**
     * truncate String to fit the tag max length
     * @return truncated String
     */
    public static String getKvsAsTag(List<KeyValue> kvList) {

        final int tagMaxLength = JetcdConfig.getTagMaxLength();
        final boolean parseValue = JetcdConfig.isParseValue();

        final StringBuilder sb = new StringBuilder();

        for (KeyValue keyValue : kvList) {

            final String key = keyValue.getKey().toStringUtf8();
            final String value = parseValue ? keyValue.getValue().toStringUtf8() : "?";
            final long lease = keyValue.getLease();
            String toAppend = JetcdContext.KEY + "=" + key + "," + JetcdContext.VALUE + "=" + value
                + "," + JetcdContext.LEASE + "=" + lease;

            if (sb.length() == 0) {
                sb.append(toAppend);
            } else {
                sb.append(";" + toAppend);
            }

            // The cap is checked after each entry is appended, so the entry that crosses it is cut
            // partway and "..." is added. The result can therefore be up to three characters over
            // the cap, and later entries are dropped. Entries are joined by ';', and an empty list
            // gives "".
            if (sb.length() > tagMaxLength) {
                sb.setLength(tagMaxLength);
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * truncate String to fit the tag max length
     * 
     * @return truncated String
     */
    public static String getEventsAsTag(List<Event> eventList) {

        final int tagMaxLength = JetcdConfig.getTagMaxLength();
        final boolean parseValue = JetcdConfig.isParseValue();

        final StringBuilder sb = new StringBuilder();

        sb.append("Events:[");
        // Each event becomes "{type:…;prev_kv:key=…,value=…;kv:key=…,value=…}", with events placed
        // back to back. prev_kv is written for every event, from whatever getPrevKv returns.
        for (Event event : eventList) {
            final String type = event.getType().name();
            final KeyValue prevKv = event.getPrevKv();
            final KeyValue kv = event.getKv();

            sb.append("{");
            sb.append(JetcdContext.TYPE + ":" + type + ";");
            sb.append(JetcdContext.PREV_KV + ":" + JetcdContext.KEY + "="
                + prevKv.getKey().toStringUtf8() + "," + JetcdContext.VALUE + "="
                + (parseValue ? prevKv.getValue().toStringUtf8() : "?") + ";");
            sb.append(JetcdContext.KV + ":" + JetcdContext.KEY + "=" + kv.getKey().toStringUtf8()
                + "," + JetcdContext.VALUE + "=" + (parseValue ? kv.getValue().toStringUtf8() : "?"));
            sb.append("}");

            // The cut lands inside the event that crosses the cap. The closing "]" is still
            // appended afterwards, so a cut result ends in "...]", and an empty list gives
            // "Events:[]".
            if (sb.length() > tagMaxLength) {
                sb.setLength(tagMaxLength);
                sb.append("...");
                break;
            }
        }
        sb.append("]");

        return sb.toString();
    }

}
