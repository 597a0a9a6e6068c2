/*
 * After a pool constructor returns, this derives a "host:port" key from the constructor arguments.
 * The key comes either from a HostAndPort in args[1], or from an IPv4 string in args[1] with an
 * integer in args[2]. The key and the pool's GenericObjectPool go to
 * JedisCollector.onJedisPoolCreated. If no key can be derived, nothing is reported. The
 * interceptor's constructor also records the Jedis library version once.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.HostAndPort;

public class JedisPoolConstructorInterceptor implements Interceptor {
    /**
     * ip正则表达式匹配
     */
    public static final Pattern IP_PATTERN = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-1]\\d|22[0-3])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

    /**
     * port 正则表达式匹配
     */
    public static final Pattern PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

    /**
     * port所在参数位置
     */
    public static final int PORT_POS = 2;

    /**
     * The version is read from the jar that holds BinaryJedis, once for each interceptor instance.
     */
    public JedisPoolConstructorInterceptor() {
        String version = Util.getJarVersionFromProtectionDomain(BinaryJedis.class.getProtectionDomain());
        JedisCollector.setJedisVersion(version);
    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        return new Object[]{};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (object instanceof AttributeAccess) {
            String hostAndPort = "";
            // Reads args[1] only when the constructor has at least two arguments.
            if (args.length > 1 && args[1] instanceof HostAndPort) {
                hostAndPort = args[1].toString();
            }
            // args[1] 是否是ip,args[2]是否是端口
            if (args.length > PORT_POS && isIp(args[1].toString()) && isInteger(args[PORT_POS].toString())) {
                String host = args[1].toString();
                // Parsing and concatenating again normalises the port text, so "+6379" becomes
                // "6379" in the key.
                int port = Integer.parseInt(args[PORT_POS].toString());
                hostAndPort = host + ":" + port;
            }
            if (StringUtils.isBlank(hostAndPort)) {
                return;
            }
            Object[] fieldObjects = ((AttributeAccess) object).getLopsFileds();
            // The first field exposed through AttributeAccess is treated as the pool's internal
            // GenericObjectPool.
            GenericObjectPool genericObjectPool = (GenericObjectPool) fieldObjects[0];
            JedisCollector.getInstance().onJedisPoolCreated(hostAndPort, genericObjectPool);
        }
    }

    /**
     * 是否是ip
     *
     * @param ip ip参数
     * @return 是否
     */
    public static boolean isIp(String ip) {
        Matcher matcher = IP_PATTERN.matcher(ip);
        return matcher.matches();
    }

    /**
     * 是否是数字
     *
     * @param str 数字判定参数
     * @return 是否
     */
    public static boolean isInteger(String str) {
        return PATTERN.matcher(str).matches();
    }
}
