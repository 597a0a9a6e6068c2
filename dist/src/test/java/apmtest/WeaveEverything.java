package apmtest;

/**
 * Instrumented by the form that hooks every method but the excluded ones.
 */
public class WeaveEverything {

    public WeaveEverything() {
    }

    public int first() {
        return 1;
    }

    public int second() {
        return 2;
    }

    /**
     * This is excluded by WeaveEverythingListener, so it must never get a start callback.
     */
    public void excluded() {
    }
}
