// Stands in for the FunctionGraph Java runtime's invoke request (a protobuf message there): the event that
// the function is called with, as the plug-in's ProcessInvokeInterceptor reads it.
package com.huawei.function.runtime.rpc.generate;

import com.google.protobuf.ByteString;

public class InvokeRequest {

    private final ByteString event;

    public InvokeRequest(ByteString event) {
        this.event = event;
    }

    public ByteString getEvent() {
        return event;
    }
}
