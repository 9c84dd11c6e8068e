package kafka.tier.tools;

import org.apache.kafka.common.TopicPartition;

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

    /**
     * Parses a partition named as topic-partition, for example "orders-0".
     */
    public static TopicPartition parseTopicPartition(String text) {
        int dash = text.lastIndexOf('-');
        if (dash <= 0)
            throw new IllegalArgumentException("Not a topic partition (topic-partition): " + text);
        return new TopicPartition(text.substring(0, dash), Integer.parseInt(text.substring(dash + 1)));
    }
}
