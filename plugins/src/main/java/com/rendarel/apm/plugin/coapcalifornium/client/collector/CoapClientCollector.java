/*
 * The single collector for the CoAP client, with static entry points that forward to its
 * aggregators. Class initialization creates INSTANCE and the three aggregators, then the static
 * block adds the aggregators to INSTANCE and registers it, so the first use of the class does this
 * setup. The map that onStart returns carries the stats object and start time that are later
 * passed into conRequestOnResponseClose or nonRequestSent.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.plugin.coapcalifornium.CoapUtils;
import com.rendarel.apm.plugin.coapcalifornium.CollectorNames;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.Map;

public class CoapClientCollector extends Collector {
	public static final CoapClientCollector INSTANCE = new CoapClientCollector();
	
	/**
	 * These are initialized after INSTANCE but before the static block runs, so they are non-null
	 * when the block adds them.
	 */
	private static final CoapClientAggregator COAP_CLIENT_AGGREGATOR = new CoapClientAggregator();
	private static final CoapStatusInfoAggregator COAP_STATUS_INFO_AGGREGATOR = new CoapStatusInfoAggregator();
	private static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();
	
	static {
		INSTANCE.addModelAggregator(COAP_CLIENT_AGGREGATOR);
		INSTANCE.addModelAggregator(COAP_STATUS_INFO_AGGREGATOR);
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
		
		INSTANCE.register();
	}
	
	
	/**
	 * 为CoapClient收集器设置版本
	 * @param version 版本
	 */
	public static void setVersion(String version) {
		VERSION_AGGREGATOR.setVersion(version);
	}
	
	/**
	 * Request开始
	 * @param requestUri 请求的URI 
	 * @param requestType 请求类型（CON/NON）
	 * @return collectorContext
	 */
	public static Map<String, Object> onStart(String requestUri, String requestType,String methodType) {
		// The query is stripped, so "/a?x=1" and "/a?x=2" both become "/a" and share one stats
		// entry.
		requestUri = CoapUtils.trimSuffix(requestUri);
		if (requestUri != null) {
			return COAP_CLIENT_AGGREGATOR.onStart(requestUri, requestType, methodType);
		} else {
			return null;
		}
	}

	/**
	 * 接受到响应状态码
	 * @param statusInfo 响应状态码
	 * @param url 访问路径
	 */
	public static void onStatusInfo(boolean isSuccess,String statusInfo,String url, CoapStats stats, String traceId) {
		// Every status is counted, and only a failure also adds to the request's error count.
		COAP_STATUS_INFO_AGGREGATOR.onStatusInfo(url, statusInfo);
		if(!isSuccess) {
			COAP_CLIENT_AGGREGATOR.onError(stats, traceId);
		}
		
	}

	/**
	 * 确认消息onLoad
	 * @param isSuccess 
	 * @param stats 统计
	 * @param startTime 调用时间
	 * @param envId 环境ID
	 * @param traceId traceId
	 */
	public static void conRequestOnResponseClose(boolean isSuccess, CoapStats stats, Long startTime, String envId, String traceId) {
		COAP_CLIENT_AGGREGATOR.conRequestOnResponseClose(isSuccess, stats, startTime, envId, traceId);
	}
	
	/**
	 * 非确认消息已发送时
	 * @param stats 统计
	 * @param startTime 调用时间
	 */
	public static void nonRequestSent(CoapStats stats, Long startTime) {
		COAP_CLIENT_AGGREGATOR.nonRequestSent(stats, startTime);
	}
	
	/**
	 * Takes no parameters; the map is ignored.
	 */
	public void parseParameter(Map<String, String> parameters) {
		

	}

	public String getCollectorName() {
        return CollectorNames.COAP_CALIFORNIUM_CLIENT;
    }
}
