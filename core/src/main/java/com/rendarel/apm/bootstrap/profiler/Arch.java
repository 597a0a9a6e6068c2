package com.rendarel.apm.bootstrap.profiler;

import java.util.Locale;

/**
 * The processor architecture; its name is the folder of the native libraries.
 */
public enum Arch {
    x86_64,
    aarch64;

    public static Arch current() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any other value, including an unset property, is treated as x86_64.
        return arch.equals("aarch64") || arch.equals("arm64") ? aarch64 : x86_64;
    }
}
