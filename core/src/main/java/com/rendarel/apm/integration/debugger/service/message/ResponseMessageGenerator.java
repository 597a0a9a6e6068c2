/*
 * Wraps a serialized debugger response in an outbound Message with a fresh header of data type
 * DEBUGGER, type 20 and the request's message id.
 */
package com.rendarel.apm.integration.debugger.service.message;

import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.access.inbound.ProfileMessageHeader;

public class ResponseMessageGenerator {
  public Message generateResponseMessage(final Message msg,
      final PDebuggerResponse response) {
    ProfileMessageHeader profileMessageHeader = new ProfileMessageHeader();
    profileMessageHeader.setDataType("DEBUGGER");
    Message message = new Message();
    message.setHeader(profileMessageHeader.toBytes());
    message.setType((short) 20);
    message.setBody(response.toByteArray());
    // Copying the id from the incoming message ties this reply to its request; nothing else is
    // read from the incoming message.
    message.setMessageId(msg.getMessageId());
    return message;
  }
}
