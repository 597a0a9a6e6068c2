/*
 * Status-code stats for CoAP that add nothing to the inherited status-code counting.
 */
package com.rendarel.apm.plugin.coapcalifornium.stats;

import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeStats;

public class CoapStatusInfoStats extends DefaultStatusCodeStats {

    public CoapStatusInfoStats() {
        super();
    }

}
