/*
 * Collects request and response body content for the current thread during one HTTP exchange and
 * turns it into trace tags. start clears every thread-local buffer. addRequestBody,
 * addResponseBody and addResponseWriteBody append byte chunks or written strings, and they stop
 * growing a buffer once it passes its configured limit. end decodes the request and response
 * buffers into requestBody and responseBody tags and clears them. parseBizError takes the separate
 * bizCode buffers, parses the response as JSON, tags the first configured field it finds as
 * bizCode, and marks the current span as an error when that value is not accepted. All calls for
 * one request must run on the same thread, and start should run first so that a pooled thread does
 * not carry over an earlier request's data.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector.body;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.ErrorType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.GZIPUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TomcatBodyData {

    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * Makes parseBizError log only its first failure; later failures are swallowed without
     * logging.
     */
    private static boolean logError = false;

    /**
     * The response bytes are held twice, once for the body detail and once for bizCode parsing, so
     * each copy can follow its own length limit.
     */
    private static ThreadLocal<byte[]> requestThreadLocal = new ThreadLocal<byte[]>();
    private static ThreadLocal<byte[]> responseThreadLocal = new ThreadLocal<byte[]>();
    private static ThreadLocal<byte[]> bizErrorThreadLocal = new ThreadLocal<byte[]>();

    /**
     * Text buffers for responses written as strings rather than as bytes.
     */
    private static ThreadLocal<StringBuilder> responseWriteThreadLocal = new ThreadLocal<StringBuilder>();
    private static ThreadLocal<StringBuilder> bizErrorWriteThreadLocal = new ThreadLocal<StringBuilder>();

    public static void start() {
        requestThreadLocal.set(null);
        responseThreadLocal.set(null);
        responseWriteThreadLocal.set(null);
        bizErrorThreadLocal.set(null);
        bizErrorWriteThreadLocal.set(null);
    }

    /**
     * The first chunk is kept as the same array reference. Later chunks are appended only while
     * the stored length is within getBodyLength, and the check looks at the old length, so the
     * buffer can go past the limit by up to one chunk. Example: with a limit of 1000, an old
     * length of 900 and a new chunk of 500, the result is 1400, and the next chunk is dropped.
     */
    public static void addRequestBody(byte[] newBytes) {
        if (requestThreadLocal.get() == null) {
            requestThreadLocal.set(newBytes);
        } else {
            byte[] oldBytes = requestThreadLocal.get();
            if (oldBytes.length > UrlStatsConfig.getBodyLength()) {
                return;
            }
            byte[] mergerBytes = addBytes(oldBytes, newBytes);
            requestThreadLocal.set(mergerBytes);
        }
    }

    /**
     * A chunk can go into both buffers: the detail buffer when isBodyDetail is set, and the
     * bizCode buffer when getBizCodeLength is positive. Both buffers start from the same first
     * array.
     */
    public static void addResponseBody(byte[] newBytes) {
        if (UrlStatsConfig.isBodyDetail()) {
            if (responseThreadLocal.get() == null) {
                responseThreadLocal.set(newBytes);
            } else {
                byte[] oldBytes = responseThreadLocal.get();
                if (oldBytes.length <= UrlStatsConfig.getBodyLength()) {
                    byte[] mergerBytes = addBytes(oldBytes, newBytes);
                    responseThreadLocal.set(mergerBytes);
                }
            }
        }
        //是否需要解析bizCode
        int bizMaxLength = UrlStatsConfig.getBizCodeLength();
        // The early return below only skips this bizCode step, because the detail buffer has
        // already been handled.
        if (bizMaxLength > 0) {
            if (bizErrorThreadLocal.get() == null) {
                bizErrorThreadLocal.set(newBytes);
            } else {
                byte[] oldBytes = bizErrorThreadLocal.get();
                if (oldBytes.length > bizMaxLength) {
                    return;
                }
                byte[] mergerBytes = addBytes(oldBytes, newBytes);
                bizErrorThreadLocal.set(mergerBytes);
            }
        }
    }

    /**
     * Mirrors addResponseBody for text writes, with the same limit rule based on the old length.
     */
    public static void addResponseWriteBody(String newStr) {
        //有详情情况下取详情，无详情但是可以解析bizCode情况下解析response 保存对应字符串缓存
        if (UrlStatsConfig.isBodyDetail()) {
            if (responseWriteThreadLocal.get() == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(newStr);
                responseWriteThreadLocal.set(sb);
            } else {
                StringBuilder sb = responseWriteThreadLocal.get();
                if (sb.length() <= UrlStatsConfig.getBodyLength()) {
                    sb.append(newStr);
                }
            }
        }
        int bizMaxLength = UrlStatsConfig.getBizCodeLength();
        if (bizMaxLength > 0) {
            if (bizErrorWriteThreadLocal.get() == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(newStr);
                bizErrorWriteThreadLocal.set(sb);
            } else {
                StringBuilder sb = bizErrorWriteThreadLocal.get();
                if (sb.length() > bizMaxLength) {
                    return;
                }
                sb.append(newStr);
            }
        }
    }

    /**
     * 获取到现成中的body数据之后，重置时自动调用。
     * <p>考虑连接池/ boss与 worker线程池等情况</p>
     */
    public static void end(String requestEnCoding, String responseEnCoding, String acceptEncoding) {

        if (requestEnCoding == null) {
            requestEnCoding = "UTF-8";
        }

        if (responseEnCoding == null) {
            responseEnCoding = "UTF-8";
        }

        byte[] requestByte = requestThreadLocal.get();
        requestThreadLocal.set(null);
        if (requestByte != null) {
            try {
                TraceCollector.addTag("requestBody", new String(requestByte, requestEnCoding),UrlStatsConfig.getBodyLength());
            } catch (UnsupportedEncodingException e) {
            }
        }

        byte[] responseByte = responseThreadLocal.get();
        responseThreadLocal.set(null);

        StringBuilder sb = responseWriteThreadLocal.get();
        responseWriteThreadLocal.set(null);
        // Byte content takes precedence, and the written text is used only when no bytes were
        // captured.
        if (responseByte != null) {
            try {
                // Bytes are decompressed only when gzip support is configured and the
                // Accept-Encoding value contains "gzip".
                if (UrlStatsConfig.isGzip()) {
                    if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                        responseByte = GZIPUtils.uncompress(responseByte);
                    }
                }
                TraceCollector.addTag("responseBody", new String(responseByte, responseEnCoding),UrlStatsConfig.getBodyLength());
            } catch (UnsupportedEncodingException e) {
            }
        } else if (sb != null) {
            TraceCollector.addTag("responseBody", sb.toString(),UrlStatsConfig.getBodyLength());
        }

    }

    /**
     * 复用body数据板块的string(或byte[])解析业务返回码
     *
     */
    public static void parseBizError(String responseEnCoding, String acceptEncoding) {
        try {
            if (responseEnCoding == null) {
                responseEnCoding = "UTF-8";
            }

            byte[] responseByte = bizErrorThreadLocal.get();
            bizErrorThreadLocal.set(null);

            StringBuilder sb = bizErrorWriteThreadLocal.get();
            bizErrorWriteThreadLocal.set(null);

            String responseStr = null;
            if (responseByte != null) {
                try {
                    if (UrlStatsConfig.isGzip()) {
                        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                            responseByte = GZIPUtils.uncompress(responseByte);
                        }
                    }
                    responseStr = new String(responseByte, responseEnCoding);
                } catch (UnsupportedEncodingException e) {
                }
            } else if (sb != null) {
                responseStr = sb.toString();
            }

            //body数据
            if (responseStr != null && responseStr.length() < UrlStatsConfig.getBizCodeLength()) {
                Map<String, Object> map = (Map) APIService.getJsonApi().parseObject(responseStr, HashMap.class);
                for (String filed : UrlStatsConfig.getBizCodeFields()) {
                    String value = getValue(map, filed);
                    if (!StringUtils.isBlank(value)) {
                        TraceCollector.addTag("bizCode", value);
                        if (isBizCodeError(value)) {
                            SpanEvent span = TraceCollector.getSpanEvent();
                            if (span != null) {
                                span.setSpanError(true);
                                span.setErrorReasons(ErrorType.BIZCODE_ERR.name());
                            }
                        }
                        return;
                    }
                }

            }

        } catch (Exception e) {
            if (!logError) {
                LOGGER.log(Level.SEVERE, "parseBizError", e);
                logError = true;
            }
        }
    }

    /**
     * With no accepted values and no accepted prefixes, no code is treated as an error. Otherwise
     * a code is accepted on an exact match or a prefix match, and is an error in every other case.
     * Example: values {"0"} and prefixes ["2"] accept "0" and "200" and flag "500".
     */
    private static boolean isBizCodeError(String value) {
        boolean result = false;
        Set<String> bizCodeRightValues = UrlStatsConfig.getBizCodeRightValues();
        List<String> bizCodeRightValuePatterns = UrlStatsConfig.getBizCodeRightValuePatterns();

        if (bizCodeRightValues.size() <= 0 && bizCodeRightValuePatterns.size() <= 0) {
            result = false;
        } else if (bizCodeRightValues.contains(value)) {
            result = false;
        } else {
            for (String pattern : bizCodeRightValuePatterns) {
                if (value.startsWith(pattern)) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Splits the key on literal dots and walks nested maps. Example: "data.code" on
     * {"data":{"code":1001}} returns "1001". A missing key at any level returns null, and the last
     * value is turned into text with String.valueOf.
     */
    private static String getValue(Map<String, Object> map, String filedKey) {
        String[] filedKeys = filedKey.split("[.]");
        Object result = null;
        for (int i = 0; i < filedKeys.length; i++) {
            result = map.get(filedKeys[i]);
            if (result == null) {
                return null;
            }
            if (i == filedKeys.length - 1) {
                return String.valueOf(result);
            }
            if (result instanceof Map) {
                map = (Map<String, Object>) result;
            }
        }
        return null;
    }

    /**
     * byte[] 数组合并
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }
}
