/*
 * Builds an upload request for the given partitions and writes it as one record to the tier topic,
 * for the brokers to act on. The partitions are first resolved against the cluster through an
 * Admin client, which is closed before the producer opens; the recovery identifier is taken from
 * the recovery dir.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Asks the brokers, through a record on the tier topic, to upload the FTPS they hold for the
 * given partitions under the recovery identifier.
 */
final class InitiateTierRecoveryDataUploadCommand {
    static final String NAME = "initiate-tier-recovery-data-upload";

    static void addCommand(Subparsers subparsers) {
        // false: this command never reads the object store, so no tier config argument is added.
        TierMetadataRecoveryUtils.addRecoveryArguments(subparsers.addParser(NAME)
                .help("ask the brokers to upload the FTPS of the given partitions"), false);
    }

    static int execute(Namespace namespace) throws Exception {
        String identifier = TierMetadataRecoveryUtils.getIdentifierFromRecoveryDir(namespace.getString("recovery-dir"));
        Set<TopicIdPartition> partitions;
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            partitions = TierMetadataRecoveryUtils.replicasOf(admin, namespace.getString("partitions")).keySet();
        }
        // The value reads "upload-ftps <identifier> <topicId>:<partition>,...", for example
        // "upload-ftps incident-7 <id>:0,<id>:1".
        String request = TierMetadataRecoveryUtils.UPLOAD_FTPS_REQUEST + " " + identifier + " " +
                partitions.stream().map(tp -> tp.topicId() + ":" + tp.partition()).collect(Collectors.joining(","));
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(TierMetadataRecoveryUtils.clientProps(namespace),
                new StringSerializer(), new StringSerializer())) {
            // Keyed by the identifier; get() blocks until the send is acknowledged, so a failed
            // send throws before the success line is printed.
            producer.send(new ProducerRecord<>(TierMetadataRecoveryUtils.TIER_TOPIC, identifier, request)).get();
        }
        System.out.println("Requested the upload of the FTPS of " + partitions.size() + " partitions under " + identifier + ": " + partitions);
        return 0;
    }
}
