/*
 * Registers this listener's socket-server metrics in a shared Kafka Metrics registry, each tagged
 * with the listener's tag map, and gives the listener code small methods for bumping counters or
 * setting values. Kill and event counters are cumulative stats fed one record per event. The
 * pipelining connection count lives in an AtomicLong that is copied into a Value stat on every
 * change. The in-flight produce totals live in AtomicLongs that gauges read only when polled. The
 * constructor registers everything except the scheduled-operation gauge, which needs a separate
 * call, and close removes every registered name.
 */
package kafka.network.netty;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.metrics.stats.CumulativeSum;
import org.apache.kafka.common.metrics.stats.Value;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

class NettyKafkaListenerMetrics implements AutoCloseable {
    private final static String SOCKET_SERVER_METRICS_GROUP = "socket-server-metrics";
    static final String EXCESS_CONNECTIONS_KILLED_COUNT_METRIC_NAME = "excess-connections-killed-count";
    private final Logger log;
    private final Metrics metrics;
    private final Map<String, String> metricTags;

    // request pipelining metrics
    private final CumulativeSum requestPipelinedCount;
    private final MetricName requestPipelinedCountMetricName;
    /**
     * Holds the live number of pipelining connections; the Value stat below only remembers the
     * last number recorded into it, so this atomic is what concurrent increments and decrements
     * actually update.
     */
    private final AtomicLong connectionsWithRequestPipelined = new AtomicLong(0);
    private final Value connectionsWithRequestPipelinedCount;
    private final MetricName connectionsWithRequestPipelinedCountMetricName;

    static final String PRODUCE_INFLIGHT_REQUESTS_METRIC_NAME = "produce-inflight-requests";
    /**
     * Never recorded into a stat; the gauge registered in the constructor reads it directly each
     * time the metric is polled.
     */
    private final AtomicLong produceInflightRequests = new AtomicLong(0);
    private final MetricName produceInflightRequestsMetricName;

    static final String PRODUCE_INFLIGHT_BYTES_METRIC_NAME = "produce-inflight-bytes";
    private final AtomicLong produceInflightBytes = new AtomicLong(0);
    private final MetricName produceInflightBytesMetricName;

    // connection aging metrics
    private final CumulativeSum agedConnectionsKilledCount;
    private final MetricName agedConnectionsKilledCountMetricName;
    private final Value oldestConnectionAgeMs;
    private final MetricName oldestConnectionMsMetricName;

    // Excess connections killed
    private final CumulativeSum excessConnectionsKilledCount;
    private final MetricName excessConnectionsKilledCountMetricName;

    // Responses produced for clients that had already disconnected
    private final CumulativeCount responsesOnDisconnectedClientsCount;
    private final MetricName responsesOnDisconnectedClientsCountMetricName;

    // Expired connections killed
    private final CumulativeSum expiredConnectionsKilledCount;
    private final MetricName expiredConnectionsKilledCountMetricName;

    // Total client connections that presented mTLS credentials on the http2
    // listener but fell through to the SASL mechanism because service-to-service
    // mTLS was not negotiated
    private final CumulativeCount mtlsCredentialsIgnoredCount;
    private final MetricName mtlsCredentialsIgnoredCountMetricName;

    /**
     * Left non-final and null until registerScheduledOperationCountMetric runs; close relies on
     * the null to know whether there is anything to remove.
     */
    private Gauge<Integer> scheduledOperationCount;
    private MetricName scheduledOperationCountMetricName;

    NettyKafkaListenerMetrics(Metrics metrics,
                              Map<String, String> metricTags,
                              LogContext logContext) {
        log = logContext.logger(NettyKafkaListenerMetrics.class);
        this.metrics = metrics;
        this.metricTags = metricTags;

        // Initialize request pipelining metrics
        requestPipelinedCount = new CumulativeSum();
        requestPipelinedCountMetricName = metrics.metricName("request-pipelined-count", SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(requestPipelinedCountMetricName, requestPipelinedCount);

        connectionsWithRequestPipelinedCount = new Value();
        connectionsWithRequestPipelinedCountMetricName = metrics.metricName("connections-with-request-pipelined-count", SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(connectionsWithRequestPipelinedCountMetricName, connectionsWithRequestPipelinedCount);

        produceInflightRequestsMetricName = metrics.metricName(PRODUCE_INFLIGHT_REQUESTS_METRIC_NAME, SOCKET_SERVER_METRICS_GROUP,
                "Current number of in-flight pipelined requests (any request type) summed across all connections on this listener. "
                        + "confluent.request.pipelining.connection.produce.max.requests bounds each connection's contribution, not this sum.",
                metricTags);
        // The cast makes the lambda a Gauge, so polling reports the current atomic value as a long
        // instead of a previously stored measurement.
        metrics.addMetric(produceInflightRequestsMetricName, (Gauge<Long>) (config, now) -> produceInflightRequests.get());

        produceInflightBytesMetricName = metrics.metricName(PRODUCE_INFLIGHT_BYTES_METRIC_NAME, SOCKET_SERVER_METRICS_GROUP,
                "Current in-flight produce bytes summed across all connections on this listener, tracked while byte-based "
                        + "produce in-flight limiting is active. confluent.request.pipelining.connection.produce.max.bytes bounds "
                        + "each connection's contribution, not this sum.",
                metricTags);
        metrics.addMetric(produceInflightBytesMetricName, (Gauge<Long>) (config, now) -> produceInflightBytes.get());

        // Initialize connection aging metrics
        agedConnectionsKilledCount = new CumulativeSum();
        agedConnectionsKilledCountMetricName = metrics.metricName("aged-connections-killed-count", SOCKET_SERVER_METRICS_GROUP, metricTags);
        this.metrics.addMetric(agedConnectionsKilledCountMetricName, agedConnectionsKilledCount);

        excessConnectionsKilledCount = new CumulativeSum();
        excessConnectionsKilledCountMetricName = metrics.metricName(EXCESS_CONNECTIONS_KILLED_COUNT_METRIC_NAME,
                SOCKET_SERVER_METRICS_GROUP, metricTags);
        this.metrics.addMetric(excessConnectionsKilledCountMetricName, excessConnectionsKilledCount);

        oldestConnectionAgeMs = new Value();
        oldestConnectionMsMetricName = metrics.metricName("oldest-connection-age-ms", SOCKET_SERVER_METRICS_GROUP, metricTags);
        this.metrics.addMetric(oldestConnectionMsMetricName, oldestConnectionAgeMs);

        responsesOnDisconnectedClientsCount = new CumulativeCount();
        responsesOnDisconnectedClientsCountMetricName = metrics.metricName("responses-on-disconnected-clients-count",
                SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(responsesOnDisconnectedClientsCountMetricName, responsesOnDisconnectedClientsCount);

        expiredConnectionsKilledCount = new CumulativeSum();
        expiredConnectionsKilledCountMetricName = metrics.metricName("expired-connections-killed-count",
                SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(expiredConnectionsKilledCountMetricName, expiredConnectionsKilledCount);

        // Initialize mTLS credentials ignored metric
        mtlsCredentialsIgnoredCount = new CumulativeCount();
        mtlsCredentialsIgnoredCountMetricName = metrics.metricName("mtls-credentials-ignored-no-s2s-mtls-total",
                SOCKET_SERVER_METRICS_GROUP,
                "Total count of client connections presenting mTLS credentials on the http2 listener "
                        + "where service-to-service mTLS is not negotiated; these connections fall through "
                        + "to the SASL mechanism",
                metricTags);
        metrics.addMetric(mtlsCredentialsIgnoredCountMetricName, mtlsCredentialsIgnoredCount);
    }

    void increaseRequestPipelinedCount() {
        // Config and timestamp are passed as null and 0; a cumulative sum just adds the value, so
        // each call raises the total by exactly 1.
        requestPipelinedCount.record(null, 1, 0);
        log.trace("RequestPipeliningMetrics - INCREMENTING requestPipelinedCount to {}", requestPipelinedCount);
    }

    void increaseConnectionsWithRequestPipelinedCount() {
        // Increments first and records the new total, so the Value shows the count after this
        // connection joins; e.g. with 2 already pipelining, the atomic becomes 3 and 3 is
        // recorded.
        connectionsWithRequestPipelinedCount.record(null, connectionsWithRequestPipelined.incrementAndGet(), 0);
        log.trace("RequestPipeliningMetrics - INCREMENTING connectionsWithRequestPipelined to {}", connectionsWithRequestPipelinedCount);
    }

    void decreaseConnectionsWithRequestPipelinedCount() {
        // Mirrors the increase: the atomic is decremented and the resulting total overwrites the
        // Value, e.g. 3 becomes 2.
        connectionsWithRequestPipelinedCount.record(null, connectionsWithRequestPipelined.decrementAndGet(), 0);
        log.trace("RequestPipeliningMetrics - DECREMENTING connectionsWithRequestPipelined to {}", connectionsWithRequestPipelinedCount);
    }

    /**
     * Plain atomic counter updates with no stat recording; the gauge picks up the new value on its
     * next poll.
     */
    void increaseProduceInflightRequests() {
        produceInflightRequests.incrementAndGet();
    }

    void decreaseProduceInflightRequests() {
        produceInflightRequests.decrementAndGet();
    }

    /**
     * Releases several requests in one atomic step, e.g. a count of 5 takes the total from 12 to
     * 7.
     */
    void decreaseProduceInflightRequests(long count) {
        produceInflightRequests.addAndGet(-count);
    }

    /**
     * Added to the listener-wide total; only passing the same byte count to
     * decreaseProduceInflightBytes later brings the total back to its earlier value.
     */
    void increaseProduceInflightBytes(long bytes) {
        produceInflightBytes.addAndGet(bytes);
    }

    void decreaseProduceInflightBytes(long bytes) {
        produceInflightBytes.addAndGet(-bytes);
    }

    void increaseAgedConnectionsKilledCount() {
        agedConnectionsKilledCount.record(null, 1, 0);
    }

    void increaseExcessConnectionsKilledCount() {
        excessConnectionsKilledCount.record(null, 1, 0);
    }

    /**
     * Value keeps only the most recent reading, so each call replaces the previous age; callers
     * pass the current oldest age in milliseconds, not a change.
     */
    void setOldestConnectionAgeMs(double ageMs) {
        oldestConnectionAgeMs.record(null, ageMs, 0);
    }

    /**
     * A CumulativeCount adds one per record call whatever value is passed, so this counts events
     * rather than summing amounts.
     */
    void recordResponseOnDisconnectedClient() {
        responsesOnDisconnectedClientsCount.record(null, 1, 0);
    }

    void recordExpiredConnectionKilled() {
        expiredConnectionsKilledCount.record(null, 1, 0);
    }

    /**
     * Increment the count of client connections that presented mTLS credentials
     * on the http2 listener but fell through to the SASL mechanism because
     * service-to-service mTLS was not negotiated.
     */
    void recordMtlsCredentialsIgnoredDueToNoS2sMtls() {
        mtlsCredentialsIgnoredCount.record(null, 1, 0);
    }

    /**
     * The supplier is called on every poll rather than once, so the gauge tracks the live count.
     * Call this at most once, because the registry rejects adding a metric name that already
     * exists.
     */
    void registerScheduledOperationCountMetric(Supplier<Integer> scheduledOperationCountSupplier) {
        scheduledOperationCount = (config, now) -> scheduledOperationCountSupplier.get();
        // Built with the same group and tags as the constructor's metrics, so it appears alongside
        // them for this listener.
        scheduledOperationCountMetricName = metrics.metricName("scheduled-operation-count", SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(scheduledOperationCountMetricName, scheduledOperationCount);
    }

    @Override
    public void close() {
        // Removal is by name; after close the record methods still update the stat objects and
        // atomics, but nothing reaches the registry.
        metrics.removeMetric(requestPipelinedCountMetricName);
        metrics.removeMetric(connectionsWithRequestPipelinedCountMetricName);
        metrics.removeMetric(produceInflightRequestsMetricName);
        metrics.removeMetric(produceInflightBytesMetricName);
        metrics.removeMetric(oldestConnectionMsMetricName);
        metrics.removeMetric(agedConnectionsKilledCountMetricName);
        metrics.removeMetric(excessConnectionsKilledCountMetricName);
        metrics.removeMetric(responsesOnDisconnectedClientsCountMetricName);
        metrics.removeMetric(expiredConnectionsKilledCountMetricName);
        metrics.removeMetric(mtlsCredentialsIgnoredCountMetricName);
        // Null means the scheduled-operation gauge was never registered, so there is nothing to
        // remove.
        if (scheduledOperationCountMetricName != null) {
            metrics.removeMetric(scheduledOperationCountMetricName);
        }
    }
}
