/*
 * Boots the agent in premain. It loads the configuration and stores the Instrumentation, then
 * loads plug-in listeners from the plugins folder through plug-in class loaders and registers the
 * transformer with them. It then calls retransformLoaded and installs a boot hook. The runtime
 * services start at once when both access keys are configured, or later through the hook. An
 * atomic flag makes startServices do its work at most once, whichever path calls it.
 */
package com.rendarel.apm.core;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.BootAPI;
import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.LogPathUtils;
import com.rendarel.apm.bootstrap.utils.FileUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.trace.OtelProtocolConfig;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.core.otel.OtelTraceReportServiceImpl;
import com.rendarel.apm.core.transform.ApmTransformer;
import com.rendarel.apm.core.utils.SpanEventPoolImpl;
import com.rendarel.apm.integration.access.AccessClient;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.debugger.service.DebuggerRequestDispatcher;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent's start. The agent folder holds apm-agent.jar, core/ (on the boot class path),
 * plugins/ and apm.config; the agent argument may name another folder for apm.config.
 */
public class AgentPremain {

    /**
     * The collectors that no listener touches, made by the start.
     */
    private static final String[] BUILT_IN_COLLECTORS = {
        "com.rendarel.apm.plugin.collector.jvm.JVMCollector",
        "com.rendarel.apm.plugin.collector.gc.JVMGcCollector",
        "com.rendarel.apm.plugin.collector.thread.JVMThreadCollector"
    };

    /**
     * Guards startServices: premain and the boot hook may both call it, and only the first caller
     * does the work.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * Set in premain before any call to startServices, which loads the built-in collectors through
     * it. It is volatile because the boot hook may run on another thread.
     */
    private static volatile ClassLoader pluginLoader;

    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            String agentPath = LogPathUtils.getLogPath();
            // A non-blank agent argument names the folder for apm.config; otherwise the agent's
            // own folder, as given by LogPathUtils, is used.
            AgentConfigManager.init(StringUtils.isBlank(agentArgs) ? agentPath : agentArgs.trim());
            InstrumentationManager.inst = inst;
            // Java 9 and later report versions such as "11" rather than "1.8". The module helper
            // is reached by reflection, so this class has no compile-time link to it.
            if (!System.getProperty("java.specification.version").startsWith("1.")) {
                Class.forName("com.rendarel.apm.module.Java9Module")
                        .getMethod("loadJava9Module", Instrumentation.class).invoke(null, inst);
            }
            // agentPath is joined with "plugins" directly, so it must already end in a separator.
            List<URL> pluginJars = FileUtils.getLibUrl(agentPath + "plugins");
            PluginClassLoaders pluginLoaders = new PluginClassLoaders(pluginJars.toArray(new URL[0]));
            ApmTransformer transformer = new ApmTransformer(pluginLoaders);
            // The plug-in loader tied to the system class loader serves for the listeners and is
            // kept for the built-in collectors.
            ClassLoader listenerLoader = pluginLoaders.forLoader(ClassLoader.getSystemClassLoader());
            pluginLoader = listenerLoader;
            // Named listeners are added as they are; the none-named ones below have init called
            // before they are added.
            for (NamedListener listener : load(NamedListener.class, listenerLoader)) {
                transformer.addListener(listener);
            }
            for (NoneNamedListener listener : load(NoneNamedListener.class, listenerLoader)) {
                listener.init();
                transformer.addListener(listener);
            }
            // true lets the transformer take part in retransformation, which the next call relies
            // on.
            inst.addTransformer(transformer, true);
            transformer.retransformLoaded(inst);
            // The hook lets code that runs later, once the keys are set, start the services.
            APIService.setBootApi(new BootAPI() {
                @Override
                public void start() {
                    startServices();
                }
            });
            // the master takes reports with both keys only: without them the start waits for the boot hook,
            // which a function's load calls once it has set them (the FunctionGraph plug-in)
            if (!StringUtils.isBlank(AgentConfigManager.getMasterAuthAk())
                    && !StringUtils.isBlank(AgentConfigManager.getMasterAuthSk())) {
                startServices();
            } else {
                LogFactory.getLogger().log(Level.INFO, "apm agent waits for its access key and secret key");
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "apm agent start failed", t);
        }
    }

    /**
     * Starts what runs beside the woven code, once: the access channel, the profiler, the harvest and
     * the built-in collectors.
     */
    static void startServices() {
        // compareAndSet makes any later call, e.g. the boot hook after a start with keys, return
        // at once.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // A blank access address falls back to the master address.
        String address = StringUtils.isBlank(AgentConfigManager.getAccessAddress())
                ? AgentConfigManager.getMasterAddress() : AgentConfigManager.getAccessAddress();
        // Boolean.TRUE.equals counts a null secure-channel setting as false.
        AccessClient client = new AccessClient(address, Boolean.TRUE.equals(AgentConfigManager.isSecureChannel()),
                AgentConfigManager.getHttpClientTo(), AgentConfigManager.getMaxEventsInProcess());
        MetricReporter reporter = new MetricReporter(client);
        TraceSampler sampler = new TraceSampler();
        sampler.register();
        SpanSender spanSender = new SpanSender(client, sampler);
        // With OTel enabled, a tracer built from the configured end point, headers and service
        // name is installed on TraceCollector.
        if (AgentConfigManager.isApmOtelEnabled()) {
            OtelTraceReportServiceImpl otel = new OtelTraceReportServiceImpl();
            otel.buildTracer(new OtelProtocolConfig(AgentConfigManager.getOtelEndPoint(),
                    AgentConfigManager.getOtelHeaders(), AgentConfigManager.getOtelServiceName()));
            TraceCollector.setOtelService(otel);
        }
        // The span event pool and the span reporter are set on TraceCollector before the client
        // and the sender start.
        TraceCollector.setSpanEventPool(SpanEventPoolImpl.getInstance());
        TraceCollector.setSpanReporter(spanSender);
        new ProfilerReporter(client).start(LogPathUtils.getLogPath());
        // debugger requests: Arthas starts at the first one
        client.addHandler(Message.TYPE_DEBUGGER, new DebuggerRequestDispatcher(client));
        // All handlers are registered before the client starts: the parameter handler in the
        // MetricReporter constructor and the debugger handler just above.
        client.start(AgentConfigManager.getEventThreadCount());
        // MetricReporter.start takes the interval in seconds, for both the first delay and the
        // period.
        reporter.start(AgentConfigManager.getReportInterval());
        spanSender.start();
        // Class.forName with true initialises each class, and no instance is created here. A
        // failing collector is logged, and the remaining ones are still loaded.
        for (String collector : BUILT_IN_COLLECTORS) {
            try {
                Class.forName(collector, true, pluginLoader);
            } catch (Throwable t) {
                LogFactory.getLogger().log(Level.SEVERE, "collector not started: " + collector, t);
            }
        }
        LogFactory.getLogger().log(Level.INFO, "apm agent started, access server " + address);
    }

    /**
     * Collects every provider of type that ServiceLoader finds through loader, logging and
     * skipping any that fail to load.
     */
    private static <T> List<T> load(Class<T> type, ClassLoader loader) {
        List<T> listeners = new ArrayList<T>();
        Iterator<T> iterator = ServiceLoader.load(type, loader).iterator();
        // hasNext sits inside the try because both hasNext and next can throw
        // ServiceConfigurationError. Catching per step lets the iterator make its best effort to
        // move on to later providers.
        while (true) {
            try {
                if (!iterator.hasNext()) {
                    break;
                }
                listeners.add(iterator.next());
            } catch (ServiceConfigurationError | LinkageError e) {
                LogFactory.getLogger().log(Level.SEVERE, "listener not loaded", e);
            }
        }
        // The count is of providers loaded, not of jar files.
        LogFactory.getLogger().log(Level.INFO, "loaded " + listeners.size() + " " + type.getSimpleName()
                + " from " + File.separator + "plugins");
        return listeners;
    }
}
