/*
 * Supplies the directories where key files are looked up. The root key home is a fixed path. The
 * work key home comes from the WORK_KEY_HOME system property or, failing that, the APP_ROOT
 * environment variable, with KEY_FOLDER appended.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public final class DefaultEnvUtil {

    private static final Logger LOGGER = LogFactory.getLogger();

    private static final String ROOT_KEY_HOME = "ROOT_KEY_HOME";

    private static final String WORK_KEY_HOME = "WORK_KEY_HOME";

    private static final String CIPHER_ROOT = "CIPHER_ROOT";

    private static final String APP_ROOT = "APP_ROOT";

    // Default key folder for work key
    private static final String KEY_FOLDER = "/etc/cipher";

    private DefaultEnvUtil() {
    }

    public static String getRootKeyHome() {

        return "/opt/cloud/cce/srv/kubernetes/";


    }

    /**
     * A set property wins even when APP_ROOT is missing, and a nonexistent APP_ROOT path is only
     * logged and still used. KEY_FOLDER is appended either way, so property /a yields
     * /a/etc/cipher.
     */
    public static String getWorkKeyHome() {

        String prop = System.getProperty(WORK_KEY_HOME);

        if (prop == null) {
            prop = System.getenv(APP_ROOT);

            if (null == prop) {
                LOGGER.severe("Param APP_ROOT does not exist.");
            } else {
                File file = new File(FilenameUtils.normalize(prop));
                if (!file.exists()) {
                    LOGGER.severe("APP_ROOT path does not exist.");
                }
            }
        }
        if (prop == null) {

            throw new IllegalArgumentException("APP_ROOT not properly set.");

        }

        return prop + KEY_FOLDER;
    }

}
