/*
 * Installs two Javassist class file transformers that rewrite Arthas classes in the running JVM.
 * One puts a return at the start of ArthasBootstrap.bind so that the rest of its body never runs.
 * The other makes two bytekit classes on the boot class path fall back to the system class loader
 * wherever Class.getClassLoader gives null. addInterceptors registers both, then retransforms the
 * bytekit classes, loading them first if needed, so they are changed whether or not they were
 * already loaded.
 */
package com.rendarel.apm.integration.debugger.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class ArthasInterceptors {
	    /**
	     * Acts on any class whose internal name ends in server/ArthasBootstrap, whatever loader
	     * defines it; insertAt(0, ...) places the return before the first source line of bind.
	     */
	    private static final class ArthasBootstrapIntercetor implements ClassFileTransformer {

	        @Override
	        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
	            try {
	                if (className != null && className.endsWith("server/ArthasBootstrap")) {
	                    // A pool with no parent resolves the types bind refers to through the
	                    // defining loader first and then the system class path.
	                    ClassPool pool = new ClassPool(null);
	                    LoaderClassPath classPath = new LoaderClassPath(loader);
	                    pool.appendClassPath(classPath);
	                    pool.appendSystemPath();
	                    InputStream ins = new ByteArrayInputStream(classfileBuffer);
	                    // The class is built from the incoming buffer, so the edit applies to
	                    // exactly the bytes being loaded.
	                    CtClass cc = pool.makeClass(ins);
	                    CtMethod method = cc.getDeclaredMethod("bind");
	                    method.insertAt(0, "if(true) return ;");
	                    return cc.toBytecode();
	                }
	                return classfileBuffer;
	            } catch (Throwable t) {
	                // A missing bind method also ends here; the JVM treats a transformer that
	                // throws as one returning null, so the class then loads unchanged.
	                throw new RuntimeException(t);
	            }
	        }
	    }

	    /**
	     * Arthas's bytekit reads Arthas's interceptor classes through their class loader, which is null
	     * on the boot class path where the agent puts Arthas: there the system class loader, which
	     * asks the boot loader first, stands in.
	     */
	    private static final class BootLoaderInterceptor implements ClassFileTransformer {

	        /**
	         * Internal, slash-separated names, as transform receives them; addInterceptors turns
	         * them into binary names to load them.
	         */
	        private static final Set<String> CLASSES = new HashSet<String>(Arrays.asList(
	                "com/alibaba/bytekit/asm/interceptor/annotation/InterceptorParserUtils",
	                "com/alibaba/bytekit/utils/AsmUtils"));

	        @Override
	        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
	            // Only boot-loader classes (loader null) named in the set are edited; returning
	            // null keeps the bytes as they are.
	            if (loader != null || !CLASSES.contains(className)) {
	                return null;
	            }
	            try {
	                ClassPool pool = new ClassPool(null);
	                pool.appendClassPath(new ClassClassPath(Object.class));
	                CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
	                cc.instrument(new ExprEditor() {
	                    @Override
	                    public void edit(MethodCall call) throws CannotCompileException {
	                        if ("java.lang.Class".equals(call.getClassName()) && "getClassLoader".equals(call.getMethodName())) {
	                            // $proceed($$) makes the original call and $_ holds its result, so
	                            // a null loader becomes the system class loader and any other
	                            // loader passes through.
	                            call.replace("{ $_ = $proceed($$); if ($_ == null) { $_ = ClassLoader.getSystemClassLoader(); } }");
	                        }
	                    }
	                });
	                return cc.toBytecode();
	            } catch (Throwable t) {
	                LogFactory.getLogger().log(Level.WARNING, className + " not changed", t);
	                return null;
	            }
	        }
	    }

	    public static final void addInterceptors(Instrumentation instrumentation) {
	        // Added without retransform capability, so it sees only classes loaded or redefined
	        // after this point.
	        instrumentation.addTransformer(new ArthasBootstrapIntercetor());
	        // Arthas loads these inside its own transformers, where no transformer is called: they are
	        // loaded (or changed, if already loaded) here
	        instrumentation.addTransformer(new BootLoaderInterceptor(), true);
	        for (String name : BootLoaderInterceptor.CLASSES) {
	            try {
	                // A null loader with no initialization loads the class from the boot path
	                // without running its static code; retransformation starts again from the
	                // original bytes, so a class edited as it loads here is not edited twice.
	                instrumentation.retransformClasses(Class.forName(name.replace('/', '.'), false, null));
	            } catch (Throwable t) {
	                LogFactory.getLogger().log(Level.WARNING, name + " not changed: trace, stack and watch will fail", t);
	            }
	        }
	    }
	}
