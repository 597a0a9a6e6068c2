/*
 * Before the property read in PropertyReadAction's run method, makes sure the
 * jboss.modules.system.pkgs system property lists com.rendarel.apm.bootstrap. The property is
 * created or appended to as needed, and any failure is only logged.
 */
package com.rendarel.apm.plugin.jboss.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

public class JbossClassLoaderInterceptor implements Interceptor{

    public Object[] onStart(Object target, Object[] params, String className, String methodName){
    	try
        {
            Object[] fields = ((AttributeAccess)target).getLopsFileds();
            String key = (String)fields[0];
            String defVal = (String)fields[1];
            // Any other property read passes through untouched.
            if ("jboss.modules.system.pkgs".equals(key))
            {
                String value = System.getProperty(key, defVal);
                // Null only when the property is unset and defVal is also null.
                if (value == null)
                {
                    value = "com.rendarel.apm.bootstrap";
                }
                else if (value.indexOf("com.rendarel.apm.bootstrap") == -1)
                {
                    value = value + ",com.rendarel.apm.bootstrap";
                }
                
                // The value is written back before run reads the property, so run sees the updated
                // list.
                System.setProperty(key, value);
            }
        }
        catch (Throwable e)
        {
            LogFactory.getLogger().log(Level.WARNING, "JbossClassLoaderInterceptor onFinally error:"+e.getMessage());
        }
        return new Object[0];
    }

    public void onError(Object target, Object[] params, Throwable error, String className, String methodName) {}

    public void onFinally(Object target, Object[] params, Object result, String className, String methodName) {}
    
}
