package com.rendarel.apm.integration.access;

/**
 * One message of the access channel: a type, a header, a body, and an id that a reply repeats.
 */
public class Message {

    /**
     * Harvested metrics, agent to server.
     */
    public static final short TYPE_METRIC = 1;

    /**
     * Collector parameters, server to agent.
     */
    public static final short TYPE_PARAMETER = 2;

    /**
     * Finished span events, agent to server.
     */
    public static final short TYPE_EVENT = 3;

    /**
     * A debugger request, server to agent, and its reply with the request's id.
     */
    public static final short TYPE_DEBUGGER = 20;

    /**
     * A profiling session control request, server to agent, and the profiler's responses.
     */
    public static final short TYPE_PROFILER_CONTROL = 21;

    /**
     * Profiling data, agent to server.
     */
    public static final short TYPE_PROFILER_DATA = 22;

    /**
     * Sent as a short and used as the key of the handler map.
     */
    private short type;

    /**
     * Header and body start empty rather than null, because write sends their lengths.
     */
    private byte[] header = new byte[0];

    private byte[] body = new byte[0];

    /**
     * 0 marks a message without an id. send gives it a new one.
     */
    private long messageId;

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
