/*
 * Shared steps of the select policies: gather the FTPSs uploaded under a recovery identifier,
 * check how many a partition has, and write the chosen paths out. getRecoveryMetadata lists the
 * object store, describes the topics named by the uploads through a short-lived Admin client, and
 * groups the uploads by partition with broker, leader flag and replication factor. A policy then
 * validates and picks from each partition's list and hands its choices to
 * writeSelectRemoteFTPSOutputToFile.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.objects.metadata.FileTierPartitionStateRecoveryUploadMetadata;
import kafka.tier.topic.recovery.SelectRemoteFileTierPartitionStateOutput;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicCollection;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.TopicPartitionInfo;

public class SelectFileTierPartitionStatePolicyUtils {
    /**
     * Fixed name, so each run into the same output dir replaces the previous file.
     */
    public static final String OUTPUT_FILE_NAME = "selected-ftps.csv";

    /**
     * Lists the FTPSs uploaded under the identifier, by partition, marking the ones that the
     * partition's current leader uploaded. Topics that the cluster no longer holds are left out.
     */
    public static Map<TopicIdPartition, List<PartitionUploadInfo>> getRecoveryMetadata(TierObjectStore objectStore,
                                                                                   String identifier,
                                                                                   String adminConfigFile,
                                                                                   String bootstrapServers) throws Exception {
        // Each listed path is parsed once with fromPath; the LinkedHashMap keeps listing order, so
        // each partition's list below follows the order the store returned its objects.
        Map<String, FileTierPartitionStateRecoveryUploadMetadata> uploads = new LinkedHashMap<>();
        for (String path : objectStore.listObjects(identifier))
            uploads.put(path, FileTierPartitionStateRecoveryUploadMetadata.fromPath(path));
        // A set, so a topic with many uploaded partitions is described only once.
        Set<Uuid> topicIds = uploads.values().stream().map(FileTierPartitionStateRecoveryUploadMetadata::topicId).collect(Collectors.toSet());
        Map<Uuid, TopicDescription> descriptions = new HashMap<>();
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(adminConfigFile, bootstrapServers)) {
            // Each topic id has its own future, so a topic that can no longer be described drops
            // only its own uploads instead of failing the whole listing.
            admin.describeTopics(TopicCollection.ofTopicIds(topicIds)).topicIdValues().forEach((topicId, future) -> {
                try {
                    descriptions.put(topicId, future.get());
                } catch (Exception e) {
                    // The topic is gone; its uploads cannot be matched to replicas.
                }
            });
        }
        Map<TopicIdPartition, List<PartitionUploadInfo>> metadata = new HashMap<>();
        for (Map.Entry<String, FileTierPartitionStateRecoveryUploadMetadata> entry : uploads.entrySet()) {
            FileTierPartitionStateRecoveryUploadMetadata upload = entry.getValue();
            TopicDescription description = descriptions.get(upload.topicId());
            // Also skips an upload whose partition number is beyond the topic's current partition
            // count, which the get below would otherwise reject.
            if (description == null || upload.partition() >= description.partitions().size())
                continue;
            TopicPartitionInfo info = description.partitions().get(upload.partition());
            int brokerId = upload.uploadObject().brokerId();
            // Example: replicas [1,2,3] with leader 2; an upload from broker 2 gets isLeader true
            // and replication factor 3, one from broker 3 gets false. With no leader, no upload is
            // marked.
            metadata.computeIfAbsent(new TopicIdPartition(description.name(), upload.topicId(), upload.partition()), tp -> new ArrayList<>())
                    .add(new PartitionUploadInfo(entry.getKey(), brokerId, info.leader() != null && brokerId == info.leader().id(),
                            info.replicas().size()));
        }
        return metadata;
    }

    /**
     * A partition needs one FTPS per replica: the replication factor, or the override when it is
     * positive. Skipping the check only requires at least one FTPS.
     */
    public static void validateNumOfFTPSObjects(boolean skipReplicationFactorCheck, int replicationFactorOverride,
                                                List<PartitionUploadInfo> ftpsList) {
        // Checked first, so the get(0) below never sees an empty list, even when the replication
        // factor check is skipped.
        if (ftpsList.isEmpty())
            throw new IllegalStateException("No FTPS was uploaded for this partition");
        if (skipReplicationFactorCheck)
            return;
        // Example: three replicas and two uploads throws "Expected 3 uploaded FTPSs, found 2"; an
        // override of 2 lets the same list pass, and a zero or negative override falls back to the
        // replication factor.
        int expected = replicationFactorOverride > 0 ? replicationFactorOverride : ftpsList.get(0).replicationFactor;
        if (ftpsList.size() != expected)
            throw new IllegalStateException("Expected " + expected + " uploaded FTPSs, found " + ftpsList.size());
    }

    /**
     * Writes the version and one line per selected partition (topic,topicId,partition,path) to the
     * output file, and prints the counts.
     */
    public static void writeSelectRemoteFTPSOutputToFile(SelectRemoteFileTierPartitionStateOutput output,
                                                         int numPartitions,
                                                         List<TopicIdPartition> failedPartitions,
                                                         String outputDir) throws IOException {
        File file = new File(outputDir, OUTPUT_FILE_NAME);
        // Creates the file or truncates an existing one; the output dir must already exist or the
        // constructor throws.
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            writer.println("version=" + output.version());
            // Lines follow the map's own iteration order; failed partitions get no line and appear
            // only in the printed summary.
            output.selectedPaths().forEach((tp, path) ->
                    writer.println(tp.topic() + "," + tp.topicId() + "," + tp.partition() + "," + path));
        }
        System.out.println("Selected an FTPS for " + output.selectedPaths().size() + " of " + numPartitions +
                " partitions; failed partitions: " + failedPartitions.size() + " " + failedPartitions);
        System.out.println("Output written to " + file.getPath());
    }
}
