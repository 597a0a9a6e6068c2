/*
 * Spreads serialized span events over OffHeapCache files and hands them back file by file. Files
 * waiting for writes sit in offHeapCacheQueue with the current one at the head. A file that
 * refuses a record for lack of room moves to readCacheQueue, and the record is retried on the next
 * file. read() drains the oldest full file one record at a time; once it is drained, it resets the
 * file and puts it at the tail of the write deque. cache_size tracks records written minus records
 * read.
 */
package com.rendarel.apm.offload;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.core.utils.ReportDataBuilder;
import com.rendarel.apm.integration.access.inbound.EventDataBody;
import com.rendarel.apm.integration.utils.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class OffHeapCacheManager {

  /**
   * Caches available for writing; the one in use is kept at the head. Concurrent and thread safe.
   */
  ConcurrentLinkedDeque<OffHeapCache> offHeapCacheQueue = new ConcurrentLinkedDeque<>();
  ConcurrentLinkedQueue<OffHeapCache> readCacheQueue = new ConcurrentLinkedQueue<>();

  AtomicInteger cache_size = new AtomicInteger(0);
  AtomicInteger currentCacheFilesAmount = new AtomicInteger(0);

  public OffHeapCacheManager() {
    initCachesQueue(AgentConfigManager.getOffHeapFilesAmount());
  }

  public void initCachesQueue(int num) {
    try {
      for (int i = 0; i < num; i++) {
        // push adds at the head. getAndIncrement gives each file a new index, and the counter
        // still advances when that file's constructor throws, which ends the loop but keeps the
        // files already made.
        offHeapCacheQueue.push(new OffHeapCache(currentCacheFilesAmount.getAndIncrement()));
      }
    } catch (Exception e) {
      LogFactory.getLogger().severe("Failed to init to cache " + e.getMessage());
    }
  }

  public boolean write(byte[] arr) {
    if (offHeapCacheQueue.size() == 0) {
      if (addFiles()) {
        LogFactory.getLogger().info("Thread = [" + Thread.currentThread() + "] no cache to write"
                + " ,tring to add and retry");
        return write(arr);
      } else {
        LogFactory.getLogger().severe("Thread = [" + Thread.currentThread() + "] no cache to write");
        return false;
      }
    }
    try {
      // Taking the head out of the deque keeps other writers off this file until it is put back; a
      // null means another thread took the last one, so the call retries.
      OffHeapCache offHeapCache = offHeapCacheQueue.pollFirst();

      if(offHeapCache==null){
        LogFactory.getLogger().info("Thread = [" + Thread.currentThread() + "] no cache to write"
          + " ,retry");
        return write(arr);
      }

      OfferAnswer answer = offHeapCache.offer(arr);
      if (answer.getNeedToWriteToNextCacheFile()) {
        readCacheQueue.add(offHeapCache);
        LogFactory.getLogger().info("Thread = [" + Thread.currentThread() + "] cache " + offHeapCache
            .index() + " is full size:" + offHeapCache.size() + "b" + " SEND : Idle/Ready "
            + offHeapCacheQueue.size() + "/"
            + readCacheQueue.size());

        return write(arr);
      } else if (!answer.getStatus()) {
        offHeapCacheQueue.offerFirst(offHeapCache);
        return false;
      } else {
        cache_size.incrementAndGet();
        offHeapCacheQueue.offerFirst(offHeapCache);
      }
    } catch (Exception e) {
      LogFactory.getLogger().severe(" offer ERROR = [" + e.getMessage() + "]");
      return false;
    }
    return true;
  }

  public Byte[] read() {
    if (!canRead()) {
      return null;
    }
    // Only files moved here by write() are read, so records in the file at the head of the write
    // deque stay unread until that file fills.
    GetAnswer answer = readCacheQueue.peek().get();
    if (answer.getNeedToReadTFromNextCacheFile()) {
      OffHeapCache offHeapCache = readCacheQueue.poll();
      if (offHeapCache != null) {
        offHeapCacheQueue.addLast(offHeapCache.init());
        LogFactory.getLogger().info("Thread = [" + Thread.currentThread() + "] after READ return "
            + "cache" + " id " + offHeapCache.index() + " : Idle/Ready " + offHeapCacheQueue.size()
            + "/" + readCacheQueue.size());
      }
    }
    if (answer.getArr() != null) {
      cache_size.decrementAndGet();
      return answer.getArr();
    }
    return null;
  }

  public boolean canRead() {
    return (readCacheQueue.isEmpty()) ? false : true;
  }

  public long size() {
    return cache_size.get();
  }

  private synchronized boolean addFiles() {
    // Files are added ten at a time while fewer than ten times the configured amount exist, e.g.
    // fewer than 50 for an amount of 5. synchronized keeps two writers from adding at once.
    if (currentCacheFilesAmount.get() < 10 * AgentConfigManager.getOffHeapFilesAmount()) {
      LogFactory.getLogger().info("ADDING additional 10 files !!!");
      initCachesQueue(10);
      return true;
    }
    return false;
  }

  public static byte[] convertToByteArr(SpanEvent event) {
    EventDataBody eventDataBody = ReportDataBuilder.buildEventDataBody(event);
    Map<String, Object> tag = eventDataBody.getTags();
    // The mysqlResult tag is replaced in place by its JSON text, so it is serialized as a string
    // inside the body.
    Object mysqlResult = tag.get("mysqlResult");
    if (mysqlResult != null) {
        tag.put("mysqlResult", JSON.toJSONString(mysqlResult));
    }
    byte[] bytes = JSON.toJSONBytes(eventDataBody);
    return bytes;
  }

}
