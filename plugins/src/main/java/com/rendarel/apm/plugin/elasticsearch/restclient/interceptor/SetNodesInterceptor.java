/*
 * Wraps the RestClient methods that replace its node list: setNodes with a Collection and setHosts
 * with an HttpHost array, as RestClientListener registers them. When the collector is enabled, the
 * call is bracketed by TraceCollector.onStart under the EsRestClient tag and
 * TraceCollector.onFinally. After the call, the nodes go to ClientObjectHolder.saveEsNodes. The
 * string it returns is stored as an esClusterNodes attribute on the connection manager. The
 * manager is reached through the client's async HTTP client, read via AttributeAccess field slots.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.elasticsearch.restclient.ClientObjectHolder;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

import java.util.Collection;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class SetNodesInterceptor implements Interceptor {
	
	/**
	 * Reads the jar versions of RestClient and RestHighLevelClient once, when the interceptor is
	 * created. If RestHighLevelClient cannot be loaded at that point, its version is not recorded.
	 */
	public SetNodesInterceptor() {
		EsRestClientCollector.setRestClientVersion(Util.getJarVersionFromProtectionDomain(RestClient.class.getProtectionDomain()));
		try {
			EsRestClientCollector.setRestHighLevelClientVersion(Util.getJarVersionFromProtectionDomain(RestHighLevelClient.class.getProtectionDomain()));
		} catch (NoClassDefFoundError highLevelClientMissing) {
			// Only the low-level client is present; no high-level client version to record.
		}
	}

	@Override
	public Object[] onStart(Object invokeObject, Object[] args, String className, String methodName) {
		
		try {
			// The trace is opened only when the collector is enabled. An empty array is returned
			// either way.
			if(EsRestClientCollector.INSTANCE.isEnable()) {
				TraceCollector.onStart(className, methodName, "EsRestClient");
			}
		} catch (Exception setNodesException) {
			LogFactory.getLogger().log(Level.SEVERE, "", setNodesException);
		}
		
		return new Object[0];
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onError(Object invokeObject, Object[] args, Throwable t, String className, String methodName) {

	}

	@Override
	public void onFinally(Object invokeObject, Object[] args, Object returnValue, String className, String methodName) {
		
		try {
			// The node bookkeeping below runs whether or not the collector is enabled; only the
			// trace close at the end checks the flag. If the hooked object is not a RestClient,
			// the cast throws, and the exception is caught and logged.
			RestClient riginObj = (RestClient) invokeObject;
			String clusterNodes = null;
			// A Collection arrives through setNodes and an HttpHost[] through setHosts. Any other
			// first argument leaves clusterNodes null, so nothing is attached.
			if (args[0] instanceof Collection<?>) {
				clusterNodes = ClientObjectHolder.saveEsNodes(riginObj, (Collection) args[0]);
			} else if (args[0] instanceof HttpHost[]) {
				clusterNodes = ClientObjectHolder.saveEsNodes(riginObj, (HttpHost[])args[0]);
			}
			
			if (clusterNodes != null) {
                // Slot 1 of the RestClient's attribute fields is cast to CloseableHttpAsyncClient.
                // RestClientListener.getFields lists blacklist and client in that order.
                CloseableHttpAsyncClient closeableHttpAsyncClient= (CloseableHttpAsyncClient) ((AttributeAccess) riginObj).getLopsFileds()[1];

                // The connection manager is reached only when the async client also implements
                // AttributeAccess; its slot 0 is cast to NHttpClientConnectionManager. Otherwise
                // the nodes string is not attached anywhere.
                if (closeableHttpAsyncClient instanceof AttributeAccess) {
                    NHttpClientConnectionManager connectionManager = (NHttpClientConnectionManager) ((AttributeAccess) closeableHttpAsyncClient).getLopsFileds()[0];
                    TransformAccessUtils.saveToLopsAttributeMap(connectionManager, "esClusterNodes", clusterNodes);
                }
			}
			
			// This closes the trace that onStart opened under the same enabled check.
			if(EsRestClientCollector.INSTANCE.isEnable()) {
				TraceCollector.onFinally();
			}
		} catch (Exception setNodesException) {
			LogFactory.getLogger().log(Level.SEVERE, "", setNodesException);
		}
		
	}
}
