/*
 * Reads records for a set of partitions by turning share-fetch parameters into one batched fetch
 * on a K2RequestHandler, then turning the per-partition responses back into log read results.
 * readAsync builds one partition request per partition, using the storage-class mapper to pick the
 * storage class for each. It issues the fetch with a no-op request context and bridges the
 * handler's result onto the given executor. Successful responses are converted by
 * convertToLogReadResults. Any failure, whether while building the request or during the fetch,
 * becomes an error result for every requested partition through buildErrorResults.
 */
package kafka.server.share;

import io.confluent.conflux.concurrent.CxCompletableFutureUtil;
import io.confluent.k2.kafka.K2RequestHandler;
import io.confluent.k2.kafka.PartitionRequest;
import io.confluent.k2.kafka.PartitionResponse;
import io.confluent.kafka.common.StorageClass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.internal.MemoryRecords;
import org.apache.kafka.common.record.internal.Records;
import org.apache.kafka.common.requests.NoOpK2RequestContext;
import org.apache.kafka.server.AbstractLogReadResult;
import org.apache.kafka.server.LogReadResult;
import org.apache.kafka.server.share.LogReader;
import org.apache.kafka.server.share.TierReadOptions;
import org.apache.kafka.server.storage.log.FetchParams;
import org.apache.kafka.storage.internals.log.FetchDataInfo;
import org.apache.kafka.storage.internals.log.LogOffsetMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K2LogReader implements LogReader {
    private static final Logger log = LoggerFactory.getLogger(K2LogReader.class);
    private final K2RequestHandler k2RequestHandler;
    /**
     * Gives the storage class for a partition. An empty result for any partition makes readAsync
     * reject the whole batch.
     */
    private final Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper;
    /**
     * Passed to CxCompletableFutureUtil.toCompletableFuture when the handler's fetch result is
     * bridged into a CompletableFuture.
     */
    private final Executor executor;

    public K2LogReader(K2RequestHandler k2RequestHandler,
                      Function<TopicIdPartition, Optional<StorageClass>> storageClassMapper,
                      Executor executor) {
        this.k2RequestHandler = k2RequestHandler;
        this.storageClassMapper = storageClassMapper;
        this.executor = executor;
    }

    /**
     * The returned future completes with a map rather than failing, even when the fetch fails.
     * Per-partition errors are carried as LogReadResult values.
     */
    @Override
    public CompletableFuture<LinkedHashMap<TopicIdPartition, AbstractLogReadResult>> readAsync(
        FetchParams fetchParams,
        Set<TopicIdPartition> partitionsToFetch,
        Map<TopicIdPartition, Long> topicPartitionFetchOffsets,
        Map<TopicIdPartition, Integer> partitionMaxBytes,
        Optional<TierReadOptions> tierReadOptions) {

        // An empty set completes at once with an empty map and never calls the handler.
        if (partitionsToFetch.isEmpty()) {
            return CompletableFuture.completedFuture(new LinkedHashMap<>());
        }

        // Exceptions thrown while building and issuing the request are caught here and returned as
        // a completed future of error results, so callers never see a synchronous throw.
        try {
            List<PartitionRequest<FetchRequestData.FetchPartition>> fetchPartitions = new ArrayList<>();
            for (TopicIdPartition topicIdPartition : partitionsToFetch) {
                Optional<StorageClass> storageClass = storageClassMapper.apply(topicIdPartition);
                // A single unmapped partition aborts the whole batch, and every partition then
                // gets this IllegalArgumentException as its error result.
                if (storageClass.isEmpty()) {
                    throw new IllegalArgumentException("No storage class found for topic partition: " + topicIdPartition);
                }
                // A missing fetch offset defaults to 0. A missing per-partition limit falls back
                // to the request-wide maxBytes; for example, with no entry and
                // fetchParams.maxBytes of 1048576, the partition limit is 1048576.
                Long fetchOffsetValue = topicPartitionFetchOffsets.get(topicIdPartition);
                FetchRequestData.FetchPartition fetchPartition =
                    new FetchRequestData.FetchPartition()
                        .setPartition(topicIdPartition.partition())
                        .setFetchOffset(fetchOffsetValue != null ? fetchOffsetValue : 0L)
                        .setPartitionMaxBytes(partitionMaxBytes.getOrDefault(topicIdPartition, fetchParams.maxBytes));
                
                PartitionRequest<FetchRequestData.FetchPartition> partitionRequest =
                    new PartitionRequest<>(topicIdPartition, storageClass.get(), fetchPartition);
                fetchPartitions.add(partitionRequest);
            }

            NoOpK2RequestContext k2Context = new NoOpK2RequestContext();
            // One fetch call covers all partitions. Math.toIntExact throws ArithmeticException if
            // maxWaitMs exceeds Integer.MAX_VALUE, and the catch below turns that into error
            // results. The isolation level is sent as its numeric id.
            CompletableFuture<List<PartitionResponse<FetchResponseData.PartitionData>>> fetchFuture =
                CxCompletableFutureUtil.toCompletableFuture(
                    k2RequestHandler.fetch(
                        k2Context,
                        new FetchRequestData()
                            .setMinBytes(fetchParams.minBytes)
                            .setMaxBytes(fetchParams.maxBytes)
                            .setMaxWaitMs(Math.toIntExact(fetchParams.maxWaitMs))
                            .setIsolationLevel(fetchParams.isolation.level.id()),
                        fetchPartitions,
                        false,
                        fetchParams.makeNonTransactional
                    ),
                    executor
                );

            // exceptionally also catches anything thrown inside convertToLogReadResults, so every
            // requested partition then gets the same throwable.
            return fetchFuture.thenApply(fetchResults -> 
                convertToLogReadResults(fetchResults, partitionsToFetch, topicPartitionFetchOffsets)
            ).exceptionally(e -> {
                log.error("Error while fetching records for partitions: {}", partitionsToFetch, e);
                return buildErrorResults(partitionsToFetch, e);
            });

        } catch (Exception e) {
            log.error("Error while building fetch request for partitions: {}", partitionsToFetch, e);
            return CompletableFuture.completedFuture(buildErrorResults(partitionsToFetch, e));
        }
    }

    /**
     * The map is filled in the order the handler returns responses, not the order of
     * partitionsToFetch. A requested partition with no response gets no entry at all.
     */
    private LinkedHashMap<TopicIdPartition, AbstractLogReadResult> convertToLogReadResults(
        List<PartitionResponse<FetchResponseData.PartitionData>> fetchResults,
        Set<TopicIdPartition> partitionsToFetch,
        Map<TopicIdPartition, Long> topicPartitionFetchOffsets) {
        
        LinkedHashMap<TopicIdPartition, AbstractLogReadResult> responseData = new LinkedHashMap<>();
        
        for (PartitionResponse<FetchResponseData.PartitionData> resp : fetchResults) {
            TopicIdPartition tp = resp.topicIdPartition();
            // Responses for partitions that were not requested are dropped.
            if (!partitionsToFetch.contains(tp)) {
                continue;
            }
            
            FetchResponseData.PartitionData k2Response = resp.response();
            // A non-NONE error code yields a result that wraps the matching Errors exception and
            // carries no records.
            if (k2Response.errorCode() != Errors.NONE.code()) {
                log.error("Error while fetching messages for topic-partition: {} with errorCode={}", 
                         tp, Errors.forCode(k2Response.errorCode()));
                responseData.put(tp, LogReadResult.of(Errors.forCode(k2Response.errorCode()).exception()));
                continue;
            }
            
            // Uses the same default of 0 as the request, so the offset metadata matches the offset
            // that was asked for.
            Long fetchOffsetValue = topicPartitionFetchOffsets.get(tp);
            long fetchOffset = fetchOffsetValue != null ? fetchOffsetValue : 0L;
            
            // A null records value is replaced by MemoryRecords.EMPTY below, so results always
            // carry a records object.
            Records records = (Records) k2Response.records();
            
            // The guard skips computing sizeInBytes and building the arguments when trace logging
            // is off.
            if (log.isTraceEnabled()) {
                log.trace("Fetched messages for topic partition: {} with fetch offset: {} of records size: {}. " +
                         "Partition is at high watermark: {} and last stable offset: {}",
                         tp, fetchOffset, 
                         records != null ? records.sizeInBytes() : 0,
                         k2Response.highWatermark(),
                         k2Response.lastStableOffset());
            }
            
            // Aborted transactions may be null in the response, so they are wrapped with
            // Optional.ofNullable.
            FetchDataInfo fetchDataInfo = new FetchDataInfo(
                new LogOffsetMetadata(fetchOffset),
                records != null ? records : MemoryRecords.EMPTY,
                false,
                Optional.ofNullable(k2Response.abortedTransactions())
            );
            
            // highWatermark and logStartOffset each fill two argument positions, and
            // lastStableOffset is always present as an OptionalLong.
            LogReadResult logReadResult = new LogReadResult(
                fetchDataInfo,
                Optional.empty(),
                k2Response.highWatermark(),
                k2Response.logStartOffset(),
                k2Response.highWatermark(),
                k2Response.logStartOffset(),
                -1L,
                OptionalLong.of(k2Response.lastStableOffset()),
                true,
                false
            );
            
            responseData.put(tp, logReadResult);
        }
        
        return responseData;
    }

    /**
     * Gives every requested partition the same throwable, in the iteration order of the set. The
     * merge function never fires because a Set holds no duplicates, but it is needed for the toMap
     * overload that takes a map supplier.
     */
    private LinkedHashMap<TopicIdPartition, AbstractLogReadResult> buildErrorResults(
        Set<TopicIdPartition> partitionsToFetch, 
        Throwable throwable) {
        
        return partitionsToFetch.stream()
                .collect(Collectors.toMap(
                    tp -> tp,
                    tp -> LogReadResult.of(throwable),
                    (a, b) -> a,
                    LinkedHashMap::new
                ));
    }
}
