/*
 * Resolves the key under which a session's statistics are grouped: the endpoint's mapped path when
 * the session carries a POJO method mapping, otherwise the full request URI. Example: an endpoint
 * mapped to /chat/{room} with a request to /chat/42 yields /chat/{room}. A null session gives
 * null.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.util.Map;

import org.apache.tomcat.websocket.WsSession;
import org.apache.tomcat.websocket.pojo.PojoMethodMapping;

public class Utils {

    public static String getRestUrl(WsSession session) {
        String url = null;
        if (session != null) {
            try {
                if (session instanceof AttributeAccess) {
                    AttributeAccess attributeAccess = (AttributeAccess) session;
                    Object[] fileds = attributeAccess.getLopsFileds();
                    // Element 0 is userProperties, the only field that WsSessionListener exposes.
                    Map<String, Object> userProperties = (Map<String, Object>)fileds[0];
                    Object mappingObj = userProperties.get("org.apache.tomcat.websocket.pojo.PojoEndpoint.methodMapping");
                    if (mappingObj != null && mappingObj instanceof PojoMethodMapping) {
                        PojoMethodMapping methodMapping = (PojoMethodMapping) mappingObj;
                        url = methodMapping.getWsPath();
                        return url;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the mapping, such as a missing property map, is logged
                // and the method falls through to the request URI.
                LogFactory.getLogger().log(Level.SEVERE, "getRestUrl error", e);
            }
            // Reached when there is no mapping or the session is not instrumented.
            url = session.getRequestURI().toString();
        }
        return url;
    }
}
