/*
 * Names the GoldenDB PreparedStatement class for instrumentation and maps executeUpdate, execute
 * and executeQuery to one interceptor each. Each run of a prepared statement is then counted
 * through MysqlCollector and traced through GoldenDBTrace. Each of the three entries passes an
 * empty parameter list.
 */
package com.rendarel.apm.plugin.goldenDB;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrepareStatementListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/goldendb/jdbc/PreparedStatement");
        return classes;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        // The interceptors take the SQL from the statement object itself with getPreparedSql and
        // asSql, never from the call arguments.
        TransformerMethod method = new TransformerMethod("executeUpdate", new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.PreparedStatementExecuteUpdateInterceptor");
        methods.add(method);

        TransformerMethod method1 = new TransformerMethod("execute", new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.PreparedStatementExecuteInterceptor");
        methods.add(method1);

        TransformerMethod method2 = new TransformerMethod("executeQuery", new ArrayList(),
                "com.rendarel.apm.plugin.goldenDB.interceptor.PreparedStatementExecuteQueryInterceptor");
        methods.add(method2);

        return methods;
    }


    @Override
    public void addTag() {
        // Statistics from this class go under the same "Mysql" tag as the connection and result
        // set listeners.
        CollectorManager.addTag("Mysql");
    }

}
