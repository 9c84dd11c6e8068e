/*
 * Retries registering a newly built DynamicMetricsReporters as a reconfigurable of the broker
 * config until one attempt succeeds. start records a start time, registers a gauge of elapsed
 * milliseconds and schedules check on a single daemon thread every checkIntervalMs. check only
 * acts once the clock reaches nextAttemptTime, so the fixed polling interval and the growing
 * backoff work together. On success the returned future completes and the executor shuts down; on
 * an exception the attempt counter sets the next delay.
 */
package kafka.server;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.ExponentialBackoff;
import org.apache.kafka.common.utils.internals.ThreadUtils;
import org.apache.kafka.server.metrics.KafkaMetricsGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicMetricsReportersScheduler {

    private static final Logger log = LoggerFactory.getLogger(DynamicMetricsReportersScheduler.class);

    private final Supplier<DynamicMetricsReporters> dynamicMetricsReportersFactory;

    private final DynamicBrokerConfig dynamicBrokerConfig;

    private final Time time;

    private final long checkIntervalMs;

    /**
     * Delays start at 500 ms, double with each failed attempt and are capped at 60 s with no
     * jitter, so failures one, two and three wait 500, 1000 and 2000 ms.
     */
    private final ExponentialBackoff exponentialBackoff = new ExponentialBackoff(500L, 2, 60_000L, 0.0);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(ThreadUtils.createThreadFactory(
            "DynamicMetricsReportersScheduler", true));

    private final CompletableFuture<Void> future = new CompletableFuture<>();

    private final KafkaMetricsGroup metricsGroup = new KafkaMetricsGroup(getClass().getPackageName(), getClass().getSimpleName());
    private final String metricName = "DynamicMetricsReportersElapsedTimeMS";

    private long startTimeHiResClockMs;

    /**
     * Starting at Long.MIN_VALUE makes the first check try at once, before any backoff has been
     * computed.
     */
    private long nextAttemptTime = Long.MIN_VALUE;

    /**
     * Counts every attempt, including the successful one; getNextBackoffAmountMs subtracts one so
     * the first failure uses backoff exponent zero.
     */
    private int attempt = 0;

    public DynamicMetricsReportersScheduler(Supplier<DynamicMetricsReporters> dynamicMetricsReportersFactory,
                                            DynamicBrokerConfig dynamicBrokerConfig,
                                            Time time,
                                            long checkIntervalMs) {
        this.dynamicMetricsReportersFactory = Objects.requireNonNull(dynamicMetricsReportersFactory);
        this.dynamicBrokerConfig = Objects.requireNonNull(dynamicBrokerConfig);
        this.time = Objects.requireNonNull(time);
        this.checkIntervalMs = checkIntervalMs;
    }

    public long elapsedTimeMs() {
        return time.hiResClockMs() - startTimeHiResClockMs;
    }

    public CompletableFuture<Void> start() {
        log.info("Starting DynamicMetricsReportersScheduler.");

        initializeStartTime();
        // The start time is set before the gauge is registered so the gauge reports time since
        // start.
        metricsGroup.newGauge(metricName, this::elapsedTimeMs);

        // An initial delay of zero runs the first check immediately, and scheduleWithFixedDelay
        // rejects a non-positive checkIntervalMs.
        executor.scheduleWithFixedDelay(this::check, 0, checkIntervalMs, TimeUnit.MILLISECONDS);

        return future;
    }

    void check() {
        long nowHiResClockMs = time.hiResClockMs();

        // Between failures the task still wakes every checkIntervalMs but does nothing until the
        // deadline passes, so the real gap between retries is the backoff rounded up to the next
        // poll.
        if (nowHiResClockMs >= getNextAttemptHiResClockMs()) {
            attempt++;
            log.info("Attempting to initiate DynamicMetricsReporters. Attempt: {}", attempt);

            // If an error occurs, we want to keep retrying until the
            // DynamicMetricsReporters are set up
            try {
                dynamicBrokerConfig.addReconfigurable(dynamicMetricsReportersFactory.get());
                future.complete(null);
                log.info("DynamicMetricsReporters initiated successfully.");
                // The future is completed before shutdown so callers see success, and shutdown
                // stops further periodic runs.
                stop();
            } catch (Exception e) {
                // Compute next backoff time and log.
                nowHiResClockMs = time.hiResClockMs();
                nextAttemptTime = nowHiResClockMs + getNextBackoffAmountMs();
                log.error("Failed to initiate DynamicMetricsReporters. Elapsed time: {} ms, retrying in {} ms (Attempt {}).",
                        elapsedTimeMs(), nextAttemptTime - nowHiResClockMs, attempt, e);
            }
        }
    }

    public void stop() {
        log.info("Stopping DynamicMetricsReportersScheduler.");
        executor.shutdown();
    }

    void initializeStartTime() {
        startTimeHiResClockMs = time.hiResClockMs();
    }

    long getNextBackoffAmountMs() {
        return exponentialBackoff.backoff(getAttempt() - 1);
    }

    int getAttempt() {
        return attempt;
    }

    long getNextAttemptHiResClockMs() {
        return nextAttemptTime;
    }

    CompletableFuture<Void> getFuture() {
        return future;
    }
}
