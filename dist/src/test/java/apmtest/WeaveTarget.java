/*
 * Instance, static, overloaded and array-taking methods for WeaveListener's rules, each returning
 * a value built from its arguments that WeavingTest compares, such as greet("a", 2) on name n
 * giving "n:ax2".
 */
package apmtest;

/**
 * The class that WeaveListener instruments.
 */
public class WeaveTarget extends WeaveTargetBase {

    private final String name;

    /**
     * After construction getLopsAttribute returns the name assigned here, so new WeaveTarget("n")
     * yields the attribute "n".
     */
    public WeaveTarget(String name) {
        super();
        this.name = name;
    }

    public String greet(String who, int times) {
        return name + ":" + who + "x" + times;
    }

    public void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static long twice(long value) {
        return value * 2;
    }

    public int overloaded() {
        return 0;
    }

    public int overloaded(int value) {
        return value;
    }

    public int noArg() {
        return 0;
    }

    public int noArg(int value) {
        return value;
    }

    public int strings(String[] values) {
        return values.length;
    }

    public int bytes(byte[] values) {
        return values.length;
    }

    public String safe() {
        return "safe";
    }

    public void excluded() {
    }
}
