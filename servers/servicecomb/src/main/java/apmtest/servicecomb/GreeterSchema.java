package apmtest.servicecomb;

import org.apache.servicecomb.provider.pojo.RpcSchema;

/**
 * The provider of Greeter, declared in META-INF/spring/apmtest.bean.xml.
 */
@RpcSchema(schemaId = "greeter")
public class GreeterSchema implements Greeter {

    @Override
    public String greet(String name) {
        // String concatenation turns a null name into "hello null" rather than throwing.
        return "hello " + name;
    }
}
