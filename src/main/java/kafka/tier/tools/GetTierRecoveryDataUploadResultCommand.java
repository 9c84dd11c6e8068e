/*
 * Compares the replicas of each requested partition, taken from the cluster, with the FTPS uploads
 * found in the object store under the recovery identifier, and prints one line per partition.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.TopicIdPartition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kafka.tier.store.TierObjectStoreUtils;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;

/**
 * Reports, per partition, which replicas uploaded their FTPS under the recovery identifier and
 * which are missing.
 */
final class GetTierRecoveryDataUploadResultCommand {
    static final String NAME = "get-tier-recovery-data-upload-result";

    static void addCommand(Subparsers subparsers) {
        TierMetadataRecoveryUtils.addRecoveryArguments(subparsers.addParser(NAME).help("report which replicas uploaded their FTPS"), true);
    }

    static int execute(Namespace namespace) throws Exception {
        Map<TopicIdPartition, List<Integer>> replicas;
        // The Admin client is closed once the replica map is read, before the object store is
        // listed.
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            replicas = TierMetadataRecoveryUtils.replicasOf(admin, namespace.getString("partitions"));
        }
        Map<TopicIdPartition, List<PartitionUploadInfo>> uploads = SelectFileTierPartitionStatePolicyUtils.getRecoveryMetadata(
                TierObjectStoreUtils.objectStore(namespace.getString("tier-config")),
                TierMetadataRecoveryUtils.getIdentifierFromRecoveryDir(namespace.getString("recovery-dir")),
                namespace.getString("admin.config"), namespace.getString("bootstrap-servers"));
        // Only partitions in the replica map are reported; uploads found for any other partition
        // are ignored.
        replicas.forEach((topicPartition, replicaIds) -> {
            List<Integer> uploaded = new ArrayList<>();
            for (PartitionUploadInfo upload : uploads.getOrDefault(topicPartition, List.of()))
                uploaded.add(upload.brokerId);
            List<Integer> missing = new ArrayList<>(replicaIds);
            // removeAll drops every occurrence of each uploader, e.g. replicas [1, 2, 3] with an
            // upload from 2 leave missing [1, 3]; an uploader outside the replica list shows under
            // uploaded only.
            missing.removeAll(uploaded);
            System.out.println(topicPartition + ": replicas " + replicaIds + ", uploaded by " + uploaded + ", missing " + missing);
        });
        return 0;
    }
}
