package kafka.tier.topic.recovery;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.util.Map;

/**
 * The result of a select run: per partition, the object store path of the chosen FTPS.
 */
public record SelectRemoteFileTierPartitionStateOutput(short version, Map<TopicIdPartition, String> selectedPaths) {
}
