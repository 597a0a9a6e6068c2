/*
 * Reports Log4j2 log calls at error level to the exception collector, and writes the current
 * trace, span and global trace ids into the thread's ThreadContext. onStart runs before logMessage
 * on an instrumented logger and reads the logger's name and message factory through
 * AttributeAccess. It then refreshes the thread context via setMDC, turns the message argument
 * into text plus a throwable, and hands them to ExceptionCollector.onError. onFinally clears the
 * collector context after every call, whatever onStart did.
 */
package com.rendarel.apm.plugin.exception.log4j2.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory2;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.util.LambdaUtil;
import org.apache.logging.log4j.util.MessageSupplier;

public class Log4j2Interceptor implements Interceptor {

    /**
     * Jar version of the logger's library. It is looked up on the first call that reaches the
     * check and then passed to ExceptionCollector.
     */
    private String version;

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        if (object instanceof AttributeAccess) {
            Object[] fields = ((AttributeAccess) object).getLopsFileds();
            // fields[0] is the logger name and fields[1] its message factory, in the order
            // Log4j2Listener.getFields lists them. A factory of another type leaves messageFactory
            // null, so the CharSequence branch below is skipped.
            String logName = (String) fields[0];
            MessageFactory2 messageFactory = null;
            if (fields[1] instanceof MessageFactory2) {
                messageFactory = (MessageFactory2) fields[1];
            }

            if (!ExceptionCollector.hasContext()) {
                // args[3] is the message argument. A null message skips both the ThreadContext
                // update and error reporting.
                if (null != args[3]) {
                    setMDC();
                    String msg = "";
                    Throwable throwable = null;
                    Level level = null;
                    if(args[1] instanceof Level){
                        level = (Level)args[1];
                    }
                    // Log4j2 gives more severe levels smaller intLevel values, so ERROR (200) and
                    // FATAL (100) pass, while WARN (300) is skipped. A non-Level args[1] leaves
                    // level null and is skipped too.
                    if(level != null && level.intLevel() <= StandardLevel.ERROR.intLevel()){
                        // If several arguments are Throwables, the last one wins. The
                        // message-based branches below replace it with the message's own
                        // throwable, which may be null.
                        for (Object arg : args) {
                            if (arg instanceof Throwable) {
                                throwable = (Throwable) arg;
                            }
                        }

                        // Each branch yields the formatted text. A MessageSupplier is only invoked
                        // here, after the level check has passed.
                        if (args[3] instanceof String) {
                            msg = (String) args[3];
                        } else if (args[3] instanceof MessageSupplier) {
                            Message message = LambdaUtil.get((MessageSupplier) args[3]);
                            msg = message.getFormattedMessage();
                            throwable = message.getThrowable();
                        } else if (args[3] instanceof Message) {
                            Message message = (Message) args[3];
                            msg = message.getFormattedMessage();
                            throwable = message.getThrowable();
                        } else if (null != messageFactory &&  args[3] instanceof CharSequence) {
                            Message message = messageFactory.newMessage(args[3]);
                            throwable = message.getThrowable();
                            msg = message.getFormattedMessage();
                        } else {
                            msg = args[3].toString();
                        }
                        // The category is "log4j2_" plus the level name, for example
                        // "log4j2_ERROR".
                        ExceptionCollector.onError(logName, "log4j2_" + level.name(), msg, throwable);
                    }
                }
            }

            if (version == null) {
                // The version is taken from the protection domain of the logger object's class,
                // that is, where that class was loaded from.
                version = Util.getJarVersionFromProtectionDomain(object.getClass().getProtectionDomain());
                ExceptionCollector.setLog4j2Version(version);
            }
        }

        return new Object[0];
    }

    //将当前的traceid、spanid和gtraceid写入ThreadContext, 没有时移除旧值
    private void setMDC() {
        try {
            // Probes whether ThreadContext is usable. If the call throws, the thread context is
            // left untouched.
            ThreadContext.getContext();
        } catch (Exception e) {
            return;
        }
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        String traceId = null;
        String spanId = null;
        if (spanEvent != null) {
            traceId = spanEvent.getTraceId();
            spanId = spanEvent.getSpanId();
        }
        String gtraceId = TraceCollector.getVirtualTraceId();
        // The span id is written only together with a trace id. With no trace id, both keys are
        // removed so that ids from an earlier trace on this thread are not carried into this log
        // call.
        if (traceId != null) {
            //写入apm-traceid
            ThreadContext.put("apm-traceid", traceId);
            ThreadContext.put("apm-spanid", spanId);
        } else {
            if (ThreadContext.get("apm-traceid") != null) {
                ThreadContext.remove("apm-traceid");
            }
            if (ThreadContext.get("apm-spanid") != null) {
                ThreadContext.remove("apm-spanid");
            }
        }

        // The global trace id is handled independently of whether a span event exists.
        if (gtraceId != null) {
            //写入apm-gtraceid
            ThreadContext.put("apm-gtraceid", gtraceId);
        } else {
            if (ThreadContext.get("apm-gtraceid") != null) {
                ThreadContext.remove("apm-gtraceid");
            }
        }

    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // Runs after every logMessage call, including ones that reported nothing. A failure to
        // clear is logged at SEVERE instead of propagating into the application's logging call.
        try {
            ExceptionCollector.clearContext();
        } catch (Exception e1) {
            LogFactory.getLogger().log(com.rendarel.apm.bootstrap.log.Level.SEVERE, "Log4j2Interceptor onFinally", e1);
        }
    }

}
