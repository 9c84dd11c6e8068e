package io.confluent.kafka.storage.tier.state;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.server.common.OffsetAndEpoch;

/**
 * The header of a file tier partition state (FTPS): whose state it is and how far it reaches.
 */
public record Header(Uuid topicId, int partition, long endOffset, OffsetAndEpoch localMaterializedOffsetAndEpoch) {
}
