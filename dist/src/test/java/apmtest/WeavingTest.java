/*
 * Checks the weaving rules of WeaveListener and WeaveEverythingListener by calling the woven test
 * classes and reading what RecordingInterceptor recorded. Its static CALLS and TARGETS lists are
 * shared by all tests, so clear empties them before each test and again wherever construction
 * would add entries.
 */
package apmtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The weaving rules, on test classes that WeaveListener names.
 */
public class WeavingTest {

    /**
     * Class names are reported in internal form, with slashes.
     */
    private static final String GREET = "apmtest/WeaveTarget.greet";

    @Before
    public void clear() {
        RecordingInterceptor.CALLS.clear();
        RecordingInterceptor.TARGETS.clear();
    }

    @Test
    public void callbacksGetTargetArgumentsResultAndException() {
        WeaveTarget target = new WeaveTarget("n");
        // WeaveListener also hooks the String constructor with the recording interceptor, so the
        // lists are cleared after construction to leave only greet's two calls.
        clear();
        assertEquals("n:ax2", target.greet("a", 2));
        assertEquals(Arrays.asList("start " + GREET + " [a, 2]", "finally " + GREET + " [a, 2]=n:ax2"),
                RecordingInterceptor.CALLS);
        assertSame(target, RecordingInterceptor.TARGETS.get(0));
        assertSame(target, RecordingInterceptor.TARGETS.get(1));
        clear();
        try {
            target.fail("boom");
            fail("not rethrown");
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        assertEquals(Arrays.asList("start apmtest/WeaveTarget.fail [boom]",
                "error apmtest/WeaveTarget.fail java.lang.IllegalStateException: boom",
                "finally apmtest/WeaveTarget.fail [boom]=null"), RecordingInterceptor.CALLS);
        clear();
        assertEquals(8L, WeaveTarget.twice(4L));
        // CALLS.get(0) is the start entry; the finally entry shows 4 doubled to 8.
        assertEquals("finally apmtest/WeaveTarget.twice [4]=8", RecordingInterceptor.CALLS.get(1));
        // twice is static, so the target passed to onStart is null.
        assertNull(RecordingInterceptor.TARGETS.get(0));
    }

    @Test
    public void nonEmptyStartResultReplacesArguments() {
        // For the argument "replace-me", the recording interceptor's onStart returns other
        // arguments, which greet uses instead: "replaced" and 3, not "replace-me" and 1.
        assertEquals("n:replacedx3", new WeaveTarget("n").greet("replace-me", 1));
    }

    @Test
    public void constructorHookRunsAfterSuperWithAttributeAndFields() {
        WeaveTarget target = new WeaveTarget("n");
        assertEquals("n", ((TransformAccess) target).getLopsAttribute());
        assertArrayEquals(new Object[]{"n", null, "base"}, ((AttributeAccess) target).getLopsFileds());
    }

    @Test
    public void parameterListsSelectOverloads() {
        WeaveTarget target = new WeaveTarget("n");
        clear();
        target.overloaded();
        target.overloaded(1);
        target.noArg();
        target.noArg(1);
        target.strings(new String[]{"a"});
        target.bytes(new byte[]{1});
        // overloaded matches both overloads through its null list, noArg only the no-argument one,
        // and strings and bytes their array overloads.
        assertEquals(Arrays.asList("overloaded [] ", "overloaded [1] ", "noArg [] ", "strings ", "bytes "), started());
    }

    @Test
    public void excludedNamesFormHooksOtherMethodsOnly() {
        WeaveEverything everything = new WeaveEverything();
        everything.first();
        everything.second();
        everything.excluded();
        List<String> started = new ArrayList<String>();
        for (String call : RecordingInterceptor.CALLS) {
            if (call.startsWith("start apmtest/WeaveEverything.")) {
                started.add(call.substring("start apmtest/WeaveEverything.".length()));
            }
        }
        // The constructor and excluded start nothing, so only first and second appear.
        assertEquals(Arrays.asList("first []", "second []"), started);
    }

    @Test
    public void failingInterceptorLeavesTheCallAlone() {
        assertEquals("safe", new WeaveTarget("n").safe());
    }

    @Test
    public void oneInterceptorInstancePerClassAndLoader() {
        WeaveTarget target = new WeaveTarget("n");
        target.greet("a", 1);
        target.overloaded();
        WeaveTarget.twice(1L);
        // INSTANCES is never reset, so one instance serves every hooked method of WeaveTarget
        // across all tests, static ones included.
        assertEquals(1, RecordingInterceptor.INSTANCES.get());
    }

    private static List<String> started() {
        List<String> started = new ArrayList<String>();
        for (String call : RecordingInterceptor.CALLS) {
            if (call.startsWith("start apmtest/WeaveTarget.")) {
                String rest = call.substring("start apmtest/WeaveTarget.".length());
                // Array arguments are cut at the first space, so a strings call becomes "strings
                // "; other entries get a trailing space, so "overloaded [1]" becomes "overloaded
                // [1] ".
                started.add(rest.startsWith("strings") || rest.startsWith("bytes") ? rest.substring(0, rest.indexOf(' ') + 1) : rest + " ");
            }
        }
        return started;
    }
}
