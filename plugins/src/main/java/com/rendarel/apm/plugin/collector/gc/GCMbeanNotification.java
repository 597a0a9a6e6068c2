/*
 * Registers a listener on each garbage collector MXBean that, after every collection, builds a
 * text report of its timing and per-pool memory change and passes it, with the notification info
 * and duration, to JVMGcCollector.onCount. Nothing is reported until init runs, and each call to
 * init adds another listener per bean. getGcDetail builds the report from the GcInfo in the
 * notification. START_TIME, read once at class load, turns GC times measured from JVM start into
 * wall-clock dates.
 */
package com.rendarel.apm.plugin.collector.gc;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * 自定义处理gc详情
 */
public class GCMbeanNotification {
	
    /**
     * Divisor from bytes to kilobytes; integer division truncates, so 1,536 bytes shows as 1K and
     * a max of -1 shows as 0K.
     */
    private static final long BYTE2KB = 1024;
    
    /**
     * JVM start in epoch milliseconds; GcInfo start and end are offsets from it, so start
     * 1,000,000 plus offset 2,500 gives the absolute time 1,002,500.
     */
    private static final long START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

    public static void init(){
    	try {
			// 获取所有 GarbageCollectorMXBeans
			List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcBean : gcBeans) {
				// The cast relies on each collector MXBean also being an emitter; an exception
				// here jumps to the catch below and leaves the remaining beans without listeners.
				NotificationEmitter emitter = (NotificationEmitter) gcBean;
				// 定义 listener
				NotificationListener listener = new NotificationListener() {
					public void handleNotification(Notification notification, Object object) {
						// from() decodes the CompositeData user data into collector name, action,
						// cause and the GcInfo used below.
						GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
								.from((CompositeData) notification.getUserData());
						GcInfo ccInfo = info.getGcInfo();
						long duration = ccInfo.getDuration();
						String msg=getGcDetail(ccInfo, duration);
						JVMGcCollector.onCount(info, msg, duration);
					}
				};
				// 添加 notification listener
				emitter.addNotificationListener(listener, new NotificationFilter() {
					// Only garbage-collection notifications pass, so the listener never sees other
					// notification types from the same emitter.
					public boolean isNotificationEnabled(Notification notification) {
						return notification.getType()
								.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);
					}
				}, null);
			}
		} catch (Exception e) {
			// The failure is logged and not rethrown, so startup continues without GC detail
			// reports.
			LogFactory.getLogger().log(Level.SEVERE,"gc notice register failed",e);
		} 

    }

	/**
	 * Lines are separated by CRLF: start and end dates, duration in ms, then one line per pool in
	 * the after-collection map, with init and max from the after snapshot and used and committed
	 * as before->after in KB. For example, used 8,388,608 bytes before and 2,097,152 bytes after
	 * prints used:8192K->2048K;.
	 */
	private static String getGcDetail(GcInfo ccInfo, long duration) {
		// SimpleDateFormat is not thread-safe, so a fresh instance is made per call instead of
		// sharing one.
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		StringBuilder detail = new StringBuilder();
		detail.append("starttime:")
				.append(dateFormat.format(new Date(START_TIME + ccInfo
						.getStartTime()))).append("\r\n");
		detail.append("endTime:")
				.append(dateFormat.format(new Date(START_TIME + ccInfo
						.getEndTime()))).append("\r\n");
		detail.append("duration:").append(duration).append("ms").append("\r\n");
		Map<String, MemoryUsage> beforeUsageMap = ccInfo.getMemoryUsageBeforeGc();
		Map<String, MemoryUsage> afterUsageMap = ccInfo.getMemoryUsageAfterGc();
		for (Map.Entry<String, MemoryUsage> entry : afterUsageMap.entrySet()) {
			String name = entry.getKey();
			MemoryUsage afterUsage = entry.getValue();
			// The before snapshot is looked up by the same pool name as the after entry.
			MemoryUsage beforeUsage = beforeUsageMap.get(name);
			detail.append("[")
					.append(name)
					.append("]")
					.append("init:").append(afterUsage.getInit() / BYTE2KB)
					.append("K;")
					.append("max:").append(afterUsage.getMax() / BYTE2KB)
					.append("K;")
					.append("used:")
					.append(beforeUsage.getUsed() / BYTE2KB).append("K->")
					.append(afterUsage.getUsed() / BYTE2KB).append("K;")
					.append("committed:")
					.append(beforeUsage.getCommitted() / BYTE2KB).append("K->")
					.append(afterUsage.getCommitted() / BYTE2KB)
					.append("K;").append("\r\n");
		}
		return detail.toString();
	}
    
}
