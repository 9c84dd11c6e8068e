package kafka.tier.tools;

/**
 * One FTPS uploaded for a partition: its object store path, the broker that uploaded it, whether
 * that broker leads the partition, and the partition's replication factor.
 */
public class PartitionUploadInfo {
    public final String objectStorePath;
    public final int brokerId;
    public final boolean isLeader;
    public final int replicationFactor;

    public PartitionUploadInfo(String objectStorePath, int brokerId, boolean isLeader, int replicationFactor) {
        this.objectStorePath = objectStorePath;
        this.brokerId = brokerId;
        this.isLeader = isLeader;
        this.replicationFactor = replicationFactor;
    }
}
