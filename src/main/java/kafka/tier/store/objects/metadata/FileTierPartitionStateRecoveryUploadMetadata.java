package kafka.tier.store.objects.metadata;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;

import org.apache.kafka.common.Uuid;

/**
 * Where an FTPS uploaded for recovery lives: under the recovery identifier, by topic id, partition
 * and the broker that uploaded it, with the checksum algorithm of its header:
 * identifier/topicId/partition/brokerId.algorithm.suffix
 */
public record FileTierPartitionStateRecoveryUploadMetadata(String identifier, Uuid topicId, int partition,
                                                           UploadObject uploadObject) {
    public record UploadObject(int brokerId, String checksumAlgorithm) {
    }

    public String toPath(FragmentType fragmentType) {
        return identifier + "/" + topicId + "/" + partition + "/" + uploadObject.brokerId() + "." +
                uploadObject.checksumAlgorithm() + "." + fragmentType.suffix;
    }

    public static FileTierPartitionStateRecoveryUploadMetadata fromPath(String path) {
        String[] parts = path.split("/");
        String[] object = parts.length == 4 ? parts[3].split("\\.") : new String[0];
        if (object.length != 3)
            throw new IllegalArgumentException("Not an FTPS recovery upload path: " + path);
        return new FileTierPartitionStateRecoveryUploadMetadata(parts[0], Uuid.fromString(parts[1]),
                Integer.parseInt(parts[2]), new UploadObject(Integer.parseInt(object[0]), object[1]));
    }
}
