package kafka.tier.tools;

/**
 * Helpers shared by the recovery and audit command-line tools.
 */
public class RecoveryUtils {
    /**
     * The command-line flag for an argument name: "bootstrap-servers" gives "--bootstrap-servers".
     */
    public static String makeArgument(String name) {
        return "--" + name;
    }
}
