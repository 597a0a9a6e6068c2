/*
 * Java side of the native profiling agent. Its native methods work only after
 * getInstance(agentPath) has loaded two shared libraries from under the agent path, picked by the
 * current architecture. The first successful call caches the bridge, and later calls return it
 * whatever path they pass.
 */
package com.rendarel.apm.bootstrap.profiler;

public class NativeAgentBridge {

    private static NativeAgentBridge instance;

    public NativeAgentBridge() {
    }

    public native void sessionControl(byte[] request);

    public native void sendCallstackTag(CallStackTag callStackTag);

    public native void removeCallstackTag(CallStackTag callStackTag);

    public native void filterThread0(Thread thread, boolean add);

    public native int getThreadID();

    public static NativeAgentBridge getInstance() {
        // This gives a bridge only after an earlier call with a path has succeeded; before that,
        // the null path makes the other overload throw.
        return getInstance(null);
    }

    public static synchronized NativeAgentBridge getInstance(String agentPath) {
        if (instance != null) {
            return instance;
        }
        NativeAgentBridge profiler = new NativeAgentBridge();

        if (agentPath == null) {
            throw new IllegalStateException("null native-agent path");
        } else {
            // The path is joined directly to the suffix, so agentPath must end with a separator.
            String aspLibLocation = agentPath + "native-agent/" + Arch.current().name()
                    + "/async-profiler/lib/libasyncProfiler.so";
            String cnpLibLocation = agentPath + "native-agent/" + Arch.current().name()
                    + "/libcnp-native-agent.so";

            // The async-profiler library loads before the agent library. If either load throws,
            // instance stays unset and a later call tries again.
            System.load(aspLibLocation);
            System.load(cnpLibLocation);
        }

        instance = profiler;
        return profiler;
    }

}
