/*
 * A sample filter that accepts every message, whatever the URL or method type.
 */
package com.rendarel.apm.plugin.paho.mqttv3;

import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class PahoV3SampleFilter implements SampleFilter {

    public boolean sample(String url, String methodType) {
        return true;
    }

}
