/*
 * Reads function environment variables from the load request and uses them to configure or switch
 * off the agent. It also times the load call itself. Entries shaped "func-KEY=VALUE" become a map.
 * If FAAS_TRACE_ENABLE is exactly "false", the agent is closed and nothing else is configured.
 * Otherwise, when FAAS_TRACE_AK and FAAS_TRACE_SK are both non-blank, it sets auth and identity
 * config, stores the load time and function name for the other interceptors, and starts the
 * pending boot API. onFinally turns the per-thread start time from onStart into a preload duration
 * for ProcessInvokeInterceptor, so onStart must run first on the same thread.
 */
package com.rendarel.apm.plugin.functiongraph.interceptor;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.huawei.function.runtime.rpc.generate.LoadRequest;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.BootAPI;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Function processLoad trace agent
 */
public class LoadFunctionInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();
    /**
     * The pattern has two capture groups: group 1 is the key after "func-" and group 2 is
     * everything after the first "=".
     */
    private static final int REGEX_ENV_COUNT = 2;
    private static final int REGEX_ENV_KEY_INDEX = 1;
    private static final int REGEX_ENV_VALUE_INDEX = 2;

    /**
     * Kept per thread so overlapping load calls on different threads do not overwrite each other's
     * start time.
     */
    private ThreadLocal<Long> startTime = new ThreadLocal<>();

    public Object[] onStart(Object target, Object[] args, String traceClsName, String method) {
        startTime.set(System.currentTimeMillis());
        LoadRequest loadRequest = (LoadRequest) args[0];
        Map<String, String> funcEnvs = parseAndSetEnv(loadRequest.getFuncEnvsList());
        if (funcEnvs != null) {
            String isEnable = funcEnvs.get("FAAS_TRACE_ENABLE");
            LOGGER.info("FAAS_TRACE_ENABLE:" + isEnable);
            // Only the exact string "false" disables tracing; a missing key or any other value
            // falls through.
            if ("false".equals(isEnable)) {
                AgentConfigManager.setClosed(true);
                LOGGER.info("AgentConfigManager setClosed");
                return null;
            }
            String ak = funcEnvs.get("FAAS_TRACE_AK");
            String sk = funcEnvs.get("FAAS_TRACE_SK");
            if (!StringUtils.isBlank(ak) && !StringUtils.isBlank(sk)) {
                String loadTime = funcEnvs.get("FAAS_LOAD_TIME");
                // Kept as the raw string; ProcessInvokeInterceptor parses it as milliseconds when
                // the first span starts.
                ProcessInvokeInterceptor.setLoadTime(loadTime);

                String appName = funcEnvs.get("FAAS_FUNCTION_NAME");
                // Keeps the text after the last "@" and replaces ":" with "_". For example,
                // "ns@hello:latest" becomes "hello_latest", and a name with no "@" is kept whole
                // because lastIndexOf returns -1.
                appName = appName.substring(appName.lastIndexOf("@") + 1, appName.length()).replace(":", "_");
                InitializeFunctionInterceptor.setFunctionName(appName);
                String env = funcEnvs.get("FAAS_PROJECT_NAME");
                AgentConfigManager.setMasterAuthAk(ak);
                AgentConfigManager.setMasterAuthSk(sk);
                IdentityConfigManager.setAppName(appName);
                IdentityConfigManager.setEnv(env);
                AgentConfigManager.setServerLess(true);
                BootAPI bootAPI = APIService.getBootApi();
                // The boot API is started once and then cleared, so a later load with credentials
                // finds null and does not start it again.
                if (bootAPI != null) {
                    bootAPI.start();
                    APIService.setBootApi(null);
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty map when the list is null.
     */
    private Map<String, String> parseAndSetEnv(ProtocolStringList envsList) {
        Map<String, String> envMap = new HashMap<>();
        if (envsList != null) {
            List<ByteString> funcEnvList = envsList.asByteStringList();
            putEnvToMap(envMap, funcEnvList);
        }
        return envMap;
    }

    private void putEnvToMap(Map<String, String> envMap, List<ByteString> envList) {
        for (ByteString env : envList) {
            String envString = env.toStringUtf8();
            // For example, "func-FAAS_TRACE_ENABLE=false" gives the key FAAS_TRACE_ENABLE and the
            // value "false". matches() needs the whole entry to fit, so other entries are skipped,
            // and a repeated key keeps its last value.
            String regEx = "func-([\\w-_.]+)=(.*)";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(envString);
            if (matcher.matches() && matcher.groupCount() == REGEX_ENV_COUNT) {
                envMap.put(matcher.group(REGEX_ENV_KEY_INDEX), matcher.group(REGEX_ENV_VALUE_INDEX));
            }
        }
    }

    public void onError(Object target, Object[] args, Throwable throwable, String traceClsName, String method) {

    }

    public void onFinally(Object target, Object[] args, Object result, String traceClsName, String method) {
        long endTime = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds since onStart; the thread-local is cleared so the thread
        // keeps no stale start.
        long timeUsed = endTime - startTime.get();
        startTime.set(null);
        ProcessInvokeInterceptor.setPreloadTime(timeUsed);
    }
}
