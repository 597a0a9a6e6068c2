/*
 * Tells the agent to instrument org.apache.rocketmq.client.ClientConfig. Its
 * changeInstanceNameToPID and buildMQClientId methods go to the interceptors that flag a default
 * instance name and rebuild the client id.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientConfigListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/rocketmq/client/ClientConfig");
        return set;
    }

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		// An empty parameter list selects the no-argument method; this hook must fire before
		// buildMQClientId's for the DEFAULT flag to be present.
		TransformerMethod changeInstanceNameToPID = new TransformerMethod(
				"changeInstanceNameToPID", Collections.<String> emptyList(),
				"com.rendarel.apm.plugin.rocketmq.common.interceptor.ChangeInstanceNameToPIDInterceptor");
		list.add(changeInstanceNameToPID);
		TransformerMethod buildMQClientId = new TransformerMethod("buildMQClientId",
				Collections.<String> emptyList(),
				"com.rendarel.apm.plugin.rocketmq.common.interceptor.BuildMQClientIdInterceptor");
		list.add(buildMQClientId);
		return list;
	}
	
	@Override
	public List<String> getFields() {
		// List order fixes getLopsFileds indexes, so instanceName is the element 0 that
		// ChangeInstanceNameToPIDInterceptor reads.
		return Arrays.asList("instanceName");
	}
	
	@Override
	public boolean hasAttribute() {
		// true gives ClientConfig objects the attribute map through which isDefaultInstanceName
		// and reformattedClientId are stored.
		return true;
	}

}
