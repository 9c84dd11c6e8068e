/*
 * Wraps object store reads in a bounded retry.
 */
package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;

import java.io.IOException;
import java.util.function.Supplier;

import kafka.tier.store.objects.metadata.FileTierPartitionStateRecoveryUploadMetadata;

public class TierObjectStoreFunctionUtils {
    /**
     * Counts the first try, so a read is attempted at most three times.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Reads one object fragment, trying again after a failed read until the attempts run out or
     * the caller says to stop.
     */
    public static TierObjectStoreResponse getObjectStoreFragment(Supplier<Boolean> stop,
                                                                 TierObjectStore objectStore,
                                                                 FileTierPartitionStateRecoveryUploadMetadata metadata,
                                                                 FragmentType fragmentType) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return objectStore.getObject(metadata, fragmentType);
            } catch (IOException e) {
                // The stop supplier is asked only after a failed read, and the last IOException is
                // rethrown, e.g. failures on attempts 1 and 2 with stop false lead to a third try,
                // whose failure is thrown. Exceptions other than IOException are not caught.
                if (attempt >= MAX_ATTEMPTS || stop.get())
                    throw e;
            }
        }
    }
}
