/*
 * Chooses, for each requested partition, the uploaded file tier partition state (FTPS) copy with
 * the most progress and writes the chosen object store paths to an output directory. run loads the
 * recovery metadata for every partition once, then, per partition, checks the replica count and
 * calls getFurthestFTPSForTopicPartition. That method downloads and reads each replica's header,
 * and furthestTierStateHeader reduces the headers to one winner through pairwise
 * tierStateHeaderIsFurther comparisons. A failure in one partition is logged and recorded, and the
 * other partitions still go ahead; the successes and failures both go to the output file.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.ChecksumUtils;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kafka.tier.state.PathAndHeader;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreFunctionUtils;
import kafka.tier.store.TierObjectStoreResponse;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.metadata.FileTierPartitionStateRecoveryUploadMetadata;
import kafka.tier.topic.recovery.SelectRemoteFileTierPartitionStateOutput;

import org.apache.kafka.common.errors.KafkaStorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link SelectFileTierPartitionStatePolicy} that picks
 * the furthest progressed replica for each partition.
 */
public class SelectRemoteFurthestFileTierPartitionStatePolicy implements SelectFileTierPartitionStatePolicy {
    /**
     * Configuration captured once at construction and read only by run; nothing here is mutated
     * after the constructor.
     */
    private static final Logger log = LoggerFactory.getLogger(SelectRemoteFurthestFileTierPartitionStatePolicy.class);
    private final String remoteRecoveryDir;
    private final String tierConfigFile;
    private final String adminConfigFile;
    private final String bootstrapServers;
    /**
     * Passed with replicationFactorOverride to validateNumOfFTPSObjects, which judges whether a
     * partition's number of uploaded FTPS objects is acceptable before any download.
     */
    private final boolean skipReplicationFactorCheck;
    private final int replicationFactorOverride;
    /**
     * Directory that receives the selection result; run creates it if needed before doing any
     * other work.
     */
    private final String outputDir;

    public SelectRemoteFurthestFileTierPartitionStatePolicy(String remoteRecoveryDir,
                                                            String tierConfigFile,
                                                            String adminConfigFile,
                                                            String bootstrapServers,
                                                            boolean skipReplicationFactorCheck,
                                                            int replicationFactorOverride,
                                                            String outputDir) {
        this.remoteRecoveryDir = remoteRecoveryDir;
        this.tierConfigFile = tierConfigFile;
        this.adminConfigFile = adminConfigFile;
        this.bootstrapServers = bootstrapServers;
        this.skipReplicationFactorCheck = skipReplicationFactorCheck;
        this.replicationFactorOverride = replicationFactorOverride;
        this.outputDir = outputDir;
    }

    /**
     * Reads all the objects corresponding to the object store paths in ftpsList to determine
     * the furthest FTPS for the input topicPartition.
     */
    public static PathAndHeader getFurthestFTPSForTopicPartition(TierObjectStore objectStore,
                                                                  List<PartitionUploadInfo> ftpsList,
                                                                  TopicIdPartition topicPartition)
            throws IOException, InterruptedException {
        // The header of every replica's FTPS; the furthest one is picked from them afterwards.
        List<PathAndHeader> ftpsHeaders = new ArrayList<>();
        // Only collected so the warning below can list the paths when more than one replica claims
        // leadership; leadership plays no part in the selection.
        List<String> leaders = new ArrayList<>();
        for (PartitionUploadInfo ftps : ftpsList) {
            if (ftps.isLeader)
                leaders.add(ftps.objectStorePath);
            FileTierPartitionStateRecoveryUploadMetadata ftpsRecoveryUploadMetadata =
                    FileTierPartitionStateRecoveryUploadMetadata.fromPath(ftps.objectStorePath);
            // The cancellation supplier always returns false, so the fetch is never cancelled from
            // here.
            TierObjectStoreResponse response = TierObjectStoreFunctionUtils.getObjectStoreFragment(() -> false, objectStore, ftpsRecoveryUploadMetadata, FragmentType.FILE_TIER_PARTITION_STATE_UPLOAD);
            try (InputStream stream = response.getInputStream()) {
                Optional<Header> header = ChecksumUtils.readRemoteHeader(ftpsRecoveryUploadMetadata.uploadObject().checksumAlgorithm(), stream);
                // A missing header aborts the whole partition rather than skipping that replica,
                // so one bad upload makes run record the partition as failed.
                if (!header.isPresent())
                    throw new KafkaStorageException("Unexpectedly encountered FTPS with no header. " +
                            "Please validate the uploaded FTPSs for topicIdPartition=" + topicPartition);
                else
                    ftpsHeaders.add(new PathAndHeader(ftps.objectStorePath, header));
            }
        }
        // More than one leader is only logged; the result is still decided purely by header
        // progress.
        if (leaders.size() > 1)
            log.warn("Found more than 1 leader for topicPartition {}. List of leader FTPSs object store paths {}",
                    topicPartition, String.join(", ", leaders));
        // With an empty ftpsList nothing is downloaded and this returns null, which run then
        // treats as a failure for the partition.
        return furthestTierStateHeader(ftpsHeaders, topicPartition);
    }

    /**
     * Linear reduction that keeps the first entry and replaces it only when
     * tierStateHeaderIsFurther says the candidate is further. For example, end offsets 100, 150
     * and 120 give 100, then 150, and 150 is kept because 120 is lower. An empty list yields null.
     * Every entry's header must be present, because the comparison unwraps it with get().
     */
    public static PathAndHeader furthestTierStateHeader(List<PathAndHeader> metadataPerReplica,
                                                         TopicIdPartition topicIdPartition) {
        PathAndHeader furthestMaterializedPathAndHeaderSoFar = null;
        for (PathAndHeader entry : metadataPerReplica) {
            if (furthestMaterializedPathAndHeaderSoFar == null) {
                furthestMaterializedPathAndHeaderSoFar = entry;
            } else if (tierStateHeaderIsFurther(furthestMaterializedPathAndHeaderSoFar, entry, topicIdPartition)) {
                furthestMaterializedPathAndHeaderSoFar = entry;
            }
        }
        return furthestMaterializedPathAndHeaderSoFar;
    }

    /**
     * Returns true when the second header should replace the first. A higher endOffset wins
     * outright. With equal endOffsets the outcome is whatever ChecksumUtils.compareOffsetAndEpoch
     * returns for the two local materialized offset-and-epoch values.
     */
    public static boolean tierStateHeaderIsFurther(PathAndHeader firstPathAndHeader,
                                                          PathAndHeader secondPathAndHeader,
                                                          TopicIdPartition topicIdPartition) {
        Header firstHeader = firstPathAndHeader.header().get();
        Header secondHeader = secondPathAndHeader.header().get();
        String firstPath = firstPathAndHeader.path();
        String secondPath = secondPathAndHeader.path();
        // Called in both orders so that the inconsistency is reported whichever of the two
        // replicas shows it; these calls only log and never change the result.
        warnWhenFtpsHasLowerLocalMaterializedOffsetAndHigherEndOffset(firstHeader, secondHeader,
                firstPath, secondPath, topicIdPartition);
        warnWhenFtpsHasLowerLocalMaterializedOffsetAndHigherEndOffset(secondHeader, firstHeader,
                secondPath, firstPath, topicIdPartition);
        log.debug("Comparing FTPSs for topicPartition={}... \nFTPS 1: (header={}, path={}). \nFTPS 2: (header={}, path={}).",
                topicIdPartition, firstHeader, firstPath, secondHeader, secondPath);
        if (firstHeader.endOffset() == secondHeader.endOffset())
            return ChecksumUtils.compareOffsetAndEpoch(firstHeader.localMaterializedOffsetAndEpoch(), secondHeader.localMaterializedOffsetAndEpoch(), topicIdPartition.topicId());
        else
            return secondHeader.endOffset() > firstHeader.endOffset();
    }

    /**
     * Flags a replica that has materialized no further locally yet claims a higher endOffset. For
     * example, first (materialized 50, end 200) against second (materialized 80, end 150)
     * satisfies 50 <= 80 and 200 > 150, so it logs a warning.
     */
    private static void warnWhenFtpsHasLowerLocalMaterializedOffsetAndHigherEndOffset(Header firstHeader,
                                                                                      Header secondHeader,
                                                                                      String firstPath,
                                                                                      String secondPath,
                                                                                      TopicIdPartition topicIdPartition) {
        if (firstHeader.localMaterializedOffsetAndEpoch().offset() <= secondHeader.localMaterializedOffsetAndEpoch().offset() &&
                firstHeader.endOffset() > secondHeader.endOffset()) {
            log.warn("Found unexpected FTPS with a lower or equal localMaterializedOffsetAndEpoch and higher endOffset for topicIdPartition= " + topicIdPartition +
                            ".\n\tFTPS 1: (topicId={}, path={}, endOffset={}, localMaterializedOffsetAndEpoch={}, header={}). " +
                            "FTPS 2: (topicId={}, path={}, endOffset={}, localMaterializedOffsetAndEpoch={}, header={}).",
                    firstHeader.topicId(), firstPath, firstHeader.endOffset(), firstHeader.localMaterializedOffsetAndEpoch(), firstHeader,
                    secondHeader.topicId(), secondPath, secondHeader.endOffset(), secondHeader.localMaterializedOffsetAndEpoch(), secondHeader);
        }
    }

    @Override
    public void run(Set<TopicIdPartition> topicPartitions)
            throws Exception {
        File dir = new File(outputDir);
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check below is what separates the two cases.
        if (dir.mkdirs())
            log.info("Created output directory: {}", outputDir);
        if (!dir.exists())
            throw new IOException("Failed to create output directory: " + outputDir);

        // Checked after the directory step, so an empty input still leaves the output directory
        // created.
        if (topicPartitions.isEmpty())
            throw new IllegalArgumentException("No affected topic partitions found. Exiting... " +
                    "Please check the input and try again");
        log.info("Running SelectRemoteFurthestFileTierPartitionStatePolicy tool on the topicPartitions: {}", topicPartitions);
        TierObjectStore objectStore;
        try {
            objectStore = TierObjectStoreUtils.objectStore(tierConfigFile);
        } catch (IOException e) {
            log.error("Failed to create object store instance with config: {}", tierConfigFile);
            // Wrapped as unchecked and rethrown, so no output file is written when the object
            // store cannot be built.
            throw new UncheckedIOException(e);
        }
        Map<TopicIdPartition, String> furthestFTPSs = new HashMap<>();
        // Metadata for all partitions is fetched once, keyed by partition; partitions missing from
        // it get an empty list below.
        String identifier = TierMetadataRecoveryUtils.getIdentifierFromRecoveryDir(remoteRecoveryDir);
        Map<TopicIdPartition, List<PartitionUploadInfo>> metadataList =
                SelectFileTierPartitionStatePolicyUtils.getRecoveryMetadata(objectStore, identifier, adminConfigFile, bootstrapServers);
        // Recorded before the loop so the output writer gets the total requested count alongside
        // the failed list.
        int numPartitions = topicPartitions.size();
        List<TopicIdPartition> failedPartitions = new ArrayList<>();
        // Logic to select the "furthest" FTPS for each partition. The output map will include only the partitions
        // that were successfully processed. The other partitions will be recorded as failed partitions.
        for (TopicIdPartition topicPartition : topicPartitions) {
            // Any exception, including a replica-count rejection, a missing header or a null
            // result from an empty list, is caught per partition so the remaining partitions are
            // still processed.
            try {
                List<PartitionUploadInfo> ftpsList = metadataList.getOrDefault(topicPartition, Collections.emptyList());
                SelectFileTierPartitionStatePolicyUtils.validateNumOfFTPSObjects(skipReplicationFactorCheck, replicationFactorOverride, ftpsList);
                PathAndHeader furthestFTPS = getFurthestFTPSForTopicPartition(objectStore, ftpsList, topicPartition);
                furthestFTPSs.put(topicPartition, furthestFTPS.path());
            } catch (Exception e) {
                failedPartitions.add(topicPartition);
                log.error("Failed to get the furthest FTPS for topicPartition {}", topicPartition, e);
            }
        }
        // Only successfully processed partitions are in furthestFTPSs; the value 1 is passed as
        // the output's short version argument.
        SelectRemoteFileTierPartitionStateOutput output = new SelectRemoteFileTierPartitionStateOutput((short) 1, furthestFTPSs);
        SelectFileTierPartitionStatePolicyUtils.writeSelectRemoteFTPSOutputToFile(output, numPartitions, failedPartitions, outputDir);
    }
}
