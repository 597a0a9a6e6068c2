/*
 * Stand-in for libasyncProfiler.so, the sampling profiler library that the profiler's native agent
 * uses, which cannot be had. NativeAgentBridge only loads it before libcnp-native-agent.so, so this
 * stand-in is empty. Built by dist/pom.xml into native-agent/<arch>/async-profiler/lib/.
 */
