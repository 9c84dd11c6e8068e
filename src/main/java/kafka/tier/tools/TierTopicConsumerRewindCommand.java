/*
 * Sets the committed offset of chosen tier topic partitions for a consumer group and reports each
 * partition's offset before and after. All requested partitions get the same offset in a single
 * alter call; the old offsets are read first only for the report.
 */
package kafka.tier.tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Moves the committed offsets of the tier topic's consumer group to the given offset.
 */
final class TierTopicConsumerRewindCommand {
    static final String NAME = "tier-topic-consumer-rewind";

    /**
     * Shared with the head data loss detection subcommand, so both default to the same group.
     */
    static void addGroupArgument(Subparser parser) {
        parser.addArgument(RecoveryUtils.makeArgument("group-id")).dest("group-id")
                .setDefault(TierMetadataRecoveryUtils.TIER_TOPIC_CONSUMER_GROUP)
                .help("consumer group of the tier topic");
    }

    static void addCommand(Subparsers subparsers) {
        Subparser parser = subparsers.addParser(NAME).help("move the tier topic consumer group's committed offsets");
        addGroupArgument(parser);
        parser.addArgument(RecoveryUtils.makeArgument("tier-topic-partitions")).dest("tier-topic-partitions").required(true)
                .help("comma-separated partition numbers of the tier topic, for example 0,2");
        parser.addArgument(RecoveryUtils.makeArgument("offset")).dest("offset").type(Long.class).required(true)
                .help("the offset to commit for each of those partitions");
    }

    static int execute(Namespace namespace) throws Exception {
        String group = namespace.getString("group-id");
        long offset = namespace.getLong("offset");
        Map<TopicPartition, OffsetAndMetadata> offsets = new LinkedHashMap<>();
        // Example: "0,2" with offset 100 commits 100 to tier topic partitions 0 and 2; a
        // non-numeric entry throws NumberFormatException before any client is created.
        for (String partition : namespace.getString("tier-topic-partitions").split(","))
            offsets.put(new TopicPartition(TierMetadataRecoveryUtils.TIER_TOPIC, Integer.parseInt(partition.trim())),
                    new OffsetAndMetadata(offset));
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            // Read before the change so the report can show the old values.
            Map<TopicPartition, OffsetAndMetadata> before =
                    admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get();
            try {
                admin.alterConsumerGroupOffsets(group, offsets).all().get();
            } catch (ExecutionException e) {
                System.out.println("Failed to rewind consumer group " + group + ": " + e.getCause());
                return 1;
            }
            offsets.forEach((partition, committed) -> {
                OffsetAndMetadata old = before.get(partition);
                // A partition that had no committed offset prints as "none", for example "none ->
                // 100".
                System.out.println(partition + ": " + (old == null ? "none" : old.offset()) + " -> " + committed.offset());
            });
        }
        return 0;
    }
}
