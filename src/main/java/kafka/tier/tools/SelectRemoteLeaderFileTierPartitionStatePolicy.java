/*
 * Selects, per partition, the single FTPS that the partition's current leader uploaded. run lists
 * the uploads under the recovery identifier with their leader flags, narrows each requested
 * partition's list to the leader's upload, checks it through the furthest policy's helper, and
 * collects the chosen paths. Failures are caught per partition so the rest still run, and the
 * selected paths and failed partitions both end in the output file and summary.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.topic.recovery.SelectRemoteFileTierPartitionStateOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link SelectFileTierPartitionStatePolicy} that picks the FTPS uploaded
 * by each partition's leader.
 */
public class SelectRemoteLeaderFileTierPartitionStatePolicy implements SelectFileTierPartitionStatePolicy {
    private static final Logger log = LoggerFactory.getLogger(SelectRemoteLeaderFileTierPartitionStatePolicy.class);
    /**
     * Remote recovery dir; its last part is the identifier the uploads are listed under.
     */
    private final String remoteRecoveryDir;
    private final String tierConfigFile;
    private final String adminConfigFile;
    private final String bootstrapServers;
    private final String outputDir;

    public SelectRemoteLeaderFileTierPartitionStatePolicy(String remoteRecoveryDir, String tierConfigFile,
                                                          String adminConfigFile, String bootstrapServers,
                                                          String outputDir) {
        this.remoteRecoveryDir = remoteRecoveryDir;
        this.tierConfigFile = tierConfigFile;
        this.adminConfigFile = adminConfigFile;
        this.bootstrapServers = bootstrapServers;
        this.outputDir = outputDir;
    }

    @Override
    public void run(Set<TopicIdPartition> topicPartitions) throws Exception {
        // Fails before the output dir or object store is touched.
        if (topicPartitions.isEmpty())
            throw new IllegalArgumentException("No affected topic partitions found. Exiting... " +
                    "Please check the input and try again");
        // Created up front so the output file can be written at the end; an existing dir is left
        // as is.
        new File(outputDir).mkdirs();
        TierObjectStore objectStore = TierObjectStoreUtils.objectStore(tierConfigFile);
        Map<TopicIdPartition, List<PartitionUploadInfo>> metadataList = SelectFileTierPartitionStatePolicyUtils.getRecoveryMetadata(
                objectStore, TierMetadataRecoveryUtils.getIdentifierFromRecoveryDir(remoteRecoveryDir), adminConfigFile, bootstrapServers);
        Map<TopicIdPartition, String> leaderFTPSs = new HashMap<>();
        List<TopicIdPartition> failedPartitions = new ArrayList<>();
        for (TopicIdPartition topicPartition : topicPartitions) {
            try {
                // A partition absent from the metadata, such as one whose topic could not be
                // described, yields an empty list and so fails the count check below.
                List<PartitionUploadInfo> leaders = metadataList.getOrDefault(topicPartition, List.of()).stream()
                        .filter(ftps -> ftps.isLeader).collect(Collectors.toList());
                // Zero when the leader uploaded nothing or the partition has no leader; more than
                // one when several listed objects came from the leader.
                if (leaders.size() != 1)
                    throw new IllegalStateException("Expected one FTPS uploaded by the leader, found " + leaders.size());
                // Reading the header checks that the leader's FTPS holds one and that it is intact.
                leaderFTPSs.put(topicPartition, SelectRemoteFurthestFileTierPartitionStatePolicy
                        .getFurthestFTPSForTopicPartition(objectStore, leaders, topicPartition).path());
            } catch (Exception e) {
                // Recorded and logged, and the loop moves on to the next partition.
                failedPartitions.add(topicPartition);
                log.error("Failed to get the leader's FTPS for topicPartition {}", topicPartition, e);
            }
        }
        // Version 1 of the output; numPartitions is the requested count, so the summary shows how
        // many got a selection.
        SelectFileTierPartitionStatePolicyUtils.writeSelectRemoteFTPSOutputToFile(
                new SelectRemoteFileTierPartitionStateOutput((short) 1, leaderFTPSs), topicPartitions.size(), failedPartitions, outputDir);
    }
}
