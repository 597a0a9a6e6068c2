/*
 * Buffers span events from the trace collector in a bounded queue and sends them once a second, on
 * a daemon thread, as bracketed, comma-separated batches of type TYPE_EVENT. report only enqueues.
 * flush, run by the scheduler, drains the queue in chunks, serialises each event, recycles it into
 * the collector's pool and then sends one bounded read of the off-heap backlog. When a batch is
 * refused, or when off-heap-first is on, its records go to the off-heap cache if there is one;
 * otherwise they are dropped with a warning.
 */
package com.rendarel.apm.core;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.core.common.NamedThreadFactory;
import com.rendarel.apm.integration.access.AccessClient;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.access.inbound.ProfileMessageHeader;
import com.rendarel.apm.offload.OffHeapCacheManager;
import com.rendarel.apm.offload.TokenBucket;

import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends the span events that the trace collector reports, each second, as one message of a JSON
 * array. The events are serialised on this thread, after their callers are done with them, and
 * then go back to the pool. With offheap.file.enable, events that cannot be queued for sending (or
 * all of them, with offheap.file.first) go to the off-heap cache first, which is drained at the
 * rate of the token bucket.
 */
public class SpanSender implements TraceCollector.SpanReporter {

    /**
     * The most events drained into one batch, and so into one message, on each pass of flush.
     */
    private static final int BATCH = 500;

    /**
     * Upper bound on the queue capacity, whatever maximum is configured.
     */
    private static final int MAX_QUEUE = 100000;

    private final AccessClient client;

    private final TraceSampler sampler;

    private final BlockingQueue<SpanEvent> events;

    private final OffHeapCacheManager cache;

    public SpanSender(AccessClient client, TraceSampler sampler) {
        this.client = client;
        this.sampler = sampler;
        // Capacity is the configured maximum clamped to 1..MAX_QUEUE, so a setting of 0 gives 1
        // and 250000 gives 100000; ArrayBlockingQueue rejects a capacity below 1.
        this.events = new ArrayBlockingQueue<SpanEvent>(Math.max(1, Math.min(MAX_QUEUE, AgentConfigManager.getMaxEventsInProcess())));
        // Null when off-heap caching is off; each later use checks for null and then drops records
        // instead of caching them.
        this.cache = AgentConfigManager.isOffHeapFileEnable() ? new OffHeapCacheManager() : null;
    }

    public void start() {
        if (cache != null) {
            // The bucket only paces cache reads in drainBacklog, so it is started only when a
            // cache exists.
            TokenBucket.getInstance().start();
        }
        // The delay counts from the end of each flush, so a slow flush never overlaps the next;
        // the daemon thread does not keep the JVM alive.
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("APM-span-sender", true))
                .scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public boolean keep(SpanEvent root) {
        return sampler.keep(root);
    }

    @Override
    public void report(SpanEvent event) {
        // offer never blocks the reporting thread; when the queue is full, the rejected event goes
        // straight back to the pool.
        if (!events.offer(event)) {
            LogFactory.getLogger().log(Level.WARNING, "span dropped: queue full");
            TraceCollector.getSpanEventPool().recycle(event);
        }
    }

    void flush() {
        // Catching everything ends only this flush; an exception that escaped run would stop the
        // scheduler from running the task again.
        try {
            List<SpanEvent> batch = new ArrayList<SpanEvent>();
            // Each pass takes at most BATCH events, so with 1200 queued the passes take 500, 500
            // and 200; the loop ends when a drain returns 0, so events reported in the meantime
            // join later passes.
            while (events.drainTo(batch, BATCH) > 0) {
                List<byte[]> records = new ArrayList<byte[]>();
                for (SpanEvent event : batch) {
                    // The event is serialised before it is recycled, because once recycled the
                    // pool may hand it out again.
                    records.add(OffHeapCacheManager.convertToByteArr(event));
                    TraceCollector.getSpanEventPool().recycle(event);
                    if (AgentConfigManager.isTraceSendLog()) {
                        LogFactory.getLogger().log(Level.INFO, "span " + event.getTraceId() + " " + event.getSpanId());
                    }
                }
                // drainTo appends to the list, so it is cleared before the next pass.
                batch.clear();
                // && binds before ||: with a cache and off-heap-first set, the records skip
                // sending and go straight to the cache; otherwise they are sent, and cached only
                // if the send is refused.
                if (cache != null && AgentConfigManager.isOffHeapFileFirst() || !send(records)) {
                    backlog(records);
                }
            }
            // Runs after the queue is empty, so each second new events go out before older cached
            // ones.
            drainBacklog();
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "spans not sent", t);
        }
    }

    private boolean send(List<byte[]> records) {
        // Builds [r1,r2,r3] by writing each record's bytes unchanged between brackets and commas;
        // an empty list gives [].
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('[');
        for (int i = 0; i < records.size(); i++) {
            if (i > 0) {
                body.write(',');
            }
            body.write(records.get(i), 0, records.get(i).length);
        }
        body.write(']');
        ProfileMessageHeader header = new ProfileMessageHeader();
        header.setDataType("EVENT");
        Message message = new Message();
        message.setType(Message.TYPE_EVENT);
        message.setHeader(header.toBytes());
        message.setBody(body.toByteArray());
        // False means the client did not accept the message, and the caller then backs the records
        // up.
        return client.send(message);
    }

    private void backlog(List<byte[]> records) {
        // Without a cache the records are lost, and only their count is logged.
        if (cache == null) {
            LogFactory.getLogger().log(Level.WARNING, records.size() + " spans dropped: send queue full");
            return;
        }
        for (byte[] record : records) {
            cache.write(record);
        }
    }

    private void drainBacklog() {
        if (cache == null) {
            return;
        }
        List<byte[]> records = new ArrayList<byte[]>();
        // The loop stops at the first of three conditions: the cache is empty, the read batch size
        // is reached, or no token is left. So at most one read batch is sent per flush.
        while (cache.canRead() && records.size() < AgentConfigManager.getOffHeapReadBatchSize()
                && TokenBucket.getInstance().consumeToken()) {
            // A token has already been spent on this read; a null result adds nothing, and the
            // loop tries again while data and tokens remain.
            Byte[] record = cache.read();
            if (record != null) {
                // The cache returns boxed bytes, which toPrimitive turns into the byte[] that send
                // writes.
                records.add(ArrayUtils.toPrimitive(record));
            }
        }
        if (!records.isEmpty() && !send(records)) {
            // A refused send writes the records back into the cache, to be read again on a later
            // flush.
            backlog(records);
        }
    }
}
