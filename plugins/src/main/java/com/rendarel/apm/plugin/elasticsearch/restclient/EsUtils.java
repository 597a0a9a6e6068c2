/*
 * Rewrites Elasticsearch request endpoints for reporting, using the index, type and id of the
 * current request kept in thread locals. saveUrlInfoLocalsToObj and saveUrlInfoLocalsFromObj copy
 * those three values between the thread locals and an instrumented object's attribute map, and
 * clearUrlInfoLocals resets them. convertEndpoint turns the id into "{id}". The index is rewritten
 * through Ant-style patterns only if setIndexRegexTargetMap has installed some. Helpers also
 * format hosts and sort comma-separated node lists.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpHost;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class EsUtils {

    public static final String INDEX_FORMAT = "{index}";

    public static final String TYPE_FORMAT = "{type}";

    public static final String ID_FORMAT = "{id}";

    public static final String ES_INDEX = "esIndex";

    public static final String ES_TYPE = "esType";

    public static final String ES_ID = "esId";

    // These values persist on a thread until clearUrlInfoLocals runs, because the save methods
    // only overwrite non-null values.
    public static final ThreadLocal<String> INDEX_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> TYPE_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> ID_LOCAL = new ThreadLocal<String>();

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private static Map<String, String> indexRegexTargetMap = new HashMap<String, String>();

    // This replaces the whole mapping. Entries whose regex is null are skipped, and a null target
    // makes the pattern itself the target. Index pieces that match such an entry are then reported
    // as the pattern text.
    public static void setIndexRegexTargetMap(List<RegexConversionPattern> pl) {
        indexRegexTargetMap = new HashMap<String, String>();
        for (RegexConversionPattern rcp : pl) {
            String regex = rcp.getRegex();
            if (regex == null) {
                continue;
            }
            String target = rcp.getTarget();
            if (target == null) {
                target = regex;
            }
            indexRegexTargetMap.put(regex, target);
        }
    }

    public static class RegexConversionPattern {
        String regex;

        String target;

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    // When the host has a resolved address, the result is that address's toString, with no port.
    // Otherwise it is "hostname:port".
    public static String getHostAddress(HttpHost host) {
        InetAddress inetAddr = host.getAddress();
        if (inetAddr != null) {
            return inetAddr.toString();
        } else {
            return host.getHostName() + ":" + host.getPort();
        }
    }

    public static void clearUrlInfoLocals() {
        INDEX_LOCAL.remove();
        TYPE_LOCAL.remove();
        ID_LOCAL.remove();
    }

    public static void saveUrlInfoLocalsFromObj(Object obj) {
        if (obj instanceof TransformAccess) {
            String index = (String) TransformAccessUtils.getFromLopsAttributeMap(obj, ES_INDEX);
            String type = (String) TransformAccessUtils.getFromLopsAttributeMap(obj, ES_TYPE);
            String id = (String) TransformAccessUtils.getFromLopsAttributeMap(obj, ES_ID);
            if (index != null) {
                INDEX_LOCAL.set(index);
            }
            if (type != null) {
                TYPE_LOCAL.set(type);
            }
            if (id != null) {
                ID_LOCAL.set(id);
            }
        }
    }

    public static void saveUrlInfoLocalsToObj(Object obj) {
        if (obj instanceof TransformAccess) {
            String index = INDEX_LOCAL.get();
            String type = TYPE_LOCAL.get();
            String id = ID_LOCAL.get();
            if (index != null) {
                TransformAccessUtils.saveToLopsAttributeMap(obj, ES_INDEX, index);
            }
            if (type != null) {
                TransformAccessUtils.saveToLopsAttributeMap(obj, ES_TYPE, type);
            }
            if (id != null) {
                TransformAccessUtils.saveToLopsAttributeMap(obj, ES_ID, id);
            }
        }
    }

    // A '?' at position 0 is left in place because of the i > 0 test. For example, "/_search?q=x"
    // becomes "/_search".
    public static String trimSuffix(String uri) {
        int i = uri.indexOf('?');
        return i > 0 ? uri.substring(0, i) : uri;
    }

    // Trace for "/logs/_doc/42?x=1" with index logs, type _doc, id 42 and no patterns. The query
    // is cut first. Longest values are replaced first, giving "/{index}/{type}/{id}". Index and
    // type are then restored, so the result is "/logs/_doc/{id}".
    public static String convertEndpoint(String endpoint) {
        endpoint = trimSuffix(endpoint);
        if (endpoint.equals("/")) {
            return endpoint;
        }
        String index = INDEX_LOCAL.get();
        String type = TYPE_LOCAL.get();
        String id = ID_LOCAL.get();
        List<ReformatCall> list = new ArrayList<ReformatCall>();

        if (index != null && !index.isEmpty()) {
            if (indexRegexTargetMap.size() == 0) {
                list.add(new ReformatCall(index, INDEX_FORMAT, true));
            } else {
                list.add(new ReformatCall(index, indexRegexTargetMap, false));
            }
        }

        if (type != null && !type.isEmpty()) {
            list.add(new ReformatCall(type, TYPE_FORMAT, true));
        }

        if (id != null && !id.isEmpty()) {
            list.add(new ReformatCall(id, ID_FORMAT, false));
        }

        // replace
        Collections.sort(list);
        // Replacing longer values first, as placeholders, keeps a shorter value from matching
        // inside a longer one, for example type "doc" inside index "docs".
        for (ReformatCall rc : list) {
            endpoint = rc.convert(endpoint);
        }

        // replace back
        Collections.sort(list);
        // Sorting again by the new lengths restores longer placeholders first. Only calls flagged
        // convertBack are reverted, so the id and any index rewritten by patterns stay changed.
        for (ReformatCall rc : list) {
            endpoint = rc.convertBackIfNeeded(endpoint);
        }
        return endpoint;
    }

    // One substitution of a request value in the endpoint, applied piece by piece over its
    // comma-separated parts.
    private static class ReformatCall implements Comparable<ReformatCall> {

        Map<String, String> regexTargetMap = new HashMap<String, String>();

        String replacement;

        /**
         * This is the sort key. It starts as the original length and is switched to the
         * replacement length by convert.
         */
        int len;

        boolean convertBack;

        String strToBeReplaced;

        String pieceReplacement;

        ReformatCall(String strToBeReplaced, String pieceReplacement,
                     boolean convertBack) {
            this(strToBeReplaced, convertBack);
            this.pieceReplacement = pieceReplacement;
        }

        ReformatCall(String strToBeReplaced, Map<String, String> regexTargetMap,
                     boolean convertBack) {
            this(strToBeReplaced, convertBack);
            this.regexTargetMap = regexTargetMap;
        }

        private ReformatCall(String strToBeReplaced,
                             boolean convertBack) {
            this.strToBeReplaced = strToBeReplaced;
            this.convertBack = convertBack;
            this.len = strToBeReplaced.length();
        }

        /**
         * Each comma piece becomes the fixed placeholder if one is set. Otherwise it becomes the
         * target of the first matching pattern in the map's iteration order, or stays as it is.
         * Index "a,b" thus becomes "{index},{index}".
         */
        String convert(String s) {
            String[] pieces = strToBeReplaced.split(",");
            StringBuilder replacementBuilder = new StringBuilder();
            for (String piece : pieces) {
                String append = "";
                if (pieceReplacement != null) {
                    append = pieceReplacement;
                } else if (regexTargetMap != null) {
                    for (Map.Entry<String, String> entry : regexTargetMap.entrySet()) {
                        if (MATCHER.match(entry.getKey(), piece)) {
                            append = entry.getValue();
                            break;
                        }
                    }
                    if (append.length() == 0) {
                        append = piece;
                    }
                }
                if (replacementBuilder.length() == 0) {
                    replacementBuilder.append(append);
                } else {
                    replacementBuilder.append(",").append(append);
                }
            }

            this.replacement = replacementBuilder.toString();
            this.len = replacement.length();
            return s.replace(strToBeReplaced, replacement);
        }

        /**
         * Lengths are reset to the original so the call sorts as it did before convert.
         */
        String convertBackIfNeeded(String s) {
            if (convertBack) {
                this.len = strToBeReplaced.length();
                return s.replace(replacement, strToBeReplaced);
            }
            return s;
        }

        @Override
        public int compareTo(ReformatCall o) {
            // The comparison is reversed so that sorting puts the longest length first.
            return Integer.valueOf(o.len).compareTo(this.len);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

    }

    // Splitting on commas and collecting into a TreeSet sorts entries lexicographically and drops
    // repeats. For example, "b:1,a:1,b:1" gives "a:1,b:1", and "" gives "".
    public static String getOrderedEsNodes(String esNodes) {
        String[] nodes = esNodes.split(",");
        TreeSet<String> set = new TreeSet<String>();
        for (String s : nodes) {
            set.add(s);
        }
        StringBuilder builder = new StringBuilder();
        for (String s : set) {
            if (builder.length() == 0) {
                builder.append(s);
            } else {
                builder.append(",").append(s);
            }
        }
        return builder.toString();
    }
}
