/*
 * Answers offset lookups for a partition by sending single-partition listOffsets requests to a
 * K2RequestHandler, while the other metadata methods return fixed values or throw. All three
 * offset methods funnel into getOffsetForTimestamp with READ_UNCOMMITTED and ignore the leader
 * epoch. That method resolves the storage class, issues the request, and bridges the result onto
 * the executor. It then takes the offset from the first response and applies a 5-second timeout.
 * Any failure on that path, including the timeout, surfaces as an OffsetNotAvailableException.
 */
package kafka.server.share;

import io.confluent.conflux.concurrent.CxCompletableFutureUtil;
import io.confluent.k2.kafka.K2RequestHandler;
import io.confluent.k2.kafka.PartitionRequest;
import io.confluent.k2.kafka.PartitionResponse;
import io.confluent.kafka.common.StorageClass;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.errors.OffsetNotAvailableException;
import org.apache.kafka.common.message.ListOffsetsResponseData.ListOffsetsPartitionResponse;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.server.partition.PartitionListener;
import org.apache.kafka.server.share.PartitionMetadataProvider;
import org.apache.kafka.server.storage.log.FetchIsolation;
import org.apache.kafka.storage.internals.log.LogOffsetMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K2PartitionMetadataProvider implements PartitionMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(K2PartitionMetadataProvider.class);
    /**
     * Applied with orTimeout after the conversion stage, so the 5000 ms limit covers both the
     * handler's wait and the offset extraction.
     */
    private static final long TIMEOUT_MS = 5000;

    private final K2RequestHandler k2RequestHandler;
    private final Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper;
    private final Executor executor;

    public K2PartitionMetadataProvider(
            K2RequestHandler k2RequestHandler,
            Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper,
            Executor executor) {
        this.k2RequestHandler = k2RequestHandler;
        this.storageClassMapper = storageClassMapper;
        this.executor = executor;
    }

    /**
     * The leaderEpoch argument is not used, and the sentinel EARLIEST_TIMESTAMP is sent as the
     * timestamp.
     */
    @Override
    public CompletableFuture<Long> offsetForEarliestTimestamp(TopicIdPartition topicIdPartition, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition, ListOffsetsRequest.EARLIEST_TIMESTAMP, IsolationLevel.READ_UNCOMMITTED);
    }

    @Override
    public CompletableFuture<Long> offsetForLatestTimestamp(TopicIdPartition topicIdPartition, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition, ListOffsetsRequest.LATEST_TIMESTAMP, IsolationLevel.READ_UNCOMMITTED);
    }

    @Override
    public CompletableFuture<Long> offsetForTimestamp(TopicIdPartition topicIdPartition, long timestamp, int leaderEpoch) {
        return getOffsetForTimestamp(topicIdPartition, timestamp, IsolationLevel.READ_UNCOMMITTED);
    }

    /**
     * Callers must not rely on end offset metadata, because every call throws.
     */
    @Override
    public LogOffsetMetadata endOffsetMetadata(TopicIdPartition topicIdPartition, FetchIsolation isolation) {
        throw new UnsupportedOperationException("endOffsetMetadata is not supported for K2 partitions");
    }

    /**
     * Returns 0 for every partition, whatever epoch the caller passed to the offset methods.
     */
    @Override
    public int leaderEpoch(TopicIdPartition topicIdPartition) {
        return 0;
    }

    /**
     * Returning false reports that the listener was not registered, which is why
     * removePartitionListener below has nothing to undo.
     */
    @Override
    public boolean addPartitionListener(TopicIdPartition topicIdPartition, PartitionListener listener) {
        return false;
    }

    @Override
    public void removePartitionListener(TopicIdPartition topicIdPartition, PartitionListener listener) {
    }

    private CompletableFuture<Long> getOffsetForTimestamp(
            TopicIdPartition topicIdPartition,
            long timestamp,
            IsolationLevel isolationLevel) {
        Optional<StorageClass> storageClass = storageClassMapper.apply(topicIdPartition);
        // An unmapped partition yields an already-failed future. No request is sent, nothing is
        // logged, and neither the timeout nor exceptionallyAsync applies.
        if (storageClass.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new OffsetNotAvailableException("No storage class found for topic partition: " + topicIdPartition));
        }

        // The timestamp is the request payload, and exactly one request is sent per call.
        PartitionRequest<Long> request = new PartitionRequest<>(topicIdPartition, storageClass.get(), timestamp);
        return CxCompletableFutureUtil.toCompletableFuture(
                        k2RequestHandler.listOffsets(List.of(request), isolationLevel), executor)
                .thenApply(responses -> {
                    ListOffsetsPartitionResponse response = getPartitionResponse(topicIdPartition, timestamp, responses);
                    log.trace("K2 listOffsets resolved for topic partitions: {} timestamp: {} offset: {}",
                            topicIdPartition, timestamp, response.offset());
                    return response.offset();
                })
                .orTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .exceptionallyAsync(throwable -> {
                    // Runs on the executor and unwraps a CompletionException so the log shows the
                    // real cause. It then throws a new OffsetNotAvailableException with its own
                    // message, which also replaces the messages from getPartitionResponse and
                    // timeouts; those details appear only in the log.
                    Throwable cause = throwable instanceof CompletionException
                            && throwable.getCause() != null ? throwable.getCause() : throwable;
                    log.error("Failed to fetch offset for {} timestamp: {}", topicIdPartition, timestamp, cause);
                    throw new OffsetNotAvailableException("Failed to fetch offset for "
                            + topicIdPartition + " timestamp: " + timestamp);
                }, executor);
    }

    /**
     * Throws for an empty list or a non-NONE error code. Both exceptions are caught by
     * exceptionallyAsync in the caller and rethrown there.
     */
    private static ListOffsetsPartitionResponse getPartitionResponse(
            final TopicIdPartition topicIdPartition,
            final long timestamp,
            final List<PartitionResponse<ListOffsetsPartitionResponse>> responses) {
        if (responses.isEmpty()) {
            throw new OffsetNotAvailableException("No response from K2 for listOffsets: "
                    + topicIdPartition + " timestamp=" + timestamp);
        }

        // Only index 0 is examined because a single request was sent; any further entries are
        // ignored.
        PartitionResponse<ListOffsetsPartitionResponse> response = responses.get(0);
        ListOffsetsPartitionResponse partitionResponse = response.response();
        if (partitionResponse.errorCode() != Errors.NONE.code()) {
            throw new OffsetNotAvailableException("Error from K2 listOffsets: "
                    + topicIdPartition + " timestamp=" + timestamp + " error=" + Errors.forCode(partitionResponse.errorCode()));
        }
        return partitionResponse;
    }
}
