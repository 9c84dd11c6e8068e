/*
 * Exercises ControllerServerRestHandler's rollable and readiness reports against one local
 * cluster, started before the tests and closed after them. Each handler gets a client factory that
 * builds an Admin client bound to the given controllers and counts how many it creates, so tests
 * can check when the handler reuses a client and when it builds a new one. Time is injected to
 * make a controller look lagging without waiting.
 */
package kafka.controller.rest;

import io.confluent.rest.BeginShutdownControllerStatus;
import io.confluent.rest.CheckReadyControllerStatus;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.local.LocalCluster;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllerServerRestHandlerTest {
    /**
     * Static so the class-level setup can start the cluster in it.
     */
    @TempDir
    static File dir;
    static LocalCluster cluster;

    @BeforeAll
    static void startCluster() throws Exception {
        cluster = LocalCluster.startOnFreePorts(dir);
    }

    @AfterAll
    static void stopCluster() throws Exception {
        cluster.close();
    }

    private static ControllerServerRestHandler handler(String controllers, Time time, int nodeId, AtomicInteger created) {
        return new ControllerServerRestHandler(new LogContext(), time, nodeId, clientId -> {
            created.incrementAndGet();
            Properties props = new Properties();
            props.put(AdminClientConfig.BOOTSTRAP_CONTROLLERS_CONFIG, controllers);
            props.put(AdminClientConfig.CLIENT_ID_CONFIG, clientId);
            // Short timeouts keep the unreachable-controller test to a few seconds rather than the
            // client's default timeouts.
            props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, "3000");
            props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, "2000");
            return Admin.create(props);
        });
    }

    @Test
    public void healthyQuorumNodeIsRollableAndReady() throws Exception {
        AtomicInteger created = new AtomicInteger();
        ControllerServerRestHandler handler = handler(cluster.bootstrapControllers(), Time.SYSTEM, LocalCluster.NODE_ID, created);
        assertEquals(new BeginShutdownControllerStatus(true, ""), handler.generateRollableStatus());
        assertEquals(new CheckReadyControllerStatus(true, ""), handler.generateReadinessStatus());
        // Both reports came from one client, so the handler reuses it after a successful call.
        assertEquals(1, created.get());
        handler.close();
    }

    @Test
    public void nodeThatIsNotAVoterIsNotReady() throws Exception {
        // No voter has id 42, so readiness fails while looking it up.
        ControllerServerRestHandler handler = handler(cluster.bootstrapControllers(), Time.SYSTEM, 42, new AtomicInteger());
        assertEquals(new CheckReadyControllerStatus(false, "Can't find node 42 in QuorumInfo."), handler.generateReadinessStatus());
        handler.close();
    }

    @Test
    public void voterLaggingPastTheLimitIsNeitherRollableNorReady() throws Exception {
        Time inTheFuture = new Time() {
            public long milliseconds() {
                // Runs the handler's clock ten times the allowed lag ahead of the real one, which
                // the assertions below expect to make node 1 show as lagging.
                return System.currentTimeMillis() + 10 * ControllerServerRestHandler.MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS;
            }

            public long nanoseconds() {
                return System.nanoTime();
            }

            public void sleep(long ms) {
            }
        };
        ControllerServerRestHandler handler = handler(cluster.bootstrapControllers(), inTheFuture, LocalCluster.NODE_ID, new AtomicInteger());
        BeginShutdownControllerStatus rollable = handler.generateRollableStatus();
        assertFalse(rollable.rollable());
        // The lag in ms depends on timing, so the reason is matched with \d+ rather than compared
        // exactly.
        assertTrue(rollable.reason().matches("Some controller quorum nodes had problems: 1 was lagging by \\d+ ms"), rollable.reason());
        CheckReadyControllerStatus ready = handler.generateReadinessStatus();
        assertFalse(ready.ready());
        assertTrue(ready.reason().matches("Node 1 is lagging by \\d+ ms\\."), ready.reason());
        handler.close();
    }

    @Test
    public void unreachableControllerGivesTheFailureAndANewClientNextTime() throws Exception {
        AtomicInteger created = new AtomicInteger();
        // No controller is expected at localhost:1, so the quorum call times out.
        ControllerServerRestHandler handler = handler("localhost:1", Time.SYSTEM, LocalCluster.NODE_ID, created);
        BeginShutdownControllerStatus rollable = handler.generateRollableStatus();
        assertEquals(new BeginShutdownControllerStatus(false,
            "Error checking rollable status: describeMetadataQuorum call failed: TimeoutException"), rollable);
        CheckReadyControllerStatus ready = handler.generateReadinessStatus();
        assertEquals(new CheckReadyControllerStatus(false,
            "Error checking readiness status: describeMetadataQuorum call failed: TimeoutException"), ready);
        // One client per call: after the failure the handler built a new one for the readiness
        // check.
        assertEquals(2, created.get());
        handler.close();
    }

    @Test
    public void failingClientSupplierIsReported() {
        // A factory that throws checks that the handler turns the error into a not-rollable
        // status.
        ControllerServerRestHandler handler = new ControllerServerRestHandler(new LogContext(), Time.SYSTEM, 1, clientId -> {
            throw new IllegalStateException("no client");
        });
        assertEquals(new BeginShutdownControllerStatus(false, "Error checking rollable status: failed to create AdminClient."),
            handler.generateRollableStatus());
    }
}
