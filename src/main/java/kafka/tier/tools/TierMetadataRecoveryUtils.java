/*
 * Shared pieces of the tier recovery tools: the tier topic and group names, the arguments common
 * to the upload and select subcommands, client properties, and the resolution of partition names
 * against the cluster. Subcommands derive the identifier with getIdentifierFromRecoveryDir, build
 * Admin clients or producers from clientProps, and turn the partition list into TopicIdPartitions
 * with replicasOf.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Utils;

public class TierMetadataRecoveryUtils {
    public static final String TIER_TOPIC = "_confluent-tier-state";
    public static final String TIER_TOPIC_CONSUMER_GROUP = "tier-topic-consumer";
    /**
     * First token of the upload request value written to the tier topic.
     */
    public static final String UPLOAD_FTPS_REQUEST = "upload-ftps";

    /**
     * The recovery identifier is the last part of the recovery dir: "recovery/incident-7/" gives
     * "incident-7".
     */
    public static String getIdentifierFromRecoveryDir(String remoteRecoveryDir) {
        // split drops trailing empty strings, so "recovery/incident-7/" gives [recovery,
        // incident-7]; "/" gives an empty array and "" gives one empty part, and both are rejected
        // below.
        String[] parts = remoteRecoveryDir.split("/");
        if (parts.length == 0 || parts[parts.length - 1].isEmpty())
            throw new IllegalArgumentException("No recovery identifier in recovery dir " + remoteRecoveryDir);
        return parts[parts.length - 1];
    }

    /**
     * The recovery dir and the partitions, the arguments of every upload and select subcommand;
     * with the tier config file where the subcommand reads the object store.
     */
    static void addRecoveryArguments(Subparser parser, boolean tierConfig) {
        parser.addArgument(RecoveryUtils.makeArgument("recovery-dir")).dest("recovery-dir").required(true)
                .help("remote recovery dir; its last part is the recovery identifier the FTPSs are uploaded under");
        parser.addArgument(RecoveryUtils.makeArgument("partitions")).dest("partitions").required(true)
                .help("comma-separated topic partitions, for example orders-0,orders-1");
        if (tierConfig)
            parser.addArgument(RecoveryUtils.makeArgument("tier-config")).dest("tier-config").required(true)
                    .help("tier config properties file naming the object store");
    }

    static Properties clientProps(String adminConfigFile, String bootstrapServers) throws IOException {
        // Without a config file only the bootstrap servers are set; with one, the bootstrap
        // servers given on the command line replace any in the file.
        Properties props = adminConfigFile == null ? new Properties() : Utils.loadProps(adminConfigFile);
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return props;
    }

    static Properties clientProps(Namespace namespace) throws IOException {
        return clientProps(namespace.getString("admin.config"), namespace.getString("bootstrap-servers"));
    }

    static Admin createAdmin(String adminConfigFile, String bootstrapServers) throws IOException {
        return Admin.create(clientProps(adminConfigFile, bootstrapServers));
    }

    static Admin createAdmin(Namespace namespace) throws IOException {
        return Admin.create(clientProps(namespace));
    }

    /**
     * Resolves "topic-partition" names (for example "orders-0,orders-1") against the cluster,
     * giving each partition's replica ids.
     */
    static Map<TopicIdPartition, List<Integer>> replicasOf(Admin admin, String partitions) throws Exception {
        // Grouped by topic so each topic is described once; the LinkedHashMap keeps the order
        // given. Names split at the last dash, so "my-topic-3" is partition 3 of my-topic.
        Map<String, List<Integer>> requested = new LinkedHashMap<>();
        for (String name : partitions.split(",")) {
            TopicPartition topicPartition = RecoveryUtils.parseTopicPartition(name.trim());
            requested.computeIfAbsent(topicPartition.topic(), topic -> new ArrayList<>()).add(topicPartition.partition());
        }
        // If any requested topic cannot be described, this get throws and no partition is
        // resolved.
        Map<String, TopicDescription> descriptions = admin.describeTopics(requested.keySet()).allTopicNames().get();
        Map<TopicIdPartition, List<Integer>> replicas = new LinkedHashMap<>();
        requested.forEach((topic, ids) -> {
            TopicDescription description = descriptions.get(topic);
            for (int partition : ids) {
                // Partition numbers index the description's partition list; "orders-5" on a topic
                // of 3 partitions is rejected here.
                if (partition < 0 || partition >= description.partitions().size())
                    throw new IllegalArgumentException("Partition " + topic + "-" + partition + " does not exist");
                // A partition named twice maps to the same key, so it appears once in the result.
                replicas.put(new TopicIdPartition(topic, description.topicId(), partition),
                        description.partitions().get(partition).replicas().stream().map(Node::id).collect(Collectors.toList()));
            }
        });
        return replicas;
    }
}
