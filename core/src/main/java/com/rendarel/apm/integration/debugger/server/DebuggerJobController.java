package com.rendarel.apm.integration.debugger.server;

import com.taobao.arthas.core.distribution.ResultDistributor;
import com.taobao.arthas.core.security.SecurityAuthenticatorImpl;
import com.taobao.arthas.core.server.ArthasBootstrap;
import com.taobao.arthas.core.shell.cli.CliToken;
import com.taobao.arthas.core.shell.session.Session;
import com.taobao.arthas.core.shell.system.Job;
import com.taobao.arthas.core.shell.system.JobListener;
import com.taobao.arthas.core.shell.system.impl.InternalCommandManager;
import com.taobao.arthas.core.shell.system.impl.JobControllerImpl;
import com.taobao.arthas.core.shell.term.Term;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The job controller of the debugger's Arthas session: Arthas's own, which creates each job from the
 * command's tokens and runs it with the result distributor that DebuggerCommandHandler gives. Arthas
 * checks each command against the authenticator that its server start (bind, which the agent skips:
 * no telnet or HTTP server) would make; the agent's commands come from the access server, so an
 * authenticator without user or password, which lets every command through, is put in its place.
 */
public class DebuggerJobController extends JobControllerImpl {

    @Override
    public Job createJob(InternalCommandManager commandManager, List<CliToken> tokens, Session session,
            JobListener jobHandler, Term term, ResultDistributor resultDistributor) {
        // The authenticator is put in place before Arthas makes the job, so the first command
        // already finds one.
        openAuthenticator();
        return super.createJob(commandManager, tokens, session, jobHandler, term, resultDistributor);
    }

    /**
     * Static and synchronized, so the check and the set below happen once under one lock, even
     * when jobs are made on several threads.
     */
    private static synchronized void openAuthenticator() {
        ArthasBootstrap bootstrap = ArthasBootstrap.getInstance();
        // An authenticator that is already there, from bind or an earlier call, is kept as it is.
        if (bootstrap.getSecurityAuthenticator() != null) {
            return;
        }
        try {
            // The private field's name in ArthasBootstrap must match this string.
            Field field = ArthasBootstrap.class.getDeclaredField("securityAuthenticator");
            field.setAccessible(true);
            field.set(bootstrap, new SecurityAuthenticatorImpl(null, null));
        } catch (ReflectiveOperationException e) {
            // Without an authenticator no job is made; the error reaches the caller of createJob.
            throw new IllegalStateException("Arthas's authenticator not set", e);
        }
    }
}
