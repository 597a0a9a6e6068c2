package com.rendarel.apm.bootstrap.log;

import java.io.File;
import java.net.URL;

/**
 * The agent's work folder: the folder above core/ that holds the core jar, else a folder under
 * the temporary directory.
 */
public final class LogPathUtils {

    private static volatile String logPath;

    private LogPathUtils() {
    }

    public static String getLogPath() {
        if (logPath == null) {
            // Computed on first use; the result always ends with a separator.
            logPath = findAgentPath() + File.separator;
        }
        return logPath;
    }

    private static String findAgentPath() {
        try {
            URL url = LogPathUtils.class.getResource("LogPathUtils.class");
            String path = url.getPath();
            // For a jar the path is like "file:/a/b/core/x.jar!/com/...", so the part before "!/"
            // gives the jar, and two parents up give "/a/b".
            if ("jar".equals(url.getProtocol()) && path.startsWith("file:")) {
                File jar = new File(new URL(path.substring(0, path.indexOf("!/"))).toURI());
                return jar.getParentFile().getParentFile().getAbsolutePath();
            }
        } catch (Exception ignored) {
        }
        // Also reached when any step above throws, for example a path with no "!/".
        return System.getProperty("java.io.tmpdir") + File.separator + "apm";
    }
}
