package com.rendarel.apm.bootstrap.commons;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A listener so marked applies only to a library whose version matches one of the patterns, where
 * x stands for any number ("5.x.x").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionOnVersion {

    /**
     * Matching any one pattern is enough; {"4.x.x", "5.x.x"} covers both major versions.
     */
    String[] versions();
}
