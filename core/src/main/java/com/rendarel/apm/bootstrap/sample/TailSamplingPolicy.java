package com.rendarel.apm.bootstrap.sample;

/**
 * Tail sampling settings; all fields are public and nullable.
 */
public class TailSamplingPolicy {
    public Integer policyId;
    public Integer successSamplingRate;

    public Integer errorSamplingRate;
    public Integer slowSamplingRate;
    public Integer slowThreshold;

    public String urlFilter;

    @Override
    public String toString() {
        // Any field may be null here; a null Integer is formatted by %d as "null", and
        // urlFilter is handled explicitly.
        return String.format("|policyId: %d|successSamplingRate %d|errorSamplingRate %d|slowSamplingRate %d|slowThreshold %d|urlFilter %s|", policyId,
                successSamplingRate,
                errorSamplingRate,
                slowSamplingRate,
                slowThreshold,
                null == urlFilter ? "null" : urlFilter);
    }
}
