package apmtest.servicecomb;

/**
 * The service of ServiceCombTest, served and called through ServiceComb.
 */
public interface Greeter {

    /**
     * Served by GreeterSchema under the schema id "greeter"; every call returns one reply string.
     */
    String greet(String name);
}
