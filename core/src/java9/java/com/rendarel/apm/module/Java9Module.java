/*
 * Grants a Java agent's module access to internal packages of another module through
 * Instrumentation.redefineModule. The one-argument entry point takes java.base, the module holding
 * Object, as the source and this class's module as the target. Four packages are opened to the
 * target and three are exported to it, then the source is made to read the target. Each step is a
 * separate redefineModule call.
 */
package com.rendarel.apm.module;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Java9Module {

	public static void loadJava9Module(Instrumentation instrumentation) {
		// If the agent is loaded from the class path, this is an unnamed module, so getName below
		// returns null.
		Module targetModule = Java9Module.class.getModule();
		Module srcModule = Object.class.getModule();
		loadJava9Module(instrumentation, srcModule, targetModule);
	}

	public static void loadJava9Module(Instrumentation instrumentation, Module srcModule, Module targetModule) {

		// The packages print as a set after each module name, for example "java.base[java.lang,
		// ...]".
		LogFactory.getLogger().log(Level.SEVERE,
				"srcModule: " + srcModule.getName() + srcModule.getPackages() + " targetModule: "
						+ targetModule.getName() + targetModule.getPackages());

		// Opening permits deep reflection on non-public members. Like the exports below, it
		// applies only to targetModule.
		addOpens(instrumentation,targetModule, srcModule, "java.net");
		addOpens(instrumentation,targetModule, srcModule, "java.nio");
		addOpens(instrumentation,targetModule, srcModule, "sun.net.www");
		// the fields of HttpURLConnection that the HTTPS delegate, a subclass, reads
		addOpens(instrumentation,targetModule, srcModule, "sun.net.www.protocol.http");

		// Exports give access to public types only, with no deep reflection.
		addExports(instrumentation,targetModule, srcModule, "jdk.internal.loader");
		addExports(instrumentation,targetModule, srcModule, "jdk.internal.misc");
		addExports(instrumentation,targetModule, srcModule, "jdk.internal.module");

		// The source module reads the target, so that its woven classes can call the agent.
		instrumentation.redefineModule(srcModule, Set.of(targetModule), Map.of(), Map.of(), Set.<Class<?>>of(),
				Map.<Class<?>, List<Class<?>>>of());


	}

	/**
	 * Opens the given package of srcModule to targetModule.
	 */
	private static void addOpens(Instrumentation instrumentation, Module targetModule, Module srcModule,
			String packageName) {
		// redefineModule throws IllegalArgumentException if srcModule lacks the package. With no
		// catch here, any later steps are skipped.
		Map<String, Set<Module>> extraOpens = Map.of(packageName, Set.of(targetModule));
		Set<Module> extraReads = Set.of();
		Map<String, Set<Module>> extraExports = Map.of();
		Set<Class<?>> extraUses = Set.<Class<?>>of();
		Map<Class<?>, List<Class<?>>> extraProvides = Map.of();
		instrumentation.redefineModule(srcModule, extraReads, extraExports, extraOpens, extraUses, extraProvides);
	}

	/**
	 * Exports the given package of srcModule to targetModule.
	 */
	private static void addExports(Instrumentation inst, Module targetModule, Module srcModule, String packageName) {
		Map<String, Set<Module>> extraOpens = Map.of();
		Set<Module> extraReads = Set.of();
		// Set.of and Map.of reject null, so a null module or package name throws
		// NullPointerException.
		Map<String, Set<Module>> extraExports = Map.of(packageName, Set.of(targetModule));
		Set<Class<?>> extraUses = Set.<Class<?>>of();
		Map<Class<?>, List<Class<?>>> extraProvides = Map.of();
		inst.redefineModule(srcModule, extraReads, extraExports, extraOpens, extraUses, extraProvides);
	}

}
