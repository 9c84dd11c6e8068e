package io.confluent.kafka.storage.tier.store.objects;

/**
 * The kinds of object fragment kept in the tier object store, with the suffix of their keys.
 */
public enum FragmentType {
    FILE_TIER_PARTITION_STATE_UPLOAD("ftps");

    public final String suffix;

    FragmentType(String suffix) {
        this.suffix = suffix;
    }
}
