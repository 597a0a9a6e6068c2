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
        // Every Integer field must be non-null here or intValue throws NullPointerException; only
        // urlFilter may be null.
        return String.format("|policyId: %d|successSamplingRate %d|errorSamplingRate %d|slowSamplingRate %d|slowThreshold %d|urlFilter %s|", policyId.intValue(),
                successSamplingRate.intValue(),
                errorSamplingRate.intValue(),
                slowSamplingRate.intValue(),
                slowThreshold.intValue(),
                null == urlFilter ? "null" : urlFilter);
    }
}
