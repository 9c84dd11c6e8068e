// Host stand-in: starts a real single-node Apache Kafka (KRaft, broker and controller in one
// process) on localhost from the Maven classpath, with storage formatted in a scratch folder, for
// runs and tests of the project's tools.
package kafka.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kafka.durability.ondemand.AuditBrokerStandIn;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.tools.TierRecoveryBrokerStandIn;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

public class LocalCluster implements AutoCloseable {
    public static final int NODE_ID = 1;

    private final int brokerPort;
    private final int controllerPort;
    private final File dir;
    private KafkaRaftServer server;
    private AuditBrokerStandIn auditStandIn;
    private TierRecoveryBrokerStandIn tierStandIn;

    public LocalCluster(int brokerPort, int controllerPort, File dir) {
        this.brokerPort = brokerPort;
        this.controllerPort = controllerPort;
        this.dir = dir;
    }

    public String bootstrapServers() {
        return "localhost:" + brokerPort;
    }

    public String bootstrapControllers() {
        return "localhost:" + controllerPort;
    }

    /**
     * The tier config file, naming the object store: the mock backend in a local folder.
     */
    public File tierConfig() {
        return new File(dir, "tier.properties");
    }

    /**
     * The folder of a broker's FTPS files, read by the tier-recovery stand-in.
     */
    public File tierBrokerDir(int brokerId) {
        return new File(dir, "tier-brokers/broker-" + brokerId);
    }

    public Admin admin() {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers());
        return Admin.create(props);
    }

    public LocalCluster start() throws Exception {
        File logDir = new File(dir, "kraft-logs");
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", String.valueOf(NODE_ID));
        props.put("listeners", "PLAINTEXT://localhost:" + brokerPort + ",CONTROLLER://localhost:" + controllerPort);
        props.put("advertised.listeners", "PLAINTEXT://localhost:" + brokerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("controller.quorum.voters", NODE_ID + "@localhost:" + controllerPort);
        props.put("log.dirs", logDir.getAbsolutePath());
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        props.put("share.coordinator.state.topic.replication.factor", "1");
        props.put("share.coordinator.state.topic.min.isr", "1");
        Files.createDirectories(dir.toPath());
        if (!new File(logDir, "meta.properties").exists()) {
            File config = new File(dir, "server.properties");
            try (OutputStream out = new FileOutputStream(config)) {
                props.store(out, null);
            }
            int rc = StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(),
                "-c", config.getAbsolutePath()}, new PrintStream(OutputStream.nullOutputStream()));
            if (rc != 0)
                throw new IOException("Formatting the storage in " + logDir + " failed: " + rc);
        }
        server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        server.startup();
        try (Admin admin = admin()) {
            admin.describeCluster().nodes().get(60, TimeUnit.SECONDS);
        }
        Properties tierConfig = new Properties();
        tierConfig.put(TierObjectStoreUtils.BACKEND_CONFIG, "mock");
        tierConfig.put(TierObjectStoreUtils.MOCK_DIR_CONFIG, new File(dir, "tier-object-store").getAbsolutePath());
        try (OutputStream out = new FileOutputStream(tierConfig())) {
            tierConfig.store(out, null);
        }
        tierBrokerDir(NODE_ID).mkdirs();
        tierStandIn = new TierRecoveryBrokerStandIn(bootstrapServers(), tierConfig().getPath(), tierBrokerDir(NODE_ID).getParentFile()).start();
        auditStandIn = new AuditBrokerStandIn(bootstrapServers(), NODE_ID, 1000).start();
        return this;
    }

    @Override
    public void close() throws InterruptedException {
        if (tierStandIn != null) {
            tierStandIn.close();
            tierStandIn = null;
        }
        if (auditStandIn != null) {
            auditStandIn.close();
            auditStandIn = null;
        }
        if (server != null) {
            server.shutdown();
            server.awaitShutdown();
            server = null;
        }
    }

    /**
     * Starts a cluster on two free ports, as each test class does.
     */
    public static LocalCluster startOnFreePorts(File dir) throws Exception {
        int brokerPort;
        int controllerPort;
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            brokerPort = first.getLocalPort();
            controllerPort = second.getLocalPort();
        }
        return new LocalCluster(brokerPort, controllerPort, dir).start();
    }

    /**
     * Starts the cluster and keeps it up until the process is stopped. Arguments: broker port,
     * controller port and data folder, each optional.
     */
    public static void main(String[] args) throws Exception {
        int brokerPort = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        int controllerPort = args.length > 1 ? Integer.parseInt(args[1]) : 9093;
        File dir = new File(args.length > 2 ? args[2] : "target/local-cluster");
        LocalCluster cluster = new LocalCluster(brokerPort, controllerPort, dir).start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stopped.countDown();
        }));
        System.out.println("Local cluster started: bootstrap.servers=" + cluster.bootstrapServers() +
            " bootstrap.controllers=" + cluster.bootstrapControllers() + " data=" + dir.getAbsolutePath() +
            " tier config=" + cluster.tierConfig().getAbsolutePath());
        stopped.await();
    }
}
