/*
 * Reads agent files from disk: a properties file decoded as UTF-8, a whole text file, and the jar
 * files in a folder as URLs, which the agent's premain turns into plug-in class loaders. Read
 * failures are logged as warnings and give empty results instead of exceptions.
 */
package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the file's properties, empty when it cannot be read
     */
    public static Properties readFilePropertyByPath(String path) {
        Properties properties = new Properties();
        // Loading through a UTF-8 Reader rather than an InputStream lets the file hold non-Latin-1
        // text. Both streams are closed in reverse order when the block ends.
        try (InputStream in = new FileInputStream(path);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            LogFactory.getLogger().log(Level.WARNING, "read properties failed: " + path);
        }
        return properties;
    }

    /**
     * @return the whole file, empty when it cannot be read
     */
    public static String readFile(String path) {
        try {
            // The whole file is held in memory and decoded as UTF-8.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogFactory.getLogger().log(Level.WARNING, "read file failed: " + path);
            return "";
        }
    }

    /**
     * @return the jars in the folder
     */
    public static List<URL> getLibUrl(String dir) {
        List<URL> urls = new ArrayList<URL>();
        // listFiles gives null when dir is missing or is not a folder; the result is then an empty
        // list.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files whose names end in .jar are taken, with a case-sensitive test.
                // Subfolders are not searched, and the order is whatever listFiles returns.
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    try {
                        // A file whose URL cannot be formed is skipped without a log entry.
                        urls.add(file.toURI().toURL());
                    } catch (MalformedURLException ignored) {
                    }
                }
            }
        }
        return urls;
    }
}
