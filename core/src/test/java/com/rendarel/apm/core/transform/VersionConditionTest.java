/*
 * Checks ApmTransformer.versionMatches: x matches any number in its place, trailing qualifiers
 * such as RELEASE are ignored, and a version with no numbers fails.
 */
package com.rendarel.apm.core.transform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The patterns of @ConditionOnVersion, as the lettuce and redisson listeners write them.
 */
public class VersionConditionTest {

    @Test
    public void xStandsForAnyNumberAndQualifiersAreIgnored() {
        assertTrue(ApmTransformer.versionMatches("5.x.x", "5.3.7.RELEASE"));
        assertTrue(ApmTransformer.versionMatches("3.x.x", "3.17.7"));
        assertFalse(ApmTransformer.versionMatches("6.x.x", "5.3.7.RELEASE"));
        // Numbers compare whole, so 5 does not match the leading 15.
        assertFalse(ApmTransformer.versionMatches("5.x.x", "15.0.1"));
        assertFalse(ApmTransformer.versionMatches("5.x.x", "unknown"));
    }
}
