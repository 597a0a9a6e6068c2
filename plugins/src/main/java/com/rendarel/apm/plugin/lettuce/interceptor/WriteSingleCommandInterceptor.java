/*
 * Hooks a Lettuce command write on a Netty channel and, once the write returns, attaches a
 * completion callback to the command that records Redis stats and fills in a span event. onFinally
 * unwraps decorator layers to reach the root Command and reads the span event from the stats
 * accessor attached to it. It then registers an OnCompleteConsumer that captures the start time.
 * When the command completes, the consumer measures argument and result sizes, tags the span,
 * reports success, hit or error to RedisCollector, and sends the span. A shared flag switches
 * callback registration from the BiConsumer overload to the Consumer overload for good once the
 * BiConsumer overload is found to be missing.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.FutureStatsAccessor;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.AgentUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import io.lettuce.core.protocol.Command;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.DecoratedCommand;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.channel.ChannelHandlerContext;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class WriteSingleCommandInterceptor implements Interceptor {
    public static final int BLOB_THRESHOLD = 1000;
    /**
     * Set to true the first time onComplete(BiConsumer) throws NoSuchMethodError and never reset,
     * so later calls on this instance skip the failing attempt.
     */
    public boolean compatibleFlag = Boolean.FALSE;

    /**
     * Nothing is prepared before the write; all work happens in onFinally and the completion
     * callback.
     */
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    /**
     * Errors thrown by the write itself go to the current trace, but only while the Redis
     * collector is enabled.
     */
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(e);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        RedisCommand command = (RedisCommand) args[1];
        String method = command.getType().name();
        if (RedisCollector.getInstance().isEnable()) {
            // A command that bottoms out in anything other than a Command is left untraced.
            Command localCommand = findRootCommand(command);
            if (localCommand == null) {
                return;
            }
            String hostAndPort = ((ChannelHandlerContext) args[0]).channel().remoteAddress().toString();
            if (hostAndPort.indexOf("/") == 0) {
                hostAndPort = hostAndPort.substring(1);
            }
            if (args[1] instanceof CompleteableCommand) {
                // The root command is expected to carry an agent attribute holding a
                // FutureStatsAccessor; if that or its span event is absent, spanEvent stays null
                // and only collector stats are recorded.
                TransformAccess transformAccess = (TransformAccess) localCommand;
                FutureStatsAccessor futureStatsAccessor = (FutureStatsAccessor) transformAccess.getLopsAttribute();

                SpanEvent spanEvent = null;
                if (futureStatsAccessor != null && futureStatsAccessor.getSpanEvent() != null) {
                    spanEvent = futureStatsAccessor.getSpanEvent();
                }

                CompleteableCommand<?> completableCommand = (CompleteableCommand) command;
                if (compatibleFlag) {
                    // The start time is taken here, so the measured time runs from the end of the
                    // write until the command completes.
                    completableCommand.onComplete((Consumer) new OnCompleteConsumer(method, hostAndPort, command, spanEvent, result, System.nanoTime()));
                } else {
                    try {
                        // If the loaded Lettuce has no onComplete(BiConsumer), the call fails at
                        // link time with NoSuchMethodError before registering anything, so the
                        // catch registers the Consumer form and the callback is attached once.
                        completableCommand.onComplete((BiConsumer) new OnCompleteConsumer(method, hostAndPort, command, spanEvent, result, System.nanoTime()));
                    } catch (NoSuchMethodError e) {
                        // onComplete(BiConsumer) is not available, fall back to onComplete(Consumer) from now on
                        completableCommand.onComplete((Consumer) new OnCompleteConsumer(method, hostAndPort, command, spanEvent, result, System.nanoTime()));
                        compatibleFlag = Boolean.TRUE;
                    }
                }
            }
        }
    }

    /**
     * Recurses once per decorator layer through getDelegate until it reaches a plain Command, and
     * returns null for any other command type.
     */
    private Command findRootCommand(RedisCommand command) {
        if (command instanceof Command) {
            return (Command) command;
        }
        if (command instanceof DecoratedCommand) {
            return this.findRootCommand(((DecoratedCommand) command).getDelegate());
        }
        return null;
    }

    /**
     * Implements both callback interfaces so one object fits either onComplete overload; the
     * single-argument form forwards with a null throwable.
     */
    private class OnCompleteConsumer implements BiConsumer<Object, Throwable>, Consumer {
        private String method;
        private String hostAndPort;
        private RedisCommand command;
        private SpanEvent spanEvent;
        private Object result;
        private long startTime;

        public OnCompleteConsumer(String method, String hostAndPort, RedisCommand command, SpanEvent spanEvent, Object result, long startTime) {
            this.method = method;
            this.hostAndPort = hostAndPort;
            this.command = command;
            this.spanEvent = spanEvent;
            this.result = result;
            this.startTime = startTime;
        }

        @Override
        public void accept(Object o, Throwable throwable) {
            try {
                String option = command.getType().name();
                boolean isBlob = false;
                // Sizes come from the write call's return value and the command arguments, not
                // from the command output; above 1024 marks a blob, e.g. a 2048 result with 10 of
                // arguments sets isBlob and adds only the resultSize tag.
                long resultSize = AgentUtils.getObjectSize(result);
                long argurmentsSize = AgentUtils.getObjectSize(command.getArgs());
                if(resultSize > 1024) {
                    isBlob = true;
                    if(spanEvent != null) {
                        spanEvent.addTag(RedisTags.resultSize.name(), resultSize+"");
                    }
                }
                if(argurmentsSize > 1024) {
                    isBlob = true;
                    if(spanEvent != null) {
                        spanEvent.addTag(RedisTags.argsSize.name(), argurmentsSize+"");
                    }
                }
                // Span tags are added only when a span exists, but collector stats below are still
                // reported without one.
                if (spanEvent != null) {
                    spanEvent.setAsync(true);
                    spanEvent.addTag(RedisTags.option.name(), option);
                    if (RedisTransformHelper.needParseBody(option) && RedisCollector.getInstance().isRedisParseBody()) {
                        spanEvent.addTag(RedisTags.args.name(),
                                command.getArgs().toCommandString(),
                                RedisCollector.getInstance().getParseRedisLength());
                    }

                    long timeUsedNano = System.nanoTime() - startTime;
                    // Integer division truncates to whole milliseconds, e.g. 2,500,000 ns is
                    // tagged "2", while setTimeUsed keeps the full nanoseconds.
                    spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(timeUsedNano / 1000000));
                    spanEvent.setTimeUsed(timeUsedNano);
                    spanEvent.addTag(RedisTags.host.name(), hostAndPort);
                    spanEvent.addTag(RedisTags.blob.name(), isBlob + "");
                }
                acceptSpanEvent(throwable, option, isBlob, resultSize, argurmentsSize);
            } catch (Throwable e) {
                // A failure while tagging or reporting is recorded as an error on the span instead
                // of escaping into the Lettuce completion path.
                TraceCollector.onError(spanEvent, e);
            }
            // Sending after the try means the span is still delivered when recording failed
            // partway.
            if (spanEvent != null) {
                TraceCollector.sendSpanEvent(spanEvent);
            }
        }

        /**
         * Takes one of three paths: a callback throwable, an error string in the command output
         * wrapped as a RuntimeException, or success; with no throwable and no output, nothing is
         * reported to the collector.
         */
        private void acceptSpanEvent(Throwable throwable, String option, boolean isBlob, long resultSize, long argsSize) {
            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
            }
            if (throwable != null) {
                RedisCollector.onThrowableAsync(method, hostAndPort, throwable, traceId);
                RedisCollector.onFinallyAsync(method, hostAndPort, startTime, isBlob, resultSize + argsSize, traceId);
                TraceCollector.onError(spanEvent, throwable);
            } else if (command.getOutput() != null) {
                String error = command.getOutput().getError();
                if (error != null) {
                    Throwable errorWrap = new RuntimeException(error);
                    RedisCollector.onThrowableAsync(method, hostAndPort, errorWrap, traceId);
                    RedisCollector.onFinallyAsync(method, hostAndPort, startTime, isBlob, resultSize + argsSize, traceId);
                    TraceCollector.onError(spanEvent, errorWrap);
                } else {
                    doSuccess(option, isBlob, resultSize, argsSize);
                }
            }

        }

        /**
         * Reads the decoded output value and turns it into a bounded string for the result tag and
         * the hit check.
         */
        private void doSuccess(String option , boolean isBlob, long resultSize, long argsSize) {
            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
            }
            Object commandResult = command.getOutput().get();
            String resultStr = convert(commandResult);
            if ( RedisTransformHelper.needParseBody(option) && RedisCollector.getInstance().isRedisParseBody()) {
                if(spanEvent != null) {
                    spanEvent.addTag(RedisTags.result.name(),
                            resultStr, RedisCollector.getInstance().getParseRedisLength());
                }
            }

            // Matches on the lower-cased command name, e.g. "GET" becomes "get", and the hit
            // result is both reported to the collector and tagged on the span.
            if (RedisTransformHelper.HIT_METHOD_SET.contains(method.toLowerCase())) {
                // A null result is checked against an empty string instead of its converted form.
                boolean hit = RedisTransformHelper.isHit(commandResult,method,(commandResult == null? "" : resultStr));
                RedisCollector.onFinallyAsync(method, hostAndPort, startTime, hit, isBlob, resultSize+argsSize, traceId, true);
                if (spanEvent != null) {
                    if (hit) {
                        spanEvent.addTag(RedisTags.hit.name(), "true");
                    } else {
                        spanEvent.addTag(RedisTags.hit.name(), "false");
                    }
                }
            } else {
                RedisCollector.onFinallyAsync(method, hostAndPort, startTime, isBlob, resultSize+argsSize, traceId);
            }
        }

        @Override
        public void accept(Object o) {
            this.accept(o ,null);
        }
    }

    /**
     * Builds a short display form of a command result; null gives "".
     */
    private String convert(Object sourceObj) {
        String desStr = "";
        if(sourceObj == null) {
            return desStr;
        }
        if (sourceObj instanceof byte[]) {
            byte[] sourceObjByte = (byte[]) sourceObj;
            // Arrays over 200 bytes become a marker with their length, and shorter ones are
            // decoded with the platform default charset.
            desStr = sourceObjByte.length > 200 ? String.format("[APM BLOB OBJECT][%d]",sourceObjByte.length) : new String(sourceObjByte);
        } else if(sourceObj instanceof Number || sourceObj instanceof Boolean) {
            desStr = sourceObj.toString();
        } else if(sourceObj instanceof String) {
            desStr = (String)sourceObj;
            // Blank strings become "", and strings over 100 characters keep their first 100 plus
            // the length, e.g. a 150-character value becomes "[first 100...][APM BLOB
            // OBJECT][150]".
            desStr = StringUtils.isBlank(desStr) ? "" : (desStr.length() > 100 ? String.format("[%s...][APM BLOB OBJECT][%d]", desStr.substring(0,100), desStr.length()) : desStr);
        } else if (sourceObj.getClass().isPrimitive()) {
            desStr = sourceObj+"";
        } else {
            // Other types show only their simple class name, e.g. a list result gives "[APM
            // UNKNOWN OBJECT][ArrayList]".
            desStr = "[APM UNKNOWN OBJECT]["+sourceObj.getClass().getSimpleName()+"]";
        }
        return desStr;
    }


}
