package io.confluent.kafka.storage.tier;

import org.apache.kafka.common.Uuid;

/**
 * A partition of a topic, named by the topic's name and id.
 */
public record TopicIdPartition(String topic, Uuid topicId, int partition) {
    @Override
    public String toString() {
        return topic + "-" + partition + " (" + topicId + ")";
    }
}
