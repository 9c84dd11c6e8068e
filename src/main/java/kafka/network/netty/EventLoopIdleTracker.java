/*
 * Measures how busy each Netty worker event loop thread is by periodically comparing that thread's
 * CPU time from ThreadMXBean with elapsed wall-clock time. The resulting idle ratio is reported to
 * BrokerLoad under the listener name. startTracking schedules one sampler on each single-threaded
 * executor in the group, so Thread.currentThread() inside the sampler is the thread being
 * measured, and it registers one stall latency histogram sensor per thread. Each sample also
 * records in that histogram how much longer than the sampling interval the gap since the previous
 * sample was. stop cancels the scheduled tasks and removes the sensors created by startTracking.
 */
package kafka.network.netty;

import io.confluent.kafka.replication.push.metrics.KafkaMetricHistogram;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kafka.metrics.BrokerLoad;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

/**
 * Tracks per-event loop idle ratio using ThreadMXBean thread CPU time.
 *
 * <p>Each event loop opts in via {@link #startTracking}.
 */
public class EventLoopIdleTracker {
    static final String STALL_LATENCY = "event-loop-stall-latency";
    static final String METRIC_TAG_NAME_KEY = "name";
    /**
     * Upper bound of the stall histogram in milliseconds: 300000 ms is five minutes.
     */
    static final long STALL_LATENCY_MAX_MS = 300000L;
    private static final String SOCKET_SERVER_METRICS_GROUP = "socket-server-metrics";

    private final BrokerLoad brokerLoad;
    private final String listenerName;
    private final Time time;
    private final long sampleIntervalNanos;
    private final ThreadMXBean threadMXBean;
    private final Metrics metrics;
    private final Map<String, String> metricTags;
    /**
     * Kept so that stop can cancel every task started by startTracking.
     */
    private final List<ScheduledFuture<?>> scheduledFutures = new ArrayList<>();
    /**
     * Kept so that stop can remove every sensor registered by stallLatencyHistogram.
     */
    private final List<String> sensorNames = new ArrayList<>();

    public EventLoopIdleTracker(BrokerLoad brokerLoad, String listenerName, Time time,
                                long sampleIntervalMs, Metrics metrics, Map<String, String> metricTags) {
        this(brokerLoad, listenerName, time, sampleIntervalMs, metrics, metricTags,
                ManagementFactory.getThreadMXBean());
    }

    EventLoopIdleTracker(BrokerLoad brokerLoad, String listenerName, Time time,
                         long sampleIntervalMs, Metrics metrics, Map<String, String> metricTags,
                         ThreadMXBean threadMXBean) {
        this.brokerLoad = brokerLoad;
        this.listenerName = listenerName;
        this.time = time;
        // Kept in nanoseconds because scheduling and the stall calculation both work in
        // nanoseconds; for example, 1000 ms becomes 1000000000 ns.
        this.sampleIntervalNanos = TimeUnit.MILLISECONDS.toNanos(sampleIntervalMs);
        this.metrics = metrics;
        this.metricTags = metricTags;
        this.threadMXBean = threadMXBean;
    }

    /**
     * Start periodic idle ratio sampling on the given event loop group.
     * Each {@link SingleThreadEventExecutor} in the group gets its own scheduled sampling task.
     *
     * @param workerGroup the event loop group to track
     * @param log the logger for diagnostic messages
     */
    public void startTracking(EventExecutorGroup workerGroup, Logger log) {
        // Without CPU time support no task is scheduled and no sensor is registered.
        if (!threadMXBean.isThreadCpuTimeSupported()) {
            log.warn("ThreadMXBean does not support CPU time measurement; event loop " +
                "idle ratio tracking is disabled");
            return;
        }
        if (!threadMXBean.isThreadCpuTimeEnabled()) {
            // Turns on thread CPU time measurement for the whole JVM when it is off.
            threadMXBean.setThreadCpuTimeEnabled(true);
        }

        for (EventExecutor executor : workerGroup) {
            // Only single-threaded executors are tracked, because CPU time is read for the one
            // thread running the sampler.
            if (executor instanceof SingleThreadEventExecutor eventLoop) {
                String threadName = eventLoop.threadProperties().name();
                IdleRatioSampler sampler = new IdleRatioSampler(stallLatencyHistogram(threadName));
                // The first sample runs one interval after scheduling, and each later one runs one
                // interval after the previous one finishes.
                ScheduledFuture<?> future = eventLoop.scheduleWithFixedDelay(
                    sampler, sampleIntervalNanos, sampleIntervalNanos,
                    TimeUnit.NANOSECONDS);
                scheduledFutures.add(future);
                log.debug("Started idle ratio tracking on event loop {} with interval {}ms",
                    threadName, TimeUnit.NANOSECONDS.toMillis(sampleIntervalNanos));
            } else {
                log.warn("Skipping idle ratio tracking for executor {}: expected " +
                    "SingleThreadEventExecutor, got {}. Idle ratio is computed per-thread " +
                    "and requires a single-threaded executor.", executor, executor.getClass().getName());
            }
        }
    }

    private KafkaMetricHistogram stallLatencyHistogram(String threadName) {
        // A copy is made so the shared tag map is not changed; the thread name and the metric name
        // are added as tags.
        Map<String, String> stallTags = new HashMap<>(metricTags);
        stallTags.put("networkProcessor", threadName);
        stallTags.put(METRIC_TAG_NAME_KEY, STALL_LATENCY);
        KafkaMetricHistogram histogram = KafkaMetricHistogram.newLatencyHistogram(
            name -> metrics.metricName(
                name,
                SOCKET_SERVER_METRICS_GROUP,
                "Histogram of the netty worker event loop stall latency in milliseconds",
                stallTags),
            STALL_LATENCY_MAX_MS);

        // register histogram as sensor so its metrics are exposed
        String sensorName = STALL_LATENCY + "-" + threadName;
        // One sensor per thread, named with the thread name appended, which is the name stop later
        // removes.
        metrics.sensor(sensorName).add(histogram);
        sensorNames.add(sensorName);
        return histogram;
    }

    /**
     * Stop all scheduled sampling tasks and remove metric sensors.
     */
    public void stop() {
        for (ScheduledFuture<?> future : scheduledFutures) {
            // Passing false lets a sample that is already running finish instead of being
            // interrupted.
            future.cancel(false);
        }
        scheduledFutures.clear();
        sensorNames.forEach(metrics::removeSensor);
        sensorNames.clear();
    }

    /**
     * Runnable that samples thread CPU time and updates the idle ratio.
     * Must be scheduled on the event loop whose thread it measures.
     */
    private class IdleRatioSampler implements Runnable {
        private final KafkaMetricHistogram stallLatencyHistogram;
        /**
         * A value of -1 marks that no sample has been taken yet, so the first run only stores a
         * baseline.
         */
        private long lastCpuTimeNanos = -1L;
        private long lastWallTimeNanos = -1L;

        private IdleRatioSampler(KafkaMetricHistogram stallLatencyHistogram) {
            this.stallLatencyHistogram = stallLatencyHistogram;
        }

        @Override
        public void run() {
            // Reads CPU time for the current thread, which is why the sampler must run on the
            // event loop it measures.
            long cpuTime = threadMXBean.getThreadCpuTime(Thread.currentThread().getId());
            long wallTime = time.nanoseconds();

            if (lastCpuTimeNanos >= 0) {
                long cpuDelta = cpuTime - lastCpuTimeNanos;
                long wallDelta = wallTime - lastWallTimeNanos;
                // Skips the idle ratio when the wall clock did not move forward, so there is no
                // division by a zero or negative delta.
                if (wallDelta > 0) {
                    // For example, 200 ms of CPU over 1000 ms of wall time gives an idle ratio of
                    // 0.8; the CPU share is capped at 1, so the ratio never drops below 0.
                    double idleRatio = 1.0 - Math.min((double) cpuDelta / wallDelta, 1.0);
                    brokerLoad.notifyOnThreadUsage(listenerName, idleRatio, time.milliseconds());
                }

                // For example, with a 1000 ms interval and a gap of 1350 ms, 350 is recorded; a
                // gap at or below the interval records 0, and integer division drops fractions of
                // a millisecond.
                long stallLatencyMs = Math.max(0, wallDelta - sampleIntervalNanos) / 1000000L;
                stallLatencyHistogram.record(
                        metrics.config(),
                        stallLatencyMs,
                        time.milliseconds());
            }
            // The baseline is updated on every run, so each sample covers only the time since the
            // previous one.
            lastCpuTimeNanos = cpuTime;
            lastWallTimeNanos = wallTime;
        }
    }
}
