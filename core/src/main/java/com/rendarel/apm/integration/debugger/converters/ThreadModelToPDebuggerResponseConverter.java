/*
 * Turns the result of a thread inspection, held in an Arthas ThreadModel, into a PDebuggerResponse
 * whose payload shape depends on flags in the request's thread command. convert picks one of three
 * shapes: a blocking-thread response, a single-thread response or a thread-list response. The
 * first two shapes share toProtoThreadInfo, which uses toProtoStackTraceElement for every frame
 * and for every locked monitor's frame. The list shape maps each per-thread statistic through
 * ThreadVOToDebuggerResponseThreadVO and adds per-state counts. The finished payload is wrapped by
 * the inherited buildPDebuggerResponse together with the request's payload metadata and metadata.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.ThreadModel;
import com.taobao.arthas.core.command.model.ThreadVO;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class ThreadModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    /**
     * Copies one JVM stack frame into its protobuf form; class, method and line number are copied
     * exactly as the frame reports them.
     */
    private static PDebuggerResponse.StackTraceElement
    toProtoStackTraceElement(StackTraceElement modelStackTraceElement) {

        // Protobuf string setters do not accept null, and a frame without source information has
        // no file name, so such a frame gets the fixed text "Unknown Source" instead.
        String fileName = modelStackTraceElement.getFileName() != null ?
                modelStackTraceElement.getFileName() : "Unknown Source";
        return PDebuggerResponse.StackTraceElement.newBuilder()
                .setClassName(modelStackTraceElement.getClassName())
                .setMethodName(modelStackTraceElement.getMethodName())
                .setLineNumber(modelStackTraceElement.getLineNumber())
                .setFileName(fileName)
                .build();
    }

    /**
     * Builds the protobuf thread record from a java.lang.management.ThreadInfo. Every frame is
     * converted in the order the JVM returns them, and locked monitors are added only when there
     * are any.
     */
    private static PDebuggerResponse.ThreadInfo toProtoThreadInfo(ThreadInfo threadInfo) {

        List<PDebuggerResponse.StackTraceElement> stackTraces = new ArrayList<>();
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            stackTraces.add(toProtoStackTraceElement(stackTraceElement));
        }

        // Stays null when getLockedMonitors returns null or a zero-length array, and in that case
        // the repeated monitor field is left empty.
        List<PDebuggerResponse.MonitorInfo> monitors = null;
        if (ObjectUtils.isNotEmpty(threadInfo.getLockedMonitors())) {
            monitors = Arrays.stream(threadInfo.getLockedMonitors())
                    .map(monitor -> PDebuggerResponse.MonitorInfo.newBuilder()
                            .setClassName(monitor.getClassName())
                            .setStackFrame(toProtoStackTraceElement(monitor.getLockedStackFrame()))
                            .setStackDepth(monitor.getLockedStackDepth())
                            .build()).collect(Collectors.toList());
        }
        // Thread state is sent as the enum constant's name, for example "BLOCKED" or
        // "TIMED_WAITING".
        PDebuggerResponse.ThreadInfo.Builder ThreadInfoBuilder =  PDebuggerResponse.ThreadInfo.newBuilder()
                .setThreadId(threadInfo.getThreadId())
                .setThreadName(threadInfo.getThreadName())
                .setBlockedCount(threadInfo.getBlockedCount())
                .setBlockedTime(threadInfo.getBlockedTime())
                .setWaitedCount(threadInfo.getWaitedCount())
                .setWaitedTime(threadInfo.getWaitedTime())
                .setInNative(threadInfo.isInNative())
                .setSuspended(threadInfo.isSuspended())
                .setLockOwnerId(threadInfo.getLockOwnerId())
                .addAllStackTrace(stackTraces)
                .setThreadState(threadInfo.getThreadState().name());
        // The guard is needed because the list is null when no monitors were found, and that null
        // list must not reach addAllLockedMonitors.
        if (ObjectUtils.isNotEmpty(monitors)) {
            ThreadInfoBuilder.addAllLockedMonitors(monitors);
        }
        return ThreadInfoBuilder.build();
    }

    /**
     * Casts resultModel to ThreadModel, so only results of a thread command may be passed in. The
     * request supplies both the branch flags and the metadata that is echoed into the response.
     */
    public static PDebuggerResponse convert(ResultModel resultModel, PDebuggerRequest request) {
        ThreadModel threadModel = (ThreadModel) resultModel;
        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder();
        // When single is set, one thread is reported, and mostBlockingThread then chooses the
        // blocking-lock info over the plain thread info. When single is not set, the whole thread
        // list is reported.
        if (request.getPayload().getThreadCommand().getSingle()) {
            if (request.getPayload().getThreadCommand().getMostBlockingThread()) {
                PDebuggerResponse.ThreadInfo protoThreadInfo =
                        toProtoThreadInfo(threadModel.getBlockingLockInfo().getThreadInfo());
                // Pairs the thread that holds the lock with the number of threads it blocks, both
                // taken from the same blocking-lock info.
                PDebuggerResponse.BlockingThreadResponse protoBlockingThread =
                        PDebuggerResponse.BlockingThreadResponse.newBuilder()
                        .setThreadInfo(protoThreadInfo)
                        .setBlockedThreadsCount(threadModel.getBlockingLockInfo().getBlockingThreadCount())
                        .build();
                payloadBuilder.setBlockingThreadResponse(protoBlockingThread);
            } else {
                PDebuggerResponse.ThreadInfo protoThreadInfo = toProtoThreadInfo(threadModel.getThreadInfo());
                PDebuggerResponse.SingleThreadResponse protoSingleThread = PDebuggerResponse.SingleThreadResponse.newBuilder()
                        .setThreadInfo(protoThreadInfo)
                        .build();
                payloadBuilder.setSingleThreadResponse(protoSingleThread).build();
            }
        } else {
            // The output list keeps the order of getThreadStats.
            List<PDebuggerResponse.ThreadVO> threads = new ArrayList<>();
            for (com.taobao.arthas.core.command.model.ThreadVO threadStat : threadModel.getThreadStats()) {
                threads.add(ThreadVOToDebuggerResponseThreadVO(threadStat));
            }
            // States missing from the map count as 0. For example, a map holding only RUNNABLE=12
            // and WAITING=3 yields NEW, BLOCKED, TERMINATED and TIMEDWAITING all set to 0.
            Map<Thread.State, Integer> threadStateCount = threadModel.getThreadStateCount();
            PDebuggerResponse.ThreadListResponse threadListResponse = PDebuggerResponse.ThreadListResponse.newBuilder()
                    .setThreadStateCounters(PDebuggerResponse.ThreadStateCount.newBuilder()
                            .setNEW(threadStateCount.getOrDefault(Thread.State.NEW, 0))
                            .setBLOCKED(threadStateCount.getOrDefault(Thread.State.BLOCKED, 0))
                            .setRUNNABLE(threadStateCount.getOrDefault(Thread.State.RUNNABLE, 0))
                            .setTERMINATED(threadStateCount.getOrDefault(Thread.State.TERMINATED, 0))
                            .setWAITING(threadStateCount.getOrDefault(Thread.State.WAITING, 0))
                            .setTIMEDWAITING(threadStateCount.getOrDefault(Thread.State.TIMED_WAITING, 0))
                            .build()
                    )
                    .addAllThreads(threads)
                    .build();
            payloadBuilder.setThreadListResponse(threadListResponse);
        }
        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(),request.getMetadata());
    }

    /**
     * An entry with id -1 gets only name, CPU, times and flags, so its group, priority and state
     * read back as protobuf defaults. Every other entry also carries group, priority and its state
     * as text.
     */
    private static PDebuggerResponse.ThreadVO ThreadVOToDebuggerResponseThreadVO(ThreadVO threadStat) {
        if (threadStat.getId() == -1) {
            return PDebuggerResponse.ThreadVO.newBuilder()
                    .setId(threadStat.getId())
                    .setName(threadStat.getName())
                    .setCpu(threadStat.getCpu())
                    .setDeltaTime(threadStat.getDeltaTime())
                    .setTime(threadStat.getTime())
                    .setInterrupted(threadStat.isInterrupted())
                    .setDaemon(threadStat.isDaemon())
                    .build();
        }
        return PDebuggerResponse.ThreadVO.newBuilder()
                .setId(threadStat.getId())
                .setGroup(threadStat.getGroup())
                .setName(threadStat.getName())
                .setPriority(threadStat.getPriority())
                .setState(threadStat.getState().toString())
                .setCpu(threadStat.getCpu())
                .setDeltaTime(threadStat.getDeltaTime())
                .setTime(threadStat.getTime())
                .setInterrupted(threadStat.isInterrupted())
                .setDaemon(threadStat.isDaemon())
                .build();
    }
}
