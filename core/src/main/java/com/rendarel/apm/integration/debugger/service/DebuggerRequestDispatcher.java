package com.rendarel.apm.integration.debugger.service;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.LogPathUtils;
import com.rendarel.apm.core.common.NamedThreadFactory;
import com.rendarel.apm.integration.access.AccessClient;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.service.job.CommandType;
import com.rendarel.apm.integration.debugger.service.job.DebugJobFactory;
import com.rendarel.apm.integration.debugger.service.job.IJob;
import com.rendarel.apm.integration.debugger.service.message.ResponseMessageGenerator;
import com.taobao.arthas.common.VmToolUtils;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.command.monitor200.VmToolCommand;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes the debugger requests of the access server (message type 20, body a PDebuggerRequest), runs
 * each with its job on one thread of its own, one after the other, and sends the reply with the
 * request's message id. The jobs, and with them Arthas, are made at the first request. After a job
 * that enhances classes (trace, stack, watch) the reset job undoes it.
 */
public class DebuggerRequestDispatcher implements AccessClient.Handler {

    private final AccessClient client;

    /**
     * One thread means requests never overlap. A job and the reset after it finish before the next
     * request starts, and jobFactory needs no lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("APM-debugger", true));

    private final ResponseMessageGenerator generator = new ResponseMessageGenerator();

    /**
     * Used by the executor's thread only.
     */
    private DebugJobFactory jobFactory;

    public DebuggerRequestDispatcher(AccessClient client) {
        this.client = client;
    }

    @Override
    public void handle(final Message message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reply is built and sent on the executor thread, so a slow command delays
                // later replies but never the caller of handle.
                client.send(generator.generateResponseMessage(message, process(message.getBody())));
            }
        });
    }

    PDebuggerResponse process(byte[] body) {
        PDebuggerRequest request;
        try {
            request = PDebuggerRequest.parseFrom(body);
        } catch (Exception e) {
            // Bytes that do not parse still get a reply, built against the empty default request.
            return failure(PDebuggerRequest.getDefaultInstance(), "not a debugger request: " + e.getMessage());
        }
        CommandType type = commandType(request.getPayload());
        // An unknown or absent command gets a failure reply and no job is made, so Arthas is not
        // started for it.
        if (type == null) {
            return failure(request, "no known command in the request");
        }
        try {
            IJob job = jobs().getJob(type);
            PDebuggerResponse response = job.handleRequest(request);
            // The reset runs with the same request and its reply is dropped. If it throws, the
            // caller gets the failure reply instead of the job's reply.
            if (job.needReset()) {
                jobs().getJob(CommandType.RESET_COMMAND).handleRequest(request);
            }
            return response;
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "debugger command " + type.getType() + " failed", t);
            return failure(request, type.getType() + " failed: " + t);
        }
    }

    /**
     * The payload metadata's type names the command; without it, the command that the payload holds.
     */
    static CommandType commandType(PDebuggerRequest.Payload payload) {
        String type = payload.getPayloadMetadata().getType();
        for (CommandType candidate : CommandType.values()) {
            // Matching ignores case, so any casing of a CommandType's type picks it.
            if (candidate.getType().equalsIgnoreCase(type)) {
                return candidate;
            }
        }
        // A type that names no command gives null even when the payload holds a command. The
        // command case is used only when the type is empty.
        if (!type.isEmpty() || payload.getCommandCase() == PDebuggerRequest.Payload.CommandCase.COMMAND_NOT_SET) {
            return null;
        }
        // Each CommandCase needs a CommandType constant of the same name; otherwise valueOf throws
        // IllegalArgumentException.
        return CommandType.valueOf(payload.getCommandCase().name());
    }

    private DebugJobFactory jobs() {
        // Made on the first request, not in the constructor, so Arthas starts only once a debugger
        // request arrives.
        if (jobFactory == null) {
            jobFactory = new DebugJobFactory();
            useAgentVmToolLibrary();
        }
        return jobFactory;
    }

    /**
     * Arthas looks for vmtool's native library beside its own jar, which the boot class path does not
     * tell: the agent folder has it in core/lib.
     */
    private static void useAgentVmToolLibrary() {
        try {
            File library = new File(LogPathUtils.getLogPath() + "core" + File.separator + "lib", VmToolUtils.detectLibName());
            Field path = VmToolCommand.class.getDeclaredField("defaultLibPath");
            path.setAccessible(true);
            // This only fills an unset path, and only with a file that exists, so a path Arthas
            // already has is kept.
            if (path.get(null) == null && library.isFile()) {
                path.set(null, library.getAbsolutePath());
            }
        } catch (Throwable t) {
            // Not fatal: the request still runs without this path.
            LogFactory.getLogger().log(Level.WARNING, "vmtool library not set: " + t);
        }
    }

    private static PDebuggerResponse failure(PDebuggerRequest request, String message) {
        return ArthasModelToPDebuggerConverter.createFailureResponse(request, new StatusModel(1, message), false);
    }
}
