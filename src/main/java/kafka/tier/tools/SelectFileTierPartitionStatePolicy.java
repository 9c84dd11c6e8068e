package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.util.Set;

/**
 * Chooses, for each partition, one of the FTPSs that its replicas uploaded for recovery.
 */
public interface SelectFileTierPartitionStatePolicy {
    void run(Set<TopicIdPartition> topicPartitions) throws Exception;
}
