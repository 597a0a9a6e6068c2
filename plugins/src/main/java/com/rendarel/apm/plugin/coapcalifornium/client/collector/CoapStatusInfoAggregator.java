/*
 * Counts responses for each status string and keeps a URL for each status.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.coapcalifornium.CollectorNames;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStatusInfoStats;

public class CoapStatusInfoAggregator extends SinglePrimaryKeyAggregator<CoapStatusInfoStats>{

	public String getName() {		
		return CollectorNames.COAP_STATUS_INFO;
	}

	@Override
	protected String primaryKey() {
		return "statusInfo";
	}

	@Override
	protected Class<CoapStatusInfoStats> getValueType() {
		return CoapStatusInfoStats.class;
	}
	
	public void onStatusInfo(String url, String statusInfo) {
		
		if (!isEnable) {
			return;
		}
		

		CoapStatusInfoStats value = getValue(statusInfo);
		// Each call adds one to this status's count and overwrites the stored URL, so only the
		// latest URL for each status remains.
		value.getCount().incrementAndGet();
		value.getUrl().set(url);
	}

}
