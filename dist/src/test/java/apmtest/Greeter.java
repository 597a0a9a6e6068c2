package apmtest;

/**
 * The service of the Dubbo tests, served and called on loopback.
 */
public interface Greeter {

    String greet(String name);

    String greetUntraced(String name);
}
