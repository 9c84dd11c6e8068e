/*
 * Exercises the subcommands of TierMetadataRecoveryTool against a local cluster whose tier broker
 * directories are seeded with FTPS headers, and also the header read and write helpers. Setup
 * creates orders with three partitions and users with one, then writes per-broker FTPS with chosen
 * end offsets, local offsets and epochs, so each selection policy has a known answer. All tests
 * share one upload: upload requests it once and waits until the brokers have uploaded, then the
 * furthest and leader selection commands read it back and write a selection file that selected
 * parses. The rewind and head-data-loss tests work on consumer group offsets of
 * _confluent-tier-state instead.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.tier.state.ChecksumUtils;
import io.confluent.kafka.storage.tier.state.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.local.LocalCluster;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.KafkaStorageException;
import org.apache.kafka.server.common.OffsetAndEpoch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TierMetadataRecoveryToolTest {
    /**
     * The four target partitions passed to every upload and selection command.
     */
    private static final String PARTITIONS = "orders-0,orders-1,orders-2,users-0";

    @TempDir
    static File dir;
    static LocalCluster cluster;
    static Uuid orders;
    static Uuid users;
    /**
     * Set once the upload has been requested, so later tests only wait for its result.
     */
    static boolean uploaded;

    @BeforeAll
    static void startCluster() throws Exception {
        cluster = LocalCluster.startOnFreePorts(dir);
        try (Admin admin = cluster.admin()) {
            admin.createTopics(List.of(new NewTopic("orders", 3, (short) 1), new NewTopic("users", 1, (short) 1))).all().get();
            orders = admin.describeTopics(List.of("orders")).allTopicNames().get().get("orders").topicId();
            users = admin.describeTopics(List.of("users")).allTopicNames().get().get("users").topicId();
            // orders-0: a tie on end offset 120, broken by the local materialized offset (99 > 95).
            ftps(1, orders, 0, 100, 90, 3);
            ftps(2, orders, 0, 120, 95, 3);
            ftps(3, orders, 0, 120, 99, 3);
            ftps(1, orders, 1, 200, 200, 4);
            ftps(2, orders, 1, 150, 150, 4);
            ftps(3, orders, 1, 180, 170, 4);
            // orders-2: its only real replica, broker 1, holds no FTPS.
            ftps(2, orders, 2, 60, 60, 1);
            ftps(3, orders, 2, 70, 70, 1);
            // users-0: broker 2's FTPS has no header.
            ftps(1, users, 0, 10, 10, 1);
            // Broker 2's file for users-0 has no header, yet broker 2 is still expected among the
            // uploaders of users-0.
            TierRecoveryBrokerStandIn.writeFtps(cluster.tierBrokerDir(2), users, 0, Optional.empty());
            ftps(3, users, 0, 30, 30, 1);
        }
    }

    @AfterAll
    static void stopCluster() throws Exception {
        cluster.close();
    }

    /**
     * Writes one broker's FTPS for a partition; its header holds the end offset and an
     * OffsetAndEpoch made of the local offset and the epoch.
     */
    private static void ftps(int broker, Uuid topicId, int partition, long endOffset, long localOffset, int epoch) throws Exception {
        TierRecoveryBrokerStandIn.writeFtps(cluster.tierBrokerDir(broker), topicId, partition,
            Optional.of(new Header(topicId, partition, endOffset, new OffsetAndEpoch(localOffset, epoch))));
    }

    /**
     * Exit code and captured standard output of one tool run.
     */
    private record Run(int exitCode, String out) {
    }

    /**
     * Prepends the bootstrap servers, runs execute, which returns an exit code instead of exiting,
     * and pairs that code with what was printed. Standard output is restored even if execute
     * throws.
     */
    private static Run tool(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--bootstrap-servers";
        all[1] = cluster.bootstrapServers();
        System.arraycopy(args, 0, all, 2, args.length);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            return new Run(TierMetadataRecoveryTool.execute(all), captured.toString());
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Reads back which brokers have uploaded each partition's FTPS under recovery/incident-1.
     */
    private static Run uploadResult() {
        return tool("get-tier-recovery-data-upload-result", "--recovery-dir", "recovery/incident-1",
            "--tier-config", cluster.tierConfig().getPath(), "--partitions", PARTITIONS);
    }

    /**
     * Synchronized together with the static flag, so the upload is requested only once per class,
     * whichever test runs first. It then polls every 200 ms, up to 100 tries, until users-0 lists
     * all three brokers as uploaders, and returns the last result whether or not that happened.
     */
    private static synchronized Run upload() throws Exception {
        if (!uploaded) {
            Run initiate = tool("initiate-tier-recovery-data-upload", "--recovery-dir", "recovery/incident-1", "--partitions", PARTITIONS);
            assertEquals(0, initiate.exitCode());
            // The incident name in the output is the last element of the recovery dir.
            assertTrue(initiate.out().contains("Requested the upload of the FTPS of 4 partitions under incident-1"), initiate.out());
            uploaded = true;
        }
        Run result = uploadResult();
        for (int i = 0; i < 100 && !result.out().contains("users-0 (" + users + "): replicas [1], uploaded by [1, 2, 3]"); i++) {
            Thread.sleep(200);
            result = uploadResult();
        }
        return result;
    }

    /**
     * Parses the selection file: a version=1 line, then comma-separated lines whose first and
     * third fields form the topic-partition key and whose fourth field is the chosen FTPS path,
     * e.g. orders-0 maps to incident-1/<orders id>/0/3.CRC32C.ftps. The TreeMap keeps the keys
     * sorted.
     */
    private static Map<String, String> selected(File outputDir) throws Exception {
        List<String> lines = Files.readAllLines(new File(outputDir, SelectFileTierPartitionStatePolicyUtils.OUTPUT_FILE_NAME).toPath());
        assertEquals("version=1", lines.get(0));
        Map<String, String> paths = new TreeMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            paths.put(fields[0] + "-" + fields[2], fields[3]);
        }
        return paths;
    }

    @Test
    public void initiatedUploadReportsEachPartitionsUploadsAndMissingReplicas() throws Exception {
        Run result = upload();
        assertEquals(0, result.exitCode());
        assertTrue(result.out().contains("orders-0 (" + orders + "): replicas [1], uploaded by [1, 2, 3], missing []"), result.out());
        // orders-2 has replicas [1], but only brokers 2 and 3 wrote an FTPS for it, so broker 1 is
        // reported missing.
        assertTrue(result.out().contains("orders-2 (" + orders + "): replicas [1], uploaded by [2, 3], missing [1]"), result.out());
    }

    @Test
    public void selectFurthestPicksTheHighestEndOffsetAndFailsIncompletePartitions() throws Exception {
        upload();
        File output = new File(dir, "furthest");
        Run run = tool("select-remote-furthest-ftps", "--recovery-dir", "recovery/incident-1", "--tier-config", cluster.tierConfig().getPath(),
            "--partitions", PARTITIONS, "--output-dir", output.getPath(), "--replication-factor-override", "3");
        assertEquals(0, run.exitCode());
        // orders-0 and orders-1 are selected, leaving orders-2 and users-0 as the two failures.
        assertTrue(run.out().contains("Selected an FTPS for 2 of 4 partitions; failed partitions: 2"), run.out());
        // For orders-0, brokers 2 and 3 tie on end offset 120 and broker 3's local offset of 99
        // beats 95, so file 3 is chosen. orders-1 goes to broker 1 with end offset 200 against 150
        // and 180.
        assertEquals(Map.of("orders-0", "incident-1/" + orders + "/0/3.CRC32C.ftps", "orders-1", "incident-1/" + orders + "/1/1.CRC32C.ftps"),
            selected(output));

        // Without the override or the skip flag, neither orders-0 nor orders-2 gets a selection.
        Run checked = tool("select-remote-furthest-ftps", "--recovery-dir", "recovery/incident-1", "--tier-config", cluster.tierConfig().getPath(),
            "--partitions", "orders-0,orders-2", "--output-dir", new File(dir, "checked").getPath());
        assertTrue(checked.out().contains("Selected an FTPS for 0 of 2 partitions"), checked.out());
        // --skip-replication-factor-check lets orders-2 be selected from brokers 2 and 3, even
        // though its replica, broker 1, uploaded nothing.
        Run skipped = tool("select-remote-furthest-ftps", "--recovery-dir", "recovery/incident-1", "--tier-config", cluster.tierConfig().getPath(),
            "--partitions", "orders-2", "--output-dir", new File(dir, "skipped").getPath(), "--skip-replication-factor-check");
        assertTrue(skipped.out().contains("Selected an FTPS for 1 of 1 partitions"), skipped.out());
    }

    @Test
    public void selectLeaderPicksTheLeadersFtps() throws Exception {
        upload();
        File output = new File(dir, "leader");
        Run run = tool("select-leader-remote-ftps", "--recovery-dir", "recovery/incident-1", "--tier-config", cluster.tierConfig().getPath(),
            "--partitions", PARTITIONS, "--output-dir", output.getPath());
        assertEquals(0, run.exitCode());
        // Broker 1 is the only replica, and so the leader, of each partition. It has no FTPS for
        // orders-2, which makes orders-2 the single failure.
        assertTrue(run.out().contains("Selected an FTPS for 3 of 4 partitions; failed partitions: 1 [orders-2"), run.out());
        Map<String, String> paths = selected(output);
        // orders-0 takes broker 1's file even though broker 3's is further ahead.
        assertEquals("incident-1/" + orders + "/0/1.CRC32C.ftps", paths.get("orders-0"));
        assertEquals("incident-1/" + users + "/0/1.CRC32C.ftps", paths.get("users-0"));
    }

    @Test
    public void headDataLossIsDetectedUntilTheGroupIsRewound() {
        // Commits offset 40 for group old-reader on tier topic partitions 0 and 1.
        assertEquals(0, tool("tier-topic-consumer-rewind", "--group-id", "old-reader", "--tier-topic-partitions", "0,1", "--offset", "40").exitCode());
        // Exit code 1 signals that loss at the head was found.
        Run lost = tool("tier-topic-head-data-loss-detection-command", "--group-id", "old-reader");
        assertEquals(1, lost.exitCode());
        Matcher matcher = Pattern.compile("_confluent-tier-state-1: committed offset 40 is past the log end offset (\\d+); (\\d+) offsets lost at the head")
            .matcher(lost.out());
        assertTrue(matcher.find(), lost.out());
        // The log end offset plus the lost count must add up to the committed offset 40; for
        // example, an end offset of 0 would mean all 40 offsets are counted as lost.
        assertEquals(40, Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(2)));

        Run rewind = tool("tier-topic-consumer-rewind", "--group-id", "old-reader", "--tier-topic-partitions", "0,1", "--offset", "0");
        assertEquals(0, rewind.exitCode());
        // Partition 1 moves from 40 back to 0, after which no loss is found and the exit code is
        // 0.
        assertTrue(rewind.out().contains("_confluent-tier-state-1: 40 -> 0"), rewind.out());
        Run none = tool("tier-topic-head-data-loss-detection-command", "--group-id", "old-reader");
        assertEquals(0, none.exitCode());
        assertTrue(none.out().contains("No records were lost at the head of _confluent-tier-state for consumer group old-reader."), none.out());
    }

    @Test
    public void rewindOfAGroupWithActiveMembersFails() throws Exception {
        // With no --group-id the tool works on group tier-topic-consumer, as the expected message
        // shows. The loop retries every 200 ms, up to 50 times, while the rewind still succeeds,
        // waiting for that group to have active members.
        Run rewind = tool("tier-topic-consumer-rewind", "--tier-topic-partitions", "0", "--offset", "0");
        for (int i = 0; i < 50 && rewind.exitCode() == 0; i++) {
            Thread.sleep(200);
            rewind = tool("tier-topic-consumer-rewind", "--tier-topic-partitions", "0", "--offset", "0");
        }
        assertEquals(1, rewind.exitCode());
        assertTrue(rewind.out().contains("Failed to rewind consumer group tier-topic-consumer"), rewind.out());
    }

    @Test
    public void missingBootstrapServersIsAUsageError() {
        // execute is called directly, without the bootstrap option that tool would prepend, and
        // returns 1.
        assertEquals(1, TierMetadataRecoveryTool.execute("tier-topic-head-data-loss-detection-command"));
    }

    @Test
    public void ftpsHeaderWithoutHeaderOrWithABadChecksum() throws Exception {
        // An empty stream has no header and yields Optional.empty rather than an error.
        assertEquals(Optional.empty(), ChecksumUtils.readRemoteHeader("CRC32C", new ByteArrayInputStream(new byte[0])));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Header header = new Header(orders, 0, 120, new OffsetAndEpoch(99, 3));
        ChecksumUtils.writeHeader("CRC32C", header, out);
        // A header written with CRC32C reads back equal to the original.
        assertEquals(Optional.of(header), ChecksumUtils.readRemoteHeader("CRC32C", new ByteArrayInputStream(out.toByteArray())));
        byte[] corrupt = out.toByteArray();
        // Changing one written byte makes reading fail with KafkaStorageException.
        corrupt[30]++;
        assertThrows(KafkaStorageException.class, () -> ChecksumUtils.readRemoteHeader("CRC32C", new ByteArrayInputStream(corrupt)));
        // Reading, with CRC32, a header that was written with CRC32C also throws.
        assertThrows(KafkaStorageException.class, () -> ChecksumUtils.readRemoteHeader("CRC32", new ByteArrayInputStream(out.toByteArray())));
    }
}
