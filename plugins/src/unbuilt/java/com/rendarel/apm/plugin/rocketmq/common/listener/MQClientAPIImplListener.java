/*
 * Tells the agent which RocketMQ client class to instrument and which of its methods to hook.
 * getClasses names the target class in slash-separated internal form, while getTransformerMethod
 * pairs the method name and its ordered parameter types with an interceptor class named in dotted
 * form.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Intercepts MQClientAPIImpl.sendMessage of the RocketMQ client.
 */
public class MQClientAPIImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // A new set is built on each call and holds one class name.
        Set<String> set = new HashSet<String>();
        set.add("org/apache/rocketmq/client/impl/MQClientAPIImpl");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Parameter types are listed in declaration order as dotted names; there are twelve.
        List<String> sendMsgParams = new ArrayList<String>();
        sendMsgParams.add("java.lang.String");                                             //addr
        sendMsgParams.add("java.lang.String");                                             //brokerName
        sendMsgParams.add("org.apache.rocketmq.common.message.Message");                   //msg
        sendMsgParams.add("org.apache.rocketmq.common.protocol.header.SendMessageRequestHeader");//requestHeader
        // long.class.getName() and int.class.getName() yield the plain primitive names "long" and
        // "int".
        sendMsgParams.add(long.class.getName());                                           //timeoutMillis
        sendMsgParams.add("org.apache.rocketmq.client.impl.CommunicationMode");            //communicationMode
        sendMsgParams.add("org.apache.rocketmq.client.producer.SendCallback");             //sendCallback
        sendMsgParams.add("org.apache.rocketmq.client.impl.producer.TopicPublishInfo");    //topicPublishInfo
        sendMsgParams.add("org.apache.rocketmq.client.impl.factory.MQClientInstance");     //instance
        sendMsgParams.add(int.class.getName());                                            //retryTimesWhenSendFailed
        sendMsgParams.add("org.apache.rocketmq.client.hook.SendMessageContext");//context
        sendMsgParams.add("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl");//DefaultMQProducerImpl
        // The interceptor is referenced by class name only, so this class does not load it.
        TransformerMethod sendMessage = new TransformerMethod("sendMessage", sendMsgParams,
                "com.rendarel.apm.plugin.rocketmq.producer.interceptor.SendMessageInterceptor");
        list.add(sendMessage);
        return list;
    }

}
