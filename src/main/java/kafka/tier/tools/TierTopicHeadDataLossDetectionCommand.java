/*
 * Compares the tier topic offsets committed by a consumer group with the tier topic's log end
 * offsets, and reports each partition where the commit is ahead. It exits with 1 when any is
 * found, else prints a clean result and exits with 0.
 */
package kafka.tier.tools;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Finds tier topic partitions whose committed offset lies past the log end offset: the records at
 * the head of those partitions were lost.
 */
final class TierTopicHeadDataLossDetectionCommand {
    static final String NAME = "tier-topic-head-data-loss-detection-command";

    static void addCommand(Subparsers subparsers) {
        Subparser parser = subparsers.addParser(NAME).help("detect records lost at the head of the tier topic");
        TierTopicConsumerRewindCommand.addGroupArgument(parser);
    }

    static int execute(Namespace namespace) throws Exception {
        String group = namespace.getString("group-id");
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            // Only tier topic entries with a value are kept; all keys share one topic, so sorting
            // by partition number alone orders the report.
            Map<TopicPartition, OffsetAndMetadata> committed = admin.listConsumerGroupOffsets(group)
                    .partitionsToOffsetAndMetadata().get().entrySet().stream()
                    .filter(entry -> entry.getKey().topic().equals(TierMetadataRecoveryUtils.TIER_TOPIC) && entry.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a,
                        () -> new TreeMap<>(Comparator.comparingInt(TopicPartition::partition))));
            // OffsetSpec.latest asks for the log end offset of each partition that has a commit.
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends = admin.listOffsets(committed.keySet().stream()
                    .collect(Collectors.toMap(partition -> partition, partition -> OffsetSpec.latest()))).all().get();
            int lost = 0;
            for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : committed.entrySet()) {
                long end = ends.get(entry.getKey()).offset();
                // Strictly greater: a commit equal to the log end offset means the consumer is
                // caught up. Example: committed 120 with log end 100 reports 20 offsets lost.
                if (entry.getValue().offset() > end) {
                    lost++;
                    System.out.println(entry.getKey() + ": committed offset " + entry.getValue().offset() + " is past the log end offset " +
                            end + "; " + (entry.getValue().offset() - end) + " offsets lost at the head");
                }
            }
            // The success message is printed only when nothing was lost.
            if (lost > 0)
                return 1;
            System.out.println("No records were lost at the head of " + TierMetadataRecoveryUtils.TIER_TOPIC +
                    " for consumer group " + group + ".");
        }
        return 0;
    }
}
