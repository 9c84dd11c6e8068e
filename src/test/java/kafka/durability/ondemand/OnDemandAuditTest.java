/*
 * Drives the on-demand audit command line against a local cluster and checks what it prints. A
 * once-per-class setup creates a three-partition orders topic and a compacted two-partition users
 * topic, writes two records into each orders partition, and replaces the process exit with an
 * exception so the tool cannot end the JVM. Each test calls audit, which prepends the bootstrap
 * servers, runs the tool's main and returns everything it printed. statusWhenDone repeats a status
 * request until the job no longer reports RUNNING. The cluster and the exit hook are shared by all
 * tests, so the tests run against the same broker and its audit jobs.
 */
package kafka.durability.ondemand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.local.LocalCluster;

import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.internals.Exit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class OnDemandAuditTest {
    @TempDir
    static File dir;
    static LocalCluster cluster;

    @BeforeAll
    static void startCluster() throws Exception {
        cluster = LocalCluster.startOnFreePorts(dir);
        try (Admin admin = cluster.admin()) {
            // Each topic has one replica per partition, which the detail lines later show as
            // replicas [1], in sync [1].
            admin.createTopics(List.of(new NewTopic("orders", 3, (short) 1),
                new NewTopic("users", 2, (short) 1).configs(Map.of("cleanup.policy", "compact")))).all().get();
        }
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", cluster.bootstrapServers()),
                new StringSerializer(), new StringSerializer())) {
            // i % 3 spreads the six records two per partition; for example keys 0 and 3 go to
            // orders-0, so each orders partition reports 2 records. get() makes every send finish
            // before any test runs.
            for (int i = 0; i < 6; i++)
                producer.send(new ProducerRecord<>("orders", i % 3, "key" + i, "value")).get();
        }
        // An exit becomes an IllegalStateException whose message starts with exit, which lets
        // audit treat a tool exit as the normal end of a run.
        Exit.setExitProcedure((code, message) -> {
            throw new IllegalStateException("exit " + code);
        });
    }

    @AfterAll
    static void stopCluster() throws Exception {
        // Reset before closing the cluster so the exit hook installed in setup does not outlive
        // this class.
        Exit.resetExitProcedure();
        cluster.close();
    }

    /**
     * Runs the tool once and captures its standard output. The bootstrap option goes first,
     * followed by the test's arguments. An exit from the tool arrives as the exception from the
     * setup hook and is swallowed, while any other IllegalStateException is rethrown. Standard
     * output is restored in finally, even when main throws an argument parser error.
     */
    private static String audit(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "--bootstrap-servers";
        all[1] = cluster.bootstrapServers();
        System.arraycopy(args, 0, all, 2, args.length);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            OnDemandAudit.main(all);
        } catch (IllegalStateException e) {
            if (!e.getMessage().startsWith("exit"))
                throw e;
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private static String jobId(String output) {
        // Returns the digits after Requested audit job; the assertion fails, with the whole output
        // as its message, when the tool printed no job id.
        Matcher matcher = Pattern.compile("Requested audit job (\\d+)").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    /**
     * Asks for the status of one job, with extra options such as --detail or --broker-id appended.
     * It then polls every 200 ms, up to 100 more tries (about 20 seconds), while the output still
     * contains RUNNING. The last output is returned either way, so callers assert on its text
     * rather than assume the job finished.
     */
    private static String statusWhenDone(String jobId, String... extra) throws Exception {
        String[] args = new String[3 + extra.length];
        args[0] = "--status";
        args[1] = "--job-id";
        args[2] = jobId;
        System.arraycopy(extra, 0, args, 3, extra.length);
        String status = audit(args);
        for (int i = 0; i < 100 && status.contains("RUNNING"); i++) {
            Thread.sleep(200);
            status = audit(args);
        }
        return status;
    }

    @Test
    public void runAuditOfATopicAndItsDetailedStatus() throws Exception {
        // Six records over three partitions give the expected 3 of 3 partitions and 2 records per
        // partition.
        String jobId = jobId(audit("--run-audit", "--topic-name", "orders"));
        String status = statusWhenDone(jobId, "--detail");
        assertTrue(status.contains("Audit job " + jobId + " on broker 1: COMPLETED, 3 of 3 partitions audited"), status);
        assertTrue(status.contains("orders-0: OK: offsets 0..2, 2 records, replicas [1], in sync [1]"), status);
        assertTrue(status.contains("orders-2: OK"), status);
        // Without --detail the status carries only the job summary and no per-partition lines.
        assertTrue(!statusWhenDone(jobId).contains("orders-0"));
    }

    @Test
    public void targetsResolveToTheirPartitions() throws Exception {
        File file = new File(dir, "partitions.txt");
        // The trailing blank line is not counted as a target: the job reports 2 of 2 partitions.
        Files.writeString(file.toPath(), "orders-1\nusers-0\n\n");
        String fromFile = statusWhenDone(jobId(audit("--run-audit", "--topic-partition-file", file.getPath(), "--compaction-check")), "--detail");
        assertTrue(fromFile.contains("COMPLETED, 2 of 2 partitions audited"), fromFile);
        // users received no records, hence 0 records. --compaction-check adds each topic's
        // cleanup.policy, so the orders topic, with policy delete, is reported as not compacted.
        assertTrue(fromFile.contains("users-0: OK: offsets 0..0, 0 records, replicas [1], in sync [1], cleanup.policy=compact (compacted)"), fromFile);
        assertTrue(fromFile.contains("orders-1: OK: offsets 0..2, 2 records, replicas [1], in sync [1], cleanup.policy=delete (not compacted)"), fromFile);

        // A broker id together with both a topic and a partition narrows the job to that one
        // partition.
        String onBroker = statusWhenDone(jobId(audit("--run-audit", "--broker-id", "1", "--topic-name", "users", "--partition", "1")), "--detail");
        assertTrue(onBroker.contains("COMPLETED, 1 of 1 partitions audited"), onBroker);
        assertTrue(onBroker.contains("users-1: OK"), onBroker);

        // --broker-id can also be passed to the status request.
        String onePartition = statusWhenDone(jobId(audit("--run-audit", "--topic-name", "orders", "--partition", "2")), "--broker-id", "1");
        assertTrue(onePartition.contains("COMPLETED, 1 of 1 partitions audited"), onePartition);
        // Job ids are looked up per broker, so id 1 asked of broker 7 is reported as not found.
        assertTrue(audit("--status", "--job-id", "1", "--broker-id", "7").contains("No audit job with id 1 on broker 7 was found."));
    }

    @Test
    public void runningJobRejectsAnotherUntilForcedAndStopEndsIt() throws Exception {
        // A whole-broker audit is started and must still be RUNNING when the next request arrives.
        String first = audit("--run-audit", "--broker-id", "1");
        String firstId = jobId(first);
        assertTrue(first.contains("Audit job " + firstId + " on broker 1: RUNNING"), first);
        // A cluster-wide request made while the first job runs is REJECTED with zero partitions
        // audited, and the output names the running job.
        String rejected = audit("--run-audit", "--cluster");
        assertTrue(rejected.matches("(?s).*REJECTED, 0 of \\d+ partitions audited \\(audit job " + firstId + " is still running\\).*"), rejected);

        // --force starts the new job anyway, and the earlier job ends up STOPPED instead of
        // completing.
        String forced = audit("--run-audit", "--cluster", "--force");
        String forcedId = jobId(forced);
        assertTrue(forced.contains("Audit job " + forcedId + " on broker 1: RUNNING"), forced);
        assertTrue(statusWhenDone(firstId).contains("Audit job " + firstId + " on broker 1: STOPPED"));

        // --stop without a job id stops the running job, which here is the forced one.
        String stop = audit("--stop");
        assertTrue(stop.contains("Audit job " + forcedId + " on broker 1: STOPPED"), stop);
        assertTrue(audit("--status", "--job-id", forcedId).contains("STOPPED"));
    }

    @Test
    public void badTargetsAndArgumentsArePrinted() throws Exception {
        // Each bad target is reported as a single printed line, compared exactly including the
        // newline.
        assertEquals("Topic missing does not exist.\n", audit("--run-audit", "--topic-name", "missing"));
        assertEquals("Partition orders-9 does not exist.\n", audit("--run-audit", "--topic-name", "orders", "--partition", "9"));
        assertEquals("Broker 5 is not in the cluster.\n", audit("--run-audit", "--broker-id", "5"));
        // With --broker-id, a topic name given without a partition is refused.
        assertEquals("Invalid arguments. Either provide both --topic-name and --partition or none when using --brokerid\n",
            audit("--run-audit", "--broker-id", "1", "--topic-name", "orders"));
        // --run-audit with no target at all is refused.
        assertEquals("Invalid arguments.\n", audit("--run-audit"));
        assertEquals("Please specify an audit job id\n", audit("--status"));
        assertTrue(audit("--status", "--job-id", "999").contains("No audit job with id 999 was found."));
        // Conflicting or incomplete option sets are not printed; main throws them as parser
        // exceptions, which audit does not catch.
        assertThrows(ArgumentParserException.class, () -> audit("--status", "--stop"));
        assertThrows(ArgumentParserException.class, () -> audit("--job-id", "1"));
    }
}
