/*
 * Checks DynamicMetricsReportersScheduler, which builds DynamicMetricsReporters from a factory,
 * registers them with the broker's dynamic config and retries a failed build after a growing
 * backoff. Each test makes a minimal broker KafkaConfig and passes a factory that succeeds, fails
 * twice, or always fails. The results are read from the count of DynamicMetricsReporters among the
 * config's reconfigurables, the attempt count, and the future returned by start.
 */
package kafka.server;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

import scala.Option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DynamicMetricsReportersSchedulerTest {
    /**
     * Minimal broker-only properties that KafkaConfig accepts. The dynamic config is initialized
     * before the scheduler uses it so that reconfigurables can be added.
     */
    private static KafkaConfig brokerConfig() {
        Properties props = new Properties();
        props.put("process.roles", "broker");
        props.put("node.id", "1");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("controller.quorum.bootstrap.servers", "localhost:9093");
        props.put("listeners", "PLAINTEXT://localhost:9092");
        KafkaConfig config = new KafkaConfig(props);
        config.dynamicConfig().initialize(Option.empty());
        return config;
    }

    /**
     * Counts the registered reconfigurables that are DynamicMetricsReporters; each successful run
     * is expected to leave exactly one.
     */
    private static long reportersAdded(KafkaConfig config) {
        return config.dynamicConfig().reconfigurables().stream().filter(r -> r instanceof DynamicMetricsReporters).count();
    }

    @Test
    public void addsTheReportersAndCompletes() throws Exception {
        KafkaConfig config = brokerConfig();
        try (Metrics metrics = new Metrics()) {
            DynamicMetricsReportersScheduler scheduler = new DynamicMetricsReportersScheduler(
                () -> new DynamicMetricsReporters(1, config, metrics, "cluster"), config.dynamicConfig(), Time.SYSTEM, 10);
            // Blocks until the scheduler's future completes, failing the test after ten seconds.
            scheduler.start().get(10, TimeUnit.SECONDS);
            assertEquals(1, reportersAdded(config));
            // A factory that succeeds on its first call gives one attempt.
            assertEquals(1, scheduler.getAttempt());
        }
    }

    @Test
    public void retriesAfterTheBackoffWhenTheFactoryThrows() throws Exception {
        KafkaConfig config = brokerConfig();
        AtomicInteger calls = new AtomicInteger();
        try (Metrics metrics = new Metrics()) {
            DynamicMetricsReportersScheduler scheduler = new DynamicMetricsReportersScheduler(() -> {
                // The first two calls throw, and the third returns reporters.
                if (calls.incrementAndGet() < 3)
                    throw new IllegalStateException("not yet");
                return new DynamicMetricsReporters(1, config, metrics, "cluster");
            }, config.dynamicConfig(), Time.SYSTEM, 10);
            long start = System.nanoTime();
            scheduler.start().get(10, TimeUnit.SECONDS);
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            assertEquals(3, calls.get());
            // Two failures mean two waits, 500 and then 1000 ms as the message states, so at least
            // 1500 ms pass before completion.
            assertTrue(elapsedMs >= 1500, "backoff of 500 then 1000 ms, waited " + elapsedMs);
            assertEquals(1, reportersAdded(config));
        }
    }

    @Test
    public void stopEndsTheScheduling() throws Exception {
        KafkaConfig config = brokerConfig();
        AtomicInteger calls = new AtomicInteger();
        DynamicMetricsReportersScheduler scheduler = new DynamicMetricsReportersScheduler(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("never");
        }, config.dynamicConfig(), Time.SYSTEM, 10);
        // start is not awaited, because its future never completes when the factory always throws.
        scheduler.start();
        Thread.sleep(200);
        scheduler.stop();
        int callsAtStop = calls.get();
        Thread.sleep(1000);
        // Only the first call falls within the 200 ms before stop; the next would come only after
        // the 500 ms backoff.
        assertEquals(1, callsAtStop);
        // A further second with no new calls shows that no retry runs after stop.
        assertEquals(callsAtStop, calls.get());
        // Stopping leaves the future incomplete rather than completing it.
        assertFalse(scheduler.getFuture().isDone());
    }
}
