/*
 * Reads one MBean attribute and returns it as a Double rounded half-up to two decimals, or null
 * when it is absent, null or not numeric.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.utils;

import java.math.BigDecimal;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Mbean相关操作工具类
 */
public class MbeanUtils {

    /**
     * 安全读取mbean属性
     */
    public static Double getIntValue(MBeanServer server, ObjectName on, String mBeanKey)
            throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {
        try {
            Object o = server.getAttribute(on, mBeanKey);
            if (o == null) {
                return null;
            }
            // Parsing the toString form accepts any numeric type, so an Integer 5 gives 5.0, while
            // text such as true yields null; other JMX exceptions propagate.
            BigDecimal b = new BigDecimal(o.toString());
            return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException | AttributeNotFoundException e) {
            return null;
        }
    }
}
