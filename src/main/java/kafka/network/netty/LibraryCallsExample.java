/*
 * Exercises three broker pieces in turn and prints what each leaves behind. It raises the access
 * logger to DEBUG and feeds it request contexts that differ by listener and client id; then it
 * bumps every listener metric and prints the socket-server-metrics group before and after closing
 * them; last it builds a broker-only config and runs the scheduler, whose reporter factory fails
 * once before it succeeds.
 */
package kafka.network.netty;

import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.network.InternalListenerAccessLogger;
import kafka.server.DynamicBrokerConfig;
import kafka.server.DynamicMetricsReporters;
import kafka.server.DynamicMetricsReportersScheduler;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import scala.Option;

/**
 * Shows the three library calls at work: the internal listener access breadcrumbs, the listener
 * metrics and the scheduler that adds DynamicMetricsReporters to a DynamicBrokerConfig.
 */
public class LibraryCallsExample {
    public static void main(String[] args) throws Exception {
        System.out.println("== InternalListenerAccessLogger (breadcrumbs are printed on stderr)");
        // The level is raised before the calls so their debug output is not filtered out.
        Configurator.setLevel(InternalListenerAccessLogger.LOGGER_NAME, Level.DEBUG);
        // The same listener and client id twice in a row, then another listener, then a client id
        // holding a carriage return and line feed, so the output shows how each case is treated.
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-1"), Time.SYSTEM);
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-1"), Time.SYSTEM);
        InternalListenerAccessLogger.maybeLog(context("external_sasl", "client-1"), Time.SYSTEM);
        InternalListenerAccessLogger.maybeLog(context("REPLICATION", "evil\r\nclient"), Time.SYSTEM);

        System.out.println("== NettyKafkaListenerMetrics");
        try (Metrics metrics = new Metrics()) {
            NettyKafkaListenerMetrics listenerMetrics =
                new NettyKafkaListenerMetrics(metrics, Map.of("listener", "INTERNAL"), new LogContext());
            listenerMetrics.increaseRequestPipelinedCount();
            listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
            listenerMetrics.increaseProduceInflightRequests();
            listenerMetrics.increaseProduceInflightBytes(1024);
            listenerMetrics.increaseAgedConnectionsKilledCount();
            listenerMetrics.increaseExcessConnectionsKilledCount();
            listenerMetrics.recordExpiredConnectionKilled();
            listenerMetrics.setOldestConnectionAgeMs(1500);
            listenerMetrics.recordResponseOnDisconnectedClient();
            listenerMetrics.recordMtlsCredentialsIgnoredDueToNoS2sMtls();
            // The gauge reads its value from the supplier, here always 7.
            listenerMetrics.registerScheduledOperationCountMetric(() -> 7);
            printSocketServerMetrics(metrics);
            // Printed again after close, so the two listings show what closing the listener
            // metrics changed in the shared registry.
            listenerMetrics.close();
            System.out.println("after close:");
            printSocketServerMetrics(metrics);
        }

        System.out.println("== DynamicMetricsReportersScheduler");
        // A broker-only config with a node id, a controller listener name, a quorum bootstrap
        // address and one plaintext listener.
        Properties props = new Properties();
        props.put("process.roles", "broker");
        props.put("node.id", "1");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("controller.quorum.bootstrap.servers", "localhost:9093");
        props.put("listeners", "PLAINTEXT://localhost:9092");
        KafkaConfig config = new KafkaConfig(props);
        DynamicBrokerConfig dynamicBrokerConfig = config.dynamicConfig();
        dynamicBrokerConfig.initialize(Option.empty());
        AtomicInteger calls = new AtomicInteger();
        try (Metrics metrics = new Metrics()) {
            // calls counts every attempt: the first throws and each later one builds a
            // DynamicMetricsReporters, so a run that needed one retry prints 2.
            DynamicMetricsReportersScheduler scheduler = new DynamicMetricsReportersScheduler(() -> {
                if (calls.incrementAndGet() == 1)
                    throw new IllegalStateException("metrics not ready yet");
                return new DynamicMetricsReporters(1, config, metrics, "example-cluster");
            }, dynamicBrokerConfig, Time.SYSTEM, 100);
            // Waits at most 30 seconds; on timeout get throws, skipping the print and the stop
            // while the Metrics block still closes.
            scheduler.start().get(30, TimeUnit.SECONDS);
            System.out.println("added after " + calls.get() + " attempts: " + dynamicBrokerConfig.reconfigurables().stream()
                .anyMatch(r -> r instanceof DynamicMetricsReporters));
            scheduler.stop();
        }
    }

    /**
     * A METADATA request context at the latest version over PLAINTEXT from the loopback address;
     * only the listener name and client id vary between calls.
     */
    private static RequestContext context(String listener, String clientId) throws Exception {
        return new RequestContext(new RequestHeader(ApiKeys.METADATA, ApiKeys.METADATA.latestVersion(), clientId, 1),
            "connection-1", InetAddress.getLoopbackAddress(), new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice"),
            ListenerName.normalised(listener), SecurityProtocol.PLAINTEXT, ClientInformation.EMPTY, false);
    }

    private static void printSocketServerMetrics(Metrics metrics) {
        // Lists only the socket-server-metrics group, one line per metric with its current value.
        metrics.metrics().forEach((name, metric) -> {
            if (name.group().equals("socket-server-metrics"))
                System.out.println("  " + name.name() + " = " + metric.metricValue());
        });
    }
}
