/*
 * Static helpers for the CoAP plugin. They read and write attribute maps on instrumented objects,
 * capture the current span event together with the thread's trace ids, strip the query from a URI
 * and turn a CoAP response code string into an integer. saveSpanEvent stores its values under
 * CoapContext keys, so getFromLopsAttribute can read them back later with those same keys.
 */
package com.rendarel.apm.plugin.coapcalifornium;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.HashMap;
import java.util.Map;

public final class CoapUtils {
	/**
	 * 保存属性
	 * object 必须是TransformAccess实现类
	 * @param object
	 */
	public static void saveToLopsAttribute(Object object, String key,
			Object val) {
		TransformAccessUtils.saveToLopsAttributeMap(object, key, val);
	}

	/**
	 * 保存span event
	 * object 必须是TransformAccess实现类
	 * @param object
	 */
	public static void saveSpanEvent(Object object) {
		// Takes the span event of the calling thread; the overload below does nothing if it is
		// null.
		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		saveSpanEvent(object, spanEvent);
	}

	/**
	 * 保存span event
	 * object 必须是TransformAccess实现类
	 * @param object
	 */
	@SuppressWarnings("unchecked")
	public static void saveSpanEvent(Object object, SpanEvent spanEvent) {
		// Does nothing when there is no span event or the object does not implement
		// TransformAccess; the attribute map is created on first use.
		if (spanEvent != null && object instanceof TransformAccess) {
			TransformAccess transformAccess = (TransformAccess) object;
			if (transformAccess.getLopsAttribute() == null) {
				transformAccess
						.setLopsAttribute(new HashMap<String, Object>());
			}

			Map<String, Object> maps = (Map<String, Object>) transformAccess
					.getLopsAttribute();
			maps.put(CoapContext.SPAN_EVENT, spanEvent);

			// The thread-local values are read on the calling thread at this moment, and null
			// values are stored as they are, since HashMap accepts them.
			maps.put(CoapContext.GTRACE_ID,
					TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
			maps.put(CoapContext.USER_FLAG,
					TraceCollector.USER_FLAG_THREAD_LOCAL.get());
			maps.put(CoapContext.POLICY_ID,
					TraceCollector.POLICY_ID_THREAD_LOCAL.get());
		}
	}

	/**
	 * 获得属性
	 * object 必须是TransformAccess实现类
	 * @param object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFromLopsAttribute(Object object, String key) {
		return (T) TransformAccessUtils.getFromLopsAttributeMap(object, key);
	}

	/**
	 * 删除url中的参数"?..."
	 */
	public static String trimSuffix(String uri) {
        int i;
        // Returns the uri unchanged when it has no '?' or starts with one (index 0); for example
        // "/temp?unit=c" gives "/temp". A null uri throws NullPointerException.
        return (i = uri.indexOf('?')) <= 0 ? uri
                : uri.substring(0, i);
    }
	/**
	 * 获取返回码数值
	 */
	public static int getCoapCodeInInt(String code) {
		// Any malformed code gives 500. Only four characters in the form digit, '.', digit, digit
		// pass, because the three digits are joined in order: "2.05" gives 205 and "4.04" gives
		// 404.
		int res=500;
		if(code==null||code.length()!=4){
			return res;
		}
		int val = 0;
		int numOfDigits = 0;
        for (char c : code.toCharArray()) {
            if (Character.isDigit(c)) {
                numOfDigits++;
                int num = c - '0';
                val = val * 10 + num;
            }
        }
        // Rejects inputs such as "205x" (no '.' in second place) or "2.0x" (only two digits).
        if(numOfDigits != 3 || code.charAt(1) != '.') {
        	return res;
        }
        return val;
	}
}
