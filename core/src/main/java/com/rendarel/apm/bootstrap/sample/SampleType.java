package com.rendarel.apm.bootstrap.sample;

/**
 * How calls are chosen for tracing: automatic (a quota per period, with separate quotas for the
 * sources that were slow or failed in the last period), all, a number per period (frequency), or
 * a percentage.
 */
public enum SampleType {

    automatic, all, frequency, percentage;

    /**
     * The constant's name, such as "frequency", is its string form.
     */
    public String value() {
        return name();
    }
}
