/*
 * Traces one MongoDB command execution. onStart opens a span and tags it with the namespace and
 * the parsed command, then starts both the collector's command timing and the per-server timing in
 * ServerRunCommandInterceptor. onError records the failure in both. onFinally counts the documents
 * read and written from the reply, then closes the collector, server and trace scopes. Each hook
 * runs only while the collector is enabled and logs its own Exceptions instead of passing them to
 * the driver call. Fields are read through AttributeAccess arrays at fixed slot positions.
 */
package com.rendarel.apm.plugin.mongodb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.mongodb.MongoContext;
import com.rendarel.apm.plugin.mongodb.MongoParser;
import com.rendarel.apm.plugin.mongodb.MongoStatsConfig;
import com.rendarel.apm.plugin.mongodb.MongoUtils;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.MongoNamespace;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerType;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonValue;

public class CommandProtocolExecutionInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                commandProtocolOnStart(obj, args, className, methodName);
            }
        } catch (Exception commandProtocolExecutionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", commandProtocolExecutionException);
        }
        return new Object[0];
    }

    /**
     * Acts only when args[0] exposes AttributeAccess. Slot 0 is read as the namespace and slot 1
     * as the command document. For any other args[0], nothing is started, and the matching
     * onFinally also skips its closing calls.
     */
    public static void commandProtocolOnStart(Object obj, Object[] args, String className, String methodName) throws Exception {

        if (args[0] instanceof AttributeAccess) {
            AttributeAccess access = (AttributeAccess) args[0];
            Object[] attributes = access.getLopsFileds();
            MongoNamespace namespace = (MongoNamespace) attributes[0];
            BsonDocument command = (BsonDocument) attributes[1];

            // A namespace already set in MongoContext takes precedence. Only the placeholder "?"
            // falls back to the protocol's database name; for example, context "?" with namespace
            // "shop.orders" gives "shop".
            String namespaceStr = MongoContext.getNamespace();
            if (namespaceStr.equals("?") && namespace != null) {
                namespaceStr = namespace.getDatabaseName();
            }

            // The false variant is the one used for the tag and the collector key. The true
            // variant produces the "original command" tag and is parsed only when
            // MongoStatsConfig.isParseOriginalCommand is set. A null command becomes "?" in both
            // cases.
            String commandStr = (command == null) ? "?" : MongoParser.parseCommand(command, MongoDbCollector.getMaximumCommandLength(), false);
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "MongoDb");

            // Slot 0 of obj's fields holds the connection, and its description supplies the server
            // address and type for the per-server stats.
            AttributeAccess connectionObject = (AttributeAccess) obj;
            Object connection = connectionObject.getLopsFileds()[0];
            ConnectionDescription description = MongoUtils.getConnectionDescription(connection);
            String serverAddr = description.getServerAddress().toString();
            ServerType serverType = description.getServerType();
            // TraceCollector.onStart may return null, as the check below allows. In that case only
            // the tagging is skipped, and the collector and server timing still start.
            MongoDbCollector.onStart(namespaceStr, commandStr, serverAddr);
            ServerRunCommandInterceptor.onStart(serverAddr, serverType);

            if (spanEvent != null) {
                spanEvent.addTag("namespace", namespaceStr);
                spanEvent.addTag("command", commandStr);
                if (MongoStatsConfig.isParseOriginalCommand) {
                    String originalCommand = (command == null) ? "?" : MongoParser.parseCommand(command, MongoDbCollector.getMaximumCommandLength(), true);
                    spanEvent.addTag("original command", originalCommand);
                }
            }
        }
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable ex, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                commandProtocolOnError(obj, args, ex, className, methodName);
            }
        } catch (Exception commandProtocolExecutionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", commandProtocolExecutionException);
        }
    }

    /**
     * The collector and server error hooks run whatever args[0] is. Only the trace error is
     * limited to the AttributeAccess case that opened a span.
     */
    public static void commandProtocolOnError(Object obj, Object[] args, Throwable ex, String className, String methodName) {
        MongoDbCollector.onException(ex);
        MongoDbCollector.onError(TraceCollector.getTraceId());
        ServerRunCommandInterceptor.onError();
        if (args[0] instanceof AttributeAccess) {
            TraceCollector.onError(ex);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object ret, String className, String methodName) {
        try {
            if (MongoDbCollector.INSTANCE.isEnable()) {
                commandProtocolOnFinally(obj, args, ret, className, methodName);
            }
        } catch (Exception commandProtocolExecutionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", commandProtocolExecutionException);
        }
    }

    /**
     * Reply counts are skipped for count commands, because a count reply carries "n" and
     * updateCountForWriteResult would read it as written documents; for example, a count returning
     * n=42 would otherwise add 42 updates. A null command is still counted.
     */
    public static void commandProtocolOnFinally(Object obj, Object[] args, Object ret, String className, String methodName) {
        if (args[0] instanceof AttributeAccess) {
            BsonDocument command = (BsonDocument) ((AttributeAccess) args[0]).getLopsFileds()[1];
            if (ret instanceof BsonDocument && (command == null || !command.containsKey("count"))) {
                BsonDocument doc = (BsonDocument) ret;
                incrementCount(doc);
            }
            // These closing calls run only in the AttributeAccess case, which matches the scopes
            // onStart opened.
            MongoDbCollector.onFinally();
            ServerRunCommandInterceptor.onFinally();
            TraceCollector.onFinally();
        }
    }

    /**
     * The findAndModify count goes into both totals. For example, a reply with a firstBatch of 3,
     * nModified 2 and lastErrorObject.n 1 gives a query count of 4 and an update count of 3. Zero
     * totals are not tagged but are still passed to the collector.
     */
    private static void incrementCount(BsonDocument doc) {
        long queryCount = 0;
        long updateCount = 0;
        long findAndWriteCount = countsForFindAndModifiedResult(doc);
        queryCount += (queryCountForQueryResult(doc) + findAndWriteCount);
        updateCount += (updateCountForWriteResult(doc) + findAndWriteCount + updateCountForMapReduceResult(doc));
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (spanEvent != null) {
            if (queryCount != 0) {
                spanEvent.addTag("query count", String.valueOf(queryCount));
            }
            if (updateCount != 0) {
                spanEvent.addTag("update count", String.valueOf(updateCount));
            }
        }
        MongoDbCollector.incrementQueryCount(queryCount);
        MongoDbCollector.incrementUpdateCount(updateCount);
    }

    /**
     * Counts the documents in the returned batch, using firstBatch from an initial find or
     * aggregate, or nextBatch from getMore. firstBatch wins if both are present. The list comes
     * from slot 0 of the batch value's AttributeAccess fields, so a batch without that access
     * counts 0.
     */
    private static long queryCountForQueryResult(BsonDocument doc) {
        long queryCount = 0;
        if (doc.containsKey("cursor")) {
            BsonValue cursorVal = doc.get("cursor");
            if(cursorVal.isDocument()) {
                BsonDocument cursorDoc = (BsonDocument) cursorVal;
                if (cursorDoc.containsKey("firstBatch")) {
                    Object batchObject = cursorDoc.get("firstBatch");
                    if (batchObject instanceof AttributeAccess) {
                        AttributeAccess batchAccess = (AttributeAccess) batchObject;
                        queryCount = ((List) batchAccess.getLopsFileds()[0]).size();
                    }
                } else if (cursorDoc.containsKey("nextBatch")) {
                    Object batchObject = cursorDoc.get("nextBatch");
                    if (batchObject instanceof AttributeAccess) {
                        AttributeAccess batchAccess = (AttributeAccess) batchObject;
                        queryCount = ((List) batchAccess.getLopsFileds()[0]).size();
                    }
                }
            }
        }
        return queryCount;
    }

    /**
     * "nModified" takes precedence over "n". For example, an update reply with n=5, nModified=3
     * and two upserted entries gives 3+2=5. Values of other BSON types, such as doubles, count as
     * 0.
     */
    private static long updateCountForWriteResult(BsonDocument doc) {
        long updateCount = 0;
        BsonValue val = null;
        if (doc.containsKey("nModified")) {
            val = doc.get("nModified");
        } else if (doc.containsKey("n")) {
            val = doc.get("n");
        }
        if(val != null) {
            if(val.isInt32()) {
                updateCount = ((BsonInt32) val).getValue();
            } else if(val.isInt64()) {
                updateCount = ((BsonInt64) val).getValue();
            }
        }
        if (doc.containsKey("upserted")) {
            BsonValue upsertValue = doc.get("upserted");
            if(upsertValue.isArray()) {
                BsonArray upsertArr = (BsonArray) upsertValue;
                updateCount+=upsertArr.size();
            }
        }
        return updateCount;
    }

    /**
     * Reads lastErrorObject.n from a findAndModify reply. A missing or non-integer value gives 0.
     */
    private static long countsForFindAndModifiedResult(BsonDocument doc) {
        long count = 0;
        BsonValue val = null;
        if (doc.containsKey("lastErrorObject")) {
            BsonValue lastErrorObjectVal = doc.get("lastErrorObject");
            if(lastErrorObjectVal.isDocument()) {
                BsonDocument lastErrorObjectDoc = (BsonDocument) lastErrorObjectVal;
                if (lastErrorObjectDoc.containsKey("n")) {
                    val = lastErrorObjectDoc.get("n");
                }
            }
        }
        if(val != null) {
            if(val.isInt32()) {
                count = ((BsonInt32) val).getValue();
            } else if(val.isInt64()) {
                count = ((BsonInt64) val).getValue();
            }
        }
        return count;
    }

    /**
     * Adds counts.output from a mapReduce reply. Only an int32 value is read, so an int64 output
     * contributes 0.
     */
    private static long updateCountForMapReduceResult(BsonDocument doc) {
        long updateCount = 0;
        if (doc.containsKey("counts")) {
            BsonValue countsValue = doc.get("counts");
            if(countsValue.isDocument()) {
                BsonDocument countsDoc = (BsonDocument) countsValue;
                if (countsDoc.containsKey("output")) {
                    BsonValue outputVal = countsDoc.get("output");
                    if(outputVal.isInt32()) {
                        updateCount += ((BsonInt32) outputVal).getValue();
                    }
                }
            }
        }
        return updateCount;
    }

}
