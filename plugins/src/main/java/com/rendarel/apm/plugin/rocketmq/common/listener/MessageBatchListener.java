/*
 * Instruments no methods of org.apache.rocketmq.common.message.MessageBatch; it only asks the
 * agent to expose the batch's messages field so the messages inside a batch can be read.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * 读取批消息中的所有消息
 *
 */
public class MessageBatchListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/rocketmq/common/message/MessageBatch");
        return set;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // An empty list means no interceptor is attached to MessageBatch.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("messages");
    }

}
