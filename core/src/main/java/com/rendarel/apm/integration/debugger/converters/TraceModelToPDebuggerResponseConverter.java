/*
 * Converts an Arthas trace result, a tree of method, throw and thread nodes, into a
 * PDebuggerResponse holding a TraceResponse of the same shape. convert starts traceWalker at the
 * root. traceWalker dispatches each node by its runtime class to a handler, which builds the
 * matching protobuf node and calls traceWalker again for each child, so the tree is copied
 * recursively. The class and method names from the request's trace command are passed down the
 * whole walk, but they are used only under thread nodes, where isCorrectChild decides which direct
 * children are kept.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.MethodNode;
import com.taobao.arthas.core.command.model.ThreadNode;
import com.taobao.arthas.core.command.model.ThrowNode;
import com.taobao.arthas.core.command.model.TraceModel;
import com.taobao.arthas.core.command.model.TraceNode;

public class TraceModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    /**
     * The node count is copied from the model as it is and is not recounted after children are
     * filtered under thread nodes.
     */
    public static PDebuggerResponse convert(TraceModel traceModel, PDebuggerRequest request) {
        PDebuggerResponse.TraceResponse.Builder traceResponseBuilder = PDebuggerResponse.TraceResponse.newBuilder()
                .setNodeCount(traceModel.getNodeCount())
                .setRoot(traceWalker(traceModel.getRoot(),
                        request.getPayload().getTraceCommand().getClassPattern(),
                        request.getPayload().getTraceCommand().getMethodPattern()))
                ;

        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder()
                .setTraceResponse(traceResponseBuilder.build());
        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(),request.getMetadata());
    }

    /**
     * A node whose class matches none of the three known types yields an empty TraceNode with no
     * node case set. The checks use isAssignableFrom, so a subclass matches the first branch whose
     * type it extends.
     */
    private static PDebuggerResponse.TraceResponse.TraceNode traceWalker(TraceNode traceNode, String clazz, String method) {
        // Build TraceNode with setting specific non-null fields
        PDebuggerResponse.TraceResponse.TraceNode.Builder traceNodeBuilder = PDebuggerResponse.TraceResponse.TraceNode.newBuilder();
        // Check type of TraceNode from Arthas model
        if (MethodNode.class.isAssignableFrom(traceNode.getClass())) {
            traceNodeBuilder.setMethodNode(handleMethodNode((MethodNode) traceNode, clazz, method));
        } else if (ThrowNode.class.isAssignableFrom(traceNode.getClass())) {
            traceNodeBuilder.setThrowNode(handleThrowNode((ThrowNode) traceNode, clazz, method));
        } else if(ThreadNode.class.isAssignableFrom(traceNode.getClass())){
            traceNodeBuilder.setThreadNode(handleThreadNode((ThreadNode) traceNode, clazz, method));
        }
        return traceNodeBuilder.build();
    }

    /**
     * A null throw flag becomes false and a null exception text becomes an empty string, since
     * protobuf setters do not take null. Every method node is given the type "method".
     */
    private static PDebuggerResponse.TraceResponse.MethodNode handleMethodNode(MethodNode methodNode, String clazz, String method) {
        PDebuggerResponse.TraceResponse.MethodNode.Builder methodNodeBuilder = PDebuggerResponse.TraceResponse.MethodNode.newBuilder();
        methodNodeBuilder.setMethodName(methodNode.getMethodName())
                .setClassName(methodNode.getClassName())
                .setLineNumber(methodNode.getLineNumber())
                .setIsThrow(methodNode.getThrow() == null ? false : methodNode.getThrow())
                .setThrowExp(methodNode.getThrowExp() == null ? "" : methodNode.getThrowExp())
                .setCost(methodNode.getCost())
                .setType("method");
        // All children of a method node are kept; no name filter applies below the thread level.
        if (!ConversionUtils.isEmpty(methodNode.getChildren())) {
            for (TraceNode child : methodNode.getChildren()) {
                methodNodeBuilder.addChildren(traceWalker(child, clazz, method));
            }
        }
        return methodNodeBuilder.build();
    }

    private static PDebuggerResponse.TraceResponse.ThrowNode handleThrowNode(ThrowNode throwNode, String clazz, String method) {
        PDebuggerResponse.TraceResponse.ThrowNode.Builder throwNodeBuilder = PDebuggerResponse.TraceResponse.ThrowNode.newBuilder();
        // The exception name is copied as given, and only the message is defaulted to "" when it
        // is null.
        throwNodeBuilder.setException(throwNode.getException())
                .setMessage(throwNode.getMessage() == null ? "" : throwNode.getMessage())
                .setLineNumber(throwNode.getLineNumber())
                .setType("throw");
        if (!ConversionUtils.isEmpty(throwNode.getChildren())) {
            for (TraceNode child : throwNode.getChildren()) {
                throwNodeBuilder.addChildren(traceWalker(child, clazz, method));
            }
        }
        return throwNodeBuilder.build();
    }

    private static PDebuggerResponse.TraceResponse.ThreadNode handleThreadNode(ThreadNode threadNode, String clazz, String method){
        PDebuggerResponse.TraceResponse.ThreadNode.Builder threadNodeBuilder = PDebuggerResponse.TraceResponse.ThreadNode.newBuilder();
        threadNodeBuilder.setThreadName(threadNode.getThreadName())
                .setThreadId(threadNode.getThreadId())
                .setDaemon(threadNode.isDaemon())
                .setType("thread");
        if (!ConversionUtils.isEmpty(threadNode.getChildren())) {
            for (TraceNode child : threadNode.getChildren()) {
                // A method child is kept only when both its class name and its method name equal
                // the request's values exactly through equals, with no wildcard matching. For
                // example, with class "a.B" and method "run", a child a.B.run is kept and a child
                // a.B.call is dropped. Children of any other type are always kept.
                if (isCorrectChild(child, clazz, method)) {
                    threadNodeBuilder.addChildren(traceWalker(child, clazz, method));

                }
            }
        }
        return threadNodeBuilder.build();
    }

    private static boolean isCorrectChild(TraceNode traceNode, String clazz, String method) {
        if (MethodNode.class.isAssignableFrom(traceNode.getClass())) {
            MethodNode methodNode = (MethodNode) traceNode;
            return methodNode.getClassName().equals(clazz) &&
                    methodNode.getMethodName().equals(method);
        }
        return true; // default to true for all unrecognized node types
    }
}
