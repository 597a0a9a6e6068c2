/*
 * Runs Arthas commands inside the agent's own JVM without a real terminal. The constructor builds
 * a command manager over the built-in commands, a session manager and one session. On the first
 * construction in the JVM it also installs the bytecode interceptors and creates the Arthas
 * bootstrap. handle tokenizes a command line and creates a job on that session through the job
 * controller. It runs the job and polls until the job stops, interrupting it once the timeout
 * passes. ArthasTerm and ArthasJobHandler supply the terminal and listener a job needs; the
 * terminal ignores every write.
 */
package com.rendarel.apm.integration.debugger.handler;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.LogPathUtils;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.AgentUtils;
import com.rendarel.apm.bootstrap.utils.FileUtils;
import com.rendarel.apm.integration.debugger.server.DebuggerJobController;
import com.taobao.arthas.common.PidUtils;
import com.taobao.arthas.core.command.BuiltinCommandPack;
import com.taobao.arthas.core.command.model.InputStatus;
import com.taobao.arthas.core.command.model.InputStatusModel;
import com.taobao.arthas.core.distribution.PackingResultDistributor;
import com.taobao.arthas.core.distribution.SharingResultDistributor;
import com.taobao.arthas.core.server.ArthasBootstrap;
import com.taobao.arthas.core.shell.ShellServerOptions;
import com.taobao.arthas.core.shell.cli.CliToken;
import com.taobao.arthas.core.shell.cli.CliTokens;
import com.taobao.arthas.core.shell.cli.Completion;
import com.taobao.arthas.core.shell.command.CommandResolver;
import com.taobao.arthas.core.shell.handlers.Handler;
import com.taobao.arthas.core.shell.session.Session;
import com.taobao.arthas.core.shell.session.SessionManager;
import com.taobao.arthas.core.shell.session.impl.SessionManagerImpl;
import com.taobao.arthas.core.shell.system.Job;
import com.taobao.arthas.core.shell.system.JobListener;
import com.taobao.arthas.core.shell.system.impl.InternalCommandManager;
import com.taobao.arthas.core.shell.term.SignalHandler;
import com.taobao.arthas.core.shell.term.Term;

import io.termd.core.function.Function;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebuggerCommandHandler {

	/**
	 * Shared by every instance; getAndSet lets exactly one constructor see false, even across
	 * threads, and only that one does the one-time setup.
	 */
	private static final AtomicBoolean INITIAILIZED = new AtomicBoolean(false);

	/**
	 * Used both by the session manager and by createJob, so jobs made here are tracked by the same
	 * controller.
	 */
	private DebuggerJobController jobController = new DebuggerJobController();

	private InternalCommandManager commandManager;
	private SessionManager sessionManager;
	private Session session;
	private Instrumentation instrumentation;

	/**
	 * Timeout in milliseconds for handle; because it is static, each new handler resets it from
	 * apm.config for all handlers.
	 */
	public static int DEFAULT_EXEC_TIMEOUT = 15 * 1000;

	private static final Logger LOGGER = LogFactory.getLogger();

	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	public Session getSession()
	{
		return session;
	}

	/**
	 * do  initialization job at one time
	 */
	private final void onTimeInitialization() {

		// reset arthas bootstrap
		configureArthasBootstrap(instrumentation);
	}
	private final void configureArthasBootstrap(Instrumentation instrumentation) {
		try {
			// make ArthasBootstrap.bind return immediately before the bootstrap is created
			ArthasInterceptors.addInterceptors(instrumentation);
			ArthasBootstrap.getInstance(instrumentation, arthasArguments());
		} catch (Throwable t) {
			// Failures are only printed, so the constructor still goes on to create the session
			// manager and the session.
			t.printStackTrace();
		}
	}

	/**
	 * Arthas's home is its jar's folder, which the boot class path does not tell: its log settings
	 * (core/logback.xml), its log and its output go in the agent folder instead.
	 */
	private static String arthasArguments() {
		// The log path is joined straight to folder names, so it must end with a separator: for
		// "/agent/" the result is
		// "logging.config=/agent/core/logback.xml;logging.file.path=/agent/logs/arthas;outputPath=/agent/logs/arthas-output".
		String agent = LogPathUtils.getLogPath();
		// Arthas prefixes each key with "arthas."
		return "logging.config=" + agent + "core" + File.separator + "logback.xml"
				+ ";logging.file.path=" + agent + "logs" + File.separator + "arthas"
				+ ";outputPath=" + agent + "logs" + File.separator + "arthas-output";
	}

	public DebuggerCommandHandler() {
		BuiltinCommandPack builtinCommands = new BuiltinCommandPack(new ArrayList<>());
		List<CommandResolver> resolvers = new ArrayList<>();
		resolvers.add(builtinCommands);
		commandManager = new InternalCommandManager(resolvers);

		// Fetched before the one-time setup, which installs the transformers through it and passes
		// it to the bootstrap.
		instrumentation = AgentUtils.getInstrumentation();
		if (!INITIAILIZED.getAndSet(true)) {
			this.onTimeInitialization();
		}
		// One session is created here and shared by every job this handler runs.
		sessionManager = new SessionManagerImpl(new ShellServerOptions().setInstrumentation(instrumentation).setPid(PidUtils.currentLongPid()), commandManager, jobController);
		session = sessionManager.createSession();

		final Properties properties = FileUtils.readFilePropertyByPath(AgentConfigManager.getConfigPath() + File.separator + "apm.config");
		// arthas.timeout is read in milliseconds and defaults to 15000; a non-numeric value makes
		// Integer.parseInt throw out of the constructor after the session already exists.
		DEFAULT_EXEC_TIMEOUT = properties.getProperty("arthas.timeout") != null? Integer.parseInt(properties.getProperty("arthas.timeout")) : 15 * 1000;
	}
	
	/**
	 * Does nothing when the session has no result distributor.
	 */
	private void updateSessionInputStatus(Session session, InputStatus inputStatus) {
		SharingResultDistributor resultDistributor = session.getResultDistributor();
		if (resultDistributor != null) {
			resultDistributor.appendResult(new InputStatusModel(inputStatus));
		}
	}
	
	/**
	 * Returns true only when a job was created but did not stop or terminate within
	 * DEFAULT_EXEC_TIMEOUT, in which case it is interrupted. Returns false when the job ended in
	 * time or could not be created.
	 */
	public Boolean handle(String command, PackingResultDistributor packingResultDistributor) {
		LOGGER.log(Level.INFO, "~~~~~ handle arthas command: [" + command + "]");
		List<CliToken> tokens = CliTokens.tokenize(command);
		Job job = createJob(tokens, packingResultDistributor);
		if (job != null) {
			job.run();
			boolean timeExpired = !waitForJob(job, DEFAULT_EXEC_TIMEOUT);
			LOGGER.log(Level.INFO, "~~~~~ handle arthas command done");
			if (timeExpired) {
				// interrupt the job due to execution timeout
				job.interrupt();
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the status before the clock, so a job that ends right at the deadline still counts as
	 * done. With 15000 ms it returns false on the first check after more than 15000 ms, so the
	 * wait can run up to about one 100 ms sleep longer.
	 */
	private boolean waitForJob(Job job, int timeInMillis) {
		long startTime = System.currentTimeMillis();

		while (true) {
			switch (job.status()) {
				case STOPPED:
				case TERMINATED:
					return true;
			}
			if (System.currentTimeMillis() - startTime > timeInMillis) {
				return false;
			}

			try {
				// An interrupt during the sleep is ignored, and polling goes on until the job ends
				// or time runs out.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

	/**
	 * Any exception yields null, which handle reports as not expired.
	 */
	private Job createJob(List<CliToken> tokens, PackingResultDistributor jobResultDistributor) {
		try {
			Job job = jobController.createJob(commandManager, tokens, session, new ArthasJobHandler(session),
					new ArthasTerm(session), jobResultDistributor);
			return job;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "arthas job not created: " + tokens, e);
			return null;
		}
	}

	/**
	 * Keeps the session's foreground job in step with its jobs. When the foreground job goes to
	 * the background, terminates or is suspended, it is cleared and input is allowed again. Those
	 * events for any other job leave the session alone.
	 */
	private class ArthasJobHandler implements JobListener {

		private Session session;

		public ArthasJobHandler(Session session) {
			this.session = session;
		}

		@Override
		public void onForeground(Job job) {
			session.setForegroundJob(job);
		}

		@Override
		public void onBackground(Job job) {
			if (session.getForegroundJob() == job) {
				session.setForegroundJob(null);
				updateSessionInputStatus(session, InputStatus.ALLOW_INPUT);
			}
		}

		@Override
		public void onTerminated(Job job) {
			if (session.getForegroundJob() == job) {
				session.setForegroundJob(null);
				updateSessionInputStatus(session, InputStatus.ALLOW_INPUT);
			}
		}

		@Override
		public void onSuspend(Job job) {
			if (session.getForegroundJob() == job) {
				session.setForegroundJob(null);
				updateSessionInputStatus(session, InputStatus.ALLOW_INPUT);
			}
		}
	}

	/**
	 * A terminal with no device behind it: a fixed 1000 by 200 size and type "web". Every handler
	 * setter and write is ignored, and readline and close do nothing. Only lastAccessedTime reads
	 * the session.
	 */
	private static class ArthasTerm implements Term {
		private Session session;

		public ArthasTerm(Session session) {
			this.session = session;
		}

		@Override
		public Term resizehandler(Handler<Void> handler) {
			return this;
		}

		@Override
		public String type() {
			return "web";
		}

		@Override
		public int width() {
			return 1000;
		}

		@Override
		public int height() {
			return 200;
		}

		@Override
		public Term stdinHandler(Handler<String> handler) {
			return this;
		}

		public Term stdoutHandler(Function<String, String> handler) {
			return this;
		}

		@Override
		public Term write(String data) {
			return this;
		}

		public long lastAccessedTime() {
			return session.getLastAccessTime();
		}

		public void readline(String prompt, Handler<String> lineHandler) {
		}

		public void readline(String prompt, Handler<String> lineHandler, Handler<Completion> completionHandler) {
		}

		public Term closeHandler(Handler<Void> handler) {
			return this;
		}

		public Term echo(String text) {
			return this;
		}

		public Term setSession(Session session) {
			return this;
		}

		public Term interruptHandler(SignalHandler handler) {
			return this;
		}

		public Term suspendHandler(SignalHandler handler) {
			return this;
		}

		public void close() {
		}
	}

	/**
	 * Returns the code source path up to the last "core", so "/agent/core/apm.jar" gives
	 * "/agent/". Any exception leaves null, including a path without "core", where lastIndexOf
	 * gives -1 and substring throws.
	 */
	public static String getAgentPath() {
		String agentPath = null;
		try {
			ProtectionDomain pd = DebuggerCommandHandler.class.getProtectionDomain();
			CodeSource cs = pd.getCodeSource();
			String jarPath = cs.getLocation().getPath();
			agentPath = jarPath.substring(0, jarPath.lastIndexOf("core"));
		} catch (Exception e) {
		}
		return agentPath;
	}
}
