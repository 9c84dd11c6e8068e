// Stand-in for the brokers' tier-recovery side, which the served Kafka lacks. It reads the tier
// topic as the tier topic's consumer group and, for each FTPS upload request, uploads the FTPS
// that each broker holds for the requested partitions (a local folder per broker, broker-N, with
// one TOPICID-PARTITION.ftps file per partition) to the tier object store under the recovery
// identifier. Its main writes such a broker-side FTPS file.
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.state.ChecksumUtils;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.metadata.FileTierPartitionStateRecoveryUploadMetadata;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.server.common.OffsetAndEpoch;

public class TierRecoveryBrokerStandIn implements AutoCloseable {
    static final String CHECKSUM_ALGORITHM = "CRC32C";

    private final Properties clientProps = new Properties();
    private final String tierConfigFile;
    private final File brokersDir;
    private KafkaConsumer<String, String> consumer;
    private Thread poller;

    public TierRecoveryBrokerStandIn(String bootstrapServers, String tierConfigFile, File brokersDir) {
        clientProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        this.tierConfigFile = tierConfigFile;
        this.brokersDir = brokersDir;
    }

    public TierRecoveryBrokerStandIn start() throws Exception {
        try (Admin admin = Admin.create(clientProps)) {
            if (!admin.listTopics().names().get().contains(TierMetadataRecoveryUtils.TIER_TOPIC))
                admin.createTopics(List.of(new NewTopic(TierMetadataRecoveryUtils.TIER_TOPIC, 3, (short) 1))).all().get();
        }
        Properties props = new Properties();
        props.putAll(clientProps);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, TierMetadataRecoveryUtils.TIER_TOPIC_CONSUMER_GROUP);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
        consumer.subscribe(List.of(TierMetadataRecoveryUtils.TIER_TOPIC));
        poller = new Thread(this::poll, "tier-recovery-brokers");
        poller.start();
        return this;
    }

    private void poll() {
        try {
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    String[] request = record.value().split(" ");
                    if (request.length == 3 && request[0].equals(TierMetadataRecoveryUtils.UPLOAD_FTPS_REQUEST))
                        upload(request[1], request[2].split(","));
                }
                consumer.commitSync();
            }
        } catch (WakeupException e) {
            // closing
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            consumer.close();
        }
    }

    private void upload(String identifier, String[] partitions) throws IOException {
        TierObjectStore objectStore = TierObjectStoreUtils.objectStore(tierConfigFile);
        File[] brokers = brokersDir.listFiles((dir, name) -> name.startsWith("broker-"));
        for (File broker : brokers == null ? new File[0] : brokers) {
            int brokerId = Integer.parseInt(broker.getName().substring("broker-".length()));
            for (String partition : partitions) {
                String[] idAndPartition = partition.split(":");
                File ftps = new File(broker, idAndPartition[0] + "-" + idAndPartition[1] + ".ftps");
                if (ftps.isFile())
                    objectStore.putObject(new FileTierPartitionStateRecoveryUploadMetadata(identifier, Uuid.fromString(idAndPartition[0]),
                        Integer.parseInt(idAndPartition[1]), new FileTierPartitionStateRecoveryUploadMetadata.UploadObject(brokerId, CHECKSUM_ALGORITHM)),
                        FragmentType.FILE_TIER_PARTITION_STATE_UPLOAD, ftps.toPath());
            }
        }
    }

    /**
     * Writes the FTPS that a broker holds for a partition into its folder. With an end offset, a
     * local materialized offset and an epoch the FTPS carries a header; without, it holds none.
     */
    public static File writeFtps(File brokerDir, Uuid topicId, int partition, Optional<Header> header) throws IOException {
        brokerDir.mkdirs();
        File file = new File(brokerDir, topicId + "-" + partition + ".ftps");
        try (OutputStream out = new FileOutputStream(file)) {
            if (header.isPresent())
                ChecksumUtils.writeHeader(CHECKSUM_ALGORITHM, header.get(), out);
        }
        return file;
    }

    @Override
    public void close() throws InterruptedException {
        if (poller != null) {
            consumer.wakeup();
            poller.join();
        }
    }

    /**
     * Arguments: BROKER_DIR TOPIC_ID PARTITION [END_OFFSET LOCAL_MATERIALIZED_OFFSET EPOCH].
     */
    public static void main(String[] args) throws IOException {
        Uuid topicId = Uuid.fromString(args[1]);
        int partition = Integer.parseInt(args[2]);
        Optional<Header> header = args.length == 6 ? Optional.of(new Header(topicId, partition, Long.parseLong(args[3]),
            new OffsetAndEpoch(Long.parseLong(args[4]), Integer.parseInt(args[5])))) : Optional.empty();
        System.out.println("Wrote " + writeFtps(new File(args[0]), topicId, partition, header));
    }
}
