/*
 * Routes MQClientAPIImpl.sendMessage to SendMessageInterceptor. Two signatures are registered that
 * are identical except for the package of SendMessageRequestHeader. This covers RocketMQ clients
 * that declare that header in either package.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MQClientAPIImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The target class is given in internal slash form, unlike the parameter types below,
        // which use dotted names.
        set.add("org/apache/rocketmq/client/impl/MQClientAPIImpl");
        return set;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        
        // Parameter types follow the target method's declaration order, twelve entries in all; an
        // entry out of place or missing means the signature no longer matches.
        List<String> params = new ArrayList<String>();
		params.add("java.lang.String");
		params.add("java.lang.String");
		params.add("org.apache.rocketmq.common.message.Message");
		params.add("org.apache.rocketmq.common.protocol.header.SendMessageRequestHeader");
		// long.class.getName() yields "long", the primitive's own name, as int.class.getName()
		// yields "int" below.
		params.add(long.class.getName());
		params.add("org.apache.rocketmq.client.impl.CommunicationMode");
		params.add("org.apache.rocketmq.client.producer.SendCallback");
		params.add("org.apache.rocketmq.client.impl.producer.TopicPublishInfo");
		params.add("org.apache.rocketmq.client.impl.factory.MQClientInstance");
		params.add(int.class.getName());
		params.add("org.apache.rocketmq.client.hook.SendMessageContext");
		params.add("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl");
		TransformerMethod sendMessage = new TransformerMethod("sendMessage",
				params, "com.rendarel.apm.plugin.rocketmq.producer.interceptor.SendMessageInterceptor");
		list.add(sendMessage);
		
        List<String> params2 = new ArrayList<String>();
		params2.add("java.lang.String");
		params2.add("java.lang.String");
		params2.add("org.apache.rocketmq.common.message.Message");
		// This is the only difference from the first list: the header comes from
		// remoting.protocol.header instead of common.protocol.header.
		params2.add("org.apache.rocketmq.remoting.protocol.header.SendMessageRequestHeader");
		params2.add(long.class.getName());
		params2.add("org.apache.rocketmq.client.impl.CommunicationMode");
		params2.add("org.apache.rocketmq.client.producer.SendCallback");
		params2.add("org.apache.rocketmq.client.impl.producer.TopicPublishInfo");
		params2.add("org.apache.rocketmq.client.impl.factory.MQClientInstance");
		params2.add(int.class.getName());
		params2.add("org.apache.rocketmq.client.hook.SendMessageContext");
		params2.add("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl");
		// Both entries share the method name and interceptor, so send calls are handled the same
		// way whichever signature the client declares.
		TransformerMethod sendMessage2 = new TransformerMethod("sendMessage",
				params2, "com.rendarel.apm.plugin.rocketmq.producer.interceptor.SendMessageInterceptor");
		list.add(sendMessage2);
		
        return list;
    }
}
