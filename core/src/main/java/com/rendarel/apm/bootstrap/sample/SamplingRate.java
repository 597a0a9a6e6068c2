/*
 * Holds a success sampling rate and an optional URL filter, both changeable after construction;
 * toString prints a missing filter as the text null.
 */
package com.rendarel.apm.bootstrap.sample;

public class SamplingRate {
    /* 成功采样率 */
    private int successSamplingRate;
    private String urlFilter;

    /**
     * Nothing is checked here: any int rate and a null filter are accepted as given.
     */
    public SamplingRate(int successSamplingRate, String urlFilter) {
        this.successSamplingRate = successSamplingRate;
        this.urlFilter = urlFilter;
    }

    public int getSuccessSamplingRate() {
        return successSamplingRate;
    }

    public void setSuccessSamplingRate(int successSamplingRate) {
        this.successSamplingRate = successSamplingRate;
    }

    public String getUrlFilter() {
        return urlFilter;
    }

    public void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    @Override
    public String toString() {
        return String.format("successSamplingRate %d urlFilter %s",
                successSamplingRate,
                null == urlFilter ? "null" : urlFilter);
    }
}
