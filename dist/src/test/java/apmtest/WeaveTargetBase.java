package apmtest;

/**
 * Holds a private field that the subclass's AttributeAccess reads.
 */
public class WeaveTargetBase {

    /**
     * The subclass's getLopsFileds reads this field as its last slot, "base".
     */
    private final String baseSecret = "base";
}
