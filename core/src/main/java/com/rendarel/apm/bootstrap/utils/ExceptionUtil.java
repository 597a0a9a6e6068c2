/*
 * Renders a throwable and its cause chain as text in the usual stack-trace layout, one frame per
 * line, with an option to leave messages out.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The stack trace text, with the messages of the throwable and its causes left out when
     * hideMessage is set.
     */
    public static String getThrowableStackTrace(Throwable t, boolean hideMessage) {
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Throwable current = t;
        // The identity-based set ends the loop when a cause chain cycles back to a throwable
        // already printed, so each one is printed at most once.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        while (current != null && seen.add(current)) {
            if (current != t) {
                sb.append("Caused by: ");
            }
            // With no message, only the class name is written, as toString would give. Hiding
            // keeps class names only, so no message text reaches the output.
            sb.append(hideMessage || current.getMessage() == null ? current.getClass().getName() : current.toString())
                    .append('\n');
            for (StackTraceElement element : current.getStackTrace()) {
                sb.append("\tat ").append(element).append('\n');
            }
            current = current.getCause();
        }
        return sb.toString();
    }
}
