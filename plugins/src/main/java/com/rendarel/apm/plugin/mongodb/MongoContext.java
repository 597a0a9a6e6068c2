/*
 * Reads the Mongo operation object that the current thread left in OPERATION_LOCAL and turns it
 * into strings for statistics: a namespace and an argument summary. Both methods read positional
 * fields through getLopsFileds. Slot 0 is a MongoNamespace, slot 1 a namespace String, slot 2 a
 * filter document, slot 3 a pipeline list and slot 4 a command document. Formatting goes through
 * MongoParser and is capped by MongoDbCollector's maximum command length. The unmasked variant is
 * built only while MongoStatsConfig.isParseOriginalCommand is on. When the thread holds no usable
 * operation, "?" stands in for each value.
 */
package com.rendarel.apm.plugin.mongodb;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.MongoNamespace;

import java.util.List;

import org.bson.BsonDocument;

public class MongoContext {

    public static final String MONGO_DB = "MongoDB";
    public static final String CLUSTER_ID = "clusterId";
    public static final String CLUSTER_SETTING = "setting";
    public static final String MONGO_HOST = "host";
    public static final String MONGO_HOSTS = "hosts";
    public static final String POOL_AVAILABLE_COUNT = "availableCount";
    public static final String POOL_IN_USE_COUNT = "inUseCount";
    public static final String POOL_MAX_SIZE = "maxSize";
    public static final String POOL_MIN_SIZE = "minSize";
    public static final String POOL_MAX_WAIT_QUEUE_SIZE = "maxWaitQueueSize";
    public static final String POOL_MAX_WAIT_TIME = "maxWaitTimeMs";
    public static final String POOL_MAX_CONNECTION_LIFE = "maxConnectionLifeTimeMs";
    public static final String POOL_MAX_CONNECTION_IDLE = "maxConnectionIdleTimeMs";
    public static final String RESULT = "Result";
    public static final String CURSOR = "cursor";
    public static final String FIRST_BATCH = "firstBatch";
    public static final String NEXT_BATCH = "nextBatch";
    public static final String N = "n";
    public static final String N_MODIFIED = "nModified";
    public static final String LAST_ERROR_OBJECT = "lastErrorObject";
    public static final String UPSERTED = "upserted";
    public static final String COUNTS = "counts";
    public static final String OUTPUT = "output";
    public static final String QUERY_COUNT = "query count";
    public static final String UPDATE_COUNT = "update count";
    public static final String NAMESPACE = "namespace";
    public static final String FILTER = "filter";
    public static final String COMMAND = "command";
    public static final String ORIGINAL_COMMAND = "original command";
    public static final String PIPELINE = "pipeline";

    //存储当前线程的mongo操作，供上层获取信息
    public static final ThreadLocal<Object> OPERATION_LOCAL = new ThreadLocal<Object>();

    public static String getNamespace() {
        // Only operations implementing AttributeAccess are read; any other object, or none, leaves
        // the result as "?".
        Object operation = OPERATION_LOCAL.get();
        String namespace = "?";
        if (operation instanceof AttributeAccess) {
            Object[] fields = ((AttributeAccess) operation).getLopsFileds();
            // Slot 0 takes priority over slot 1. If neither holds the expected type, the namespace
            // stays "?".
            if (fields[0] != null && (fields[0] instanceof MongoNamespace)) {
                namespace = fields[0].toString();
            } else if (fields[1] != null && (fields[1] instanceof String)) {
                namespace = fields[1].toString();
            }
        }
        return namespace;
    }

    public static String[] buildStatsArgs() {
        Object operation = OPERATION_LOCAL.get();
        String namespace = "?";
        String operationArgs = "?";
        // Stays null unless the original-command flag is on and one of slots 2 to 4 matched.
        String originalOperationArgs = null;
        if (operation instanceof AttributeAccess) {
            // Slots up to index 4 are read without a length check, so the operation must expose at
            // least five slots.
            Object[] fields = ((AttributeAccess) operation).getLopsFileds();
            if (fields[0] != null && (fields[0] instanceof MongoNamespace)) {
                namespace = fields[0].toString();
            } else if (fields[1] != null && (fields[1] instanceof String)) {
                namespace = fields[1].toString();
            }
            // Only the first match among filter, pipeline and command is used. Example: filter
            // {"age": 30} gives "filter: {\"age\": ?}", because scalars are masked when the last
            // argument is false.
            if (fields[2] != null && (fields[2] instanceof BsonDocument)) {
                operationArgs = "filter: " + MongoParser.bsonValueToString((BsonDocument) fields[2], MongoDbCollector.getMaximumCommandLength(), false);
                // The same document is formatted again with scalars kept, giving the unmasked
                // form.
                if (MongoStatsConfig.isParseOriginalCommand) {
                    originalOperationArgs = "filter: " + MongoParser.bsonValueToString((BsonDocument) fields[2], MongoDbCollector.getMaximumCommandLength(), true);
                }
            } else if (fields[3] != null && (fields[3] instanceof List)) {
                // Each pipeline stage is formatted as an element of one array, all sharing a
                // single length budget.
                operationArgs = "pipeline: " + MongoParser.parseBsonDocumentList((List<BsonDocument>) fields[3], MongoDbCollector.getMaximumCommandLength(), false);
                if (MongoStatsConfig.isParseOriginalCommand) {
                    originalOperationArgs = "pipeline: " + MongoParser.parseBsonDocumentList((List<BsonDocument>) fields[3], MongoDbCollector.getMaximumCommandLength(), true);
                }
            } else if (fields[4] != null && (fields[4] instanceof BsonDocument)) {
                operationArgs = "command: " + MongoParser.bsonValueToString((BsonDocument) fields[4], MongoDbCollector.getMaximumCommandLength(), false);
                if (MongoStatsConfig.isParseOriginalCommand) {
                    originalOperationArgs = "command: " + MongoParser.bsonValueToString((BsonDocument) fields[4], MongoDbCollector.getMaximumCommandLength(), true);
                }
            }
        }
        // The array order is fixed: namespace, masked arguments, then original arguments or null.
        return new String[] {namespace, operationArgs, originalOperationArgs};
    }
}
