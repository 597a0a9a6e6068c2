package com.rendarel.apm.bootstrap.sample;

import com.rendarel.apm.bootstrap.utils.StringUtils;

/**
 * A sampling rule, read from the server's parameters (also as JSON): the sample type (a
 * {@link SampleType} value, null for automatic), and the percentage or the count per period it
 * uses. Numbers are kept as the strings given.
 */
public class SampleConfig {

    /**
     * Kept as the raw string; callers compare it with SampleType values.
     */
    private String sampleType;

    private String percentage;

    private String periodCount;

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    /**
     * @return the percentage, 0 when absent or not a number
     */
    public int getPercentage() {
        // No range check is made here.
        return StringUtils.string2Int(percentage, 0);
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * @return the count per period, 0 when absent or not a number
     */
    public int getPeriodCount() {
        // An absent or unparsable count reads the same as an explicit 0.
        return StringUtils.string2Int(periodCount, 0);
    }

    public void setPeriodCount(String periodCount) {
        this.periodCount = periodCount;
    }
}
