/*
 * Checks four library hooks by calling into the real libraries and comparing what they return or
 * throw. Felix gets a config map whose boot delegation entry is read back after construction.
 * JBoss Modules' PropertyReadAction and Arthas's openURLConnection are reached by reflection with
 * setAccessible. Jetty's server class list is searched for one entry.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The first commit's class-loader plug-ins, woven by the agent into the real libraries.
 */
public class PluginJobsTest {

    @Test
    public void felixDelegatesAgentClassesToTheBootLoader() {
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.bootdelegation", "sun.*");
        new Felix(config);
        // The test seeds "sun.*" so the assertion also shows that the existing entry is kept and
        // the agent's package is appended after a comma.
        assertEquals("sun.*,com.rendarel.*", config.get("org.osgi.framework.bootdelegation"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jbossModulesSeeAgentPackages() throws Exception {
        Constructor<?> constructor = Class.forName("org.jboss.modules.PropertyReadAction")
                .getDeclaredConstructor(String.class, String.class);
        constructor.setAccessible(true);
        // Given "org.jboss.byteman" as its second argument, the woven action returns that value
        // with the agent's bootstrap package appended after a comma.
        String value = ((PrivilegedAction<String>) constructor.newInstance("jboss.modules.system.pkgs", "org.jboss.byteman")).run();
        assertEquals("org.jboss.byteman,com.rendarel.apm.bootstrap", value);
    }

    @Test
    public void jettyWebappsSeeAgentClasses() {
        // In Jetty's server class patterns a leading "-" marks an exclusion, so the agent's
        // classes are not hidden from web applications.
        assertTrue(Arrays.asList(new WebAppContext().getServerClasses()).contains("-com.rendarel.apm."));
    }

    @Test
    public void arthasVersionCheckIsNotSent() throws Exception {
        Method open = Class.forName("com.taobao.arthas.core.util.ArthasBanner").getDeclaredMethod("openURLConnection", String.class);
        open.setAccessible(true);
        try {
            // Unwoven, this would try the refused loopback port; woven, the URL is replaced by null.
            open.invoke(null, "http://127.0.0.1:1/arthas/api/latest_version");
        } catch (InvocationTargetException e) {
            // new URL(null) throws MalformedURLException, so any other cause, such as a refused
            // connection, fails here.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof MalformedURLException);
            return;
        }
        // Reached only if the reflective call returned normally.
        throw new AssertionError("no exception");
    }
}
