/*
 * Checks that NettyKafkaListenerMetrics records its listener counters, gauges and rates into a
 * shared Metrics registry under the socket-server-metrics group. The scheduled-operation gauge
 * must appear only once it is registered, and close must remove every metric. The test calls each
 * recording method, reads back every value in the group by metric name, and compares the totals.
 */
package kafka.network.netty;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NettyKafkaListenerMetricsTest {
    /**
     * Collects the current value of each metric in socket-server-metrics, keyed only by metric
     * name, so tags such as listener are dropped; with a single listener instance the names stay
     * unique.
     */
    private static Map<String, Object> socketServerMetrics(Metrics metrics) {
        Map<String, Object> values = new HashMap<>();
        metrics.metrics().forEach((name, metric) -> {
            if (name.group().equals("socket-server-metrics"))
                values.put(name.name(), metric.metricValue());
        });
        return values;
    }

    @Test
    public void recordsIntoTheRegistryAndCloseRemovesAll() {
        try (Metrics metrics = new Metrics()) {
            NettyKafkaListenerMetrics listenerMetrics =
                new NettyKafkaListenerMetrics(metrics, Map.of("listener", "INTERNAL"), new LogContext());
            listenerMetrics.increaseRequestPipelinedCount();
            listenerMetrics.increaseRequestPipelinedCount();
            listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
            listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
            listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
            for (int i = 0; i < 10; i++)
                listenerMetrics.increaseProduceInflightRequests();
            // Ten increments, then minus 3 and minus 1, leave 6 in-flight produce requests.
            listenerMetrics.decreaseProduceInflightRequests(3);
            listenerMetrics.decreaseProduceInflightRequests();
            listenerMetrics.increaseProduceInflightBytes(1024);
            listenerMetrics.increaseProduceInflightBytes(100);
            // 1024 + 100 - 1024 leaves 100 in-flight bytes.
            listenerMetrics.decreaseProduceInflightBytes(1024);
            listenerMetrics.increaseAgedConnectionsKilledCount();
            listenerMetrics.increaseExcessConnectionsKilledCount();
            listenerMetrics.recordExpiredConnectionKilled();
            listenerMetrics.recordExpiredConnectionKilled();
            // The age metric keeps the last value set, so 500 replaces 900 rather than the larger
            // value being kept.
            listenerMetrics.setOldestConnectionAgeMs(900);
            listenerMetrics.setOldestConnectionAgeMs(500);
            listenerMetrics.recordResponseOnDisconnectedClient();
            listenerMetrics.recordMtlsCredentialsIgnoredDueToNoS2sMtls();
            assertTrue(!socketServerMetrics(metrics).containsKey("scheduled-operation-count"));
            // The gauge reads the supplier, here a constant 4 boxed as an Integer, which is why
            // the expected value below is 4 rather than 4.0.
            listenerMetrics.registerScheduledOperationCountMetric(() -> 4);

            Map<String, Object> values = socketServerMetrics(metrics);
            // Values recorded through the count and record methods read back as doubles, while the
            // produce in-flight values read back as longs.
            assertEquals(2.0, values.get("request-pipelined-count"));
            assertEquals(1.0, values.get("connections-with-request-pipelined-count"));
            assertEquals(6L, values.get("produce-inflight-requests"));
            assertEquals(100L, values.get("produce-inflight-bytes"));
            assertEquals(1.0, values.get("aged-connections-killed-count"));
            assertEquals(1.0, values.get("excess-connections-killed-count"));
            assertEquals(2.0, values.get("expired-connections-killed-count"));
            assertEquals(500.0, values.get("oldest-connection-age-ms"));
            assertEquals(1.0, values.get("responses-on-disconnected-clients-count"));
            assertEquals(1.0, values.get("mtls-credentials-ignored-no-s2s-mtls-total"));
            assertEquals(4, values.get("scheduled-operation-count"));
            // Exactly the eleven names asserted above, so the group holds no other metrics.
            assertEquals(11, values.size());

            listenerMetrics.close();
            // After close the group is empty, while the registry itself stays open until the try
            // block ends.
            assertEquals(Map.of(), socketServerMetrics(metrics));
        }
    }
}
