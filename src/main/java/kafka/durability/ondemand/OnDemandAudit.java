/*
 * Implements a command-line tool that parses its arguments and drives an
 * OnDemandAuditJobOrchestrator to start, query or stop audit jobs. main builds the parser, reads
 * the chosen command from the required exclusive group and picks one orchestrator call from the
 * remaining options. Starting a job picks its scope in a fixed order: topic-partition file, then
 * broker, then topic, then the whole cluster. Status needs a job id and can be narrowed to one
 * broker, while stop takes no scope. Combinations that reach no branch print a message and exit
 * with status 0.
 */
package kafka.durability.ondemand;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import kafka.tier.tools.RecoveryUtils;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.common.utils.internals.Exit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnDemandAudit {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnDemandAudit.class);

    public static void main(String[] args) throws Exception {
        LOGGER.debug("Received cmdline args: " + Arrays.toString(args));
        ArgumentParser cliParser = createOnDemandAuditParser();
        // parseArgs throws when none or more than one of run-audit, status and stop is given, so
        // exactly one of the three booleans read below is true. storeTrue options default to
        // false, so getBoolean never unboxes null.
        Namespace res = cliParser.parseArgs(args);
        String bootstrapServers = res.getString("bootstrap-servers");
        boolean startAuditJob = res.getBoolean("run-audit");
        boolean getAuditJobStatus = res.getBoolean("status");
        boolean stopAuditJob = res.getBoolean("stop");
        // Optional integer options come back as null when absent, so every later check tests for
        // null rather than a sentinel value.
        Integer brokerId = res.getInt("broker-id");
        if (startAuditJob) {
            // These two flags are read only for the start command because the status and stop
            // paths build the orchestrator without them.
            boolean forceStart = res.getBoolean("force");
            boolean compactionCheckNeeded = res.getBoolean("compaction-check");
            OnDemandAuditJobOrchestrator onDemandAuditJobOrchestrator =
                    new OnDemandAuditJobOrchestrator(bootstrapServers, forceStart, compactionCheckNeeded);
            String topicPartitionConfigFile = res.getString("topic-partition-file");
            String topicName = res.getString("topic-name");
            boolean cluster = res.getBoolean("cluster");
            Integer partition = res.getInt("partition");
            // The file takes precedence, so any broker-id or partition given alongside it is
            // ignored. topic-name, topic-partition-file and cluster share an exclusive group, so
            // at most one of them is set.
            if (topicPartitionConfigFile != null) {
                LOGGER.info("Starting on demand audit job for {}", topicPartitionConfigFile);
                onDemandAuditJobOrchestrator.startOnDemandAuditJobBasedOnConfig(topicPartitionConfigFile);
            } else if (brokerId != null) {
                // With a broker id, topic and partition must come as a pair. Giving both audits a
                // single partition on that broker, and giving neither audits every partition on
                // it.
                if (topicName != null && partition != null) {
                    LOGGER.info("Starting on demand audit job for topic {} and partition {} on broker {}",
                            topicName, partition, brokerId);
                    onDemandAuditJobOrchestrator.startOnDemandJobForTopicPartitionOnBroker(topicName,
                            Collections.singleton(partition), brokerId);
                } else if (topicName == null && partition == null) {
                    LOGGER.info("Starting on demand audit job for all partitions on broker {}", brokerId);
                    onDemandAuditJobOrchestrator.startOnDemandAuditJobForBroker(brokerId);
                } else {
                    System.out.println("Invalid arguments. Either provide both --topic-name and --partition or none when using --brokerid");
                    // Bad combinations end with exit status 0, the same status as a successful
                    // run.
                    Exit.exit(0);
                }
            } else if (topicName != null) {
                // Without a partition the whole topic is audited. Otherwise the single partition
                // is wrapped in a one-element set.
                if (partition == null) {
                    LOGGER.info("Starting on demand audit job for all partitions for topic {}", topicName);
                    onDemandAuditJobOrchestrator.startOnDemandAuditJobForTopic(topicName);
                } else {
                    LOGGER.info("Starting on demand audit job for topic {} and partitions {}", topicName, partition);
                    onDemandAuditJobOrchestrator.startOnDemandJobForTopicPartition(topicName, Collections.singleton(partition));
                }
            } else if (cluster) {
                LOGGER.info("Starting on demand audit job for entire cluster");
                onDemandAuditJobOrchestrator.startOnDemandAuditJobForCluster();
            } else {
                System.out.println("Invalid arguments.");
                Exit.exit(0);
            }
        } else if (getAuditJobStatus) {
            Integer auditJobId = res.getInt("job-id");
            // The job id is required here even though the parser declares it optional. Without it
            // the tool exits before contacting the cluster.
            if (auditJobId == null) {
                System.out.println("Please specify an audit job id");
                Exit.exit(0);
            }
            boolean detail = res.getBoolean("detail");
            OnDemandAuditJobOrchestrator onDemandAuditJobOrchestrator =
                    new OnDemandAuditJobOrchestrator(bootstrapServers, null, null);
            if (brokerId != null) {
                LOGGER.info("Fetching status for audit job currently running on broker {}", brokerId);
                // Optional.of narrows the query to one broker, while Optional.empty in the else
                // branch asks about the whole cluster.
                onDemandAuditJobOrchestrator.getAuditJobStatus(Optional.of(brokerId), detail, auditJobId);
            } else {
                LOGGER.info("Fetching status for audit jobs currently running in the cluster");
                onDemandAuditJobOrchestrator.getAuditJobStatus(Optional.empty(), detail, auditJobId);
            }
        } else if (stopAuditJob) {
            LOGGER.info("Stopping audit jobs currently running in the cluster");
            OnDemandAuditJobOrchestrator onDemandAuditJobOrchestrator =
                    new OnDemandAuditJobOrchestrator(bootstrapServers, null, null);
            onDemandAuditJobOrchestrator.stopAuditJobs();
        } else {
            System.out.println("Invalid arguments.");
            Exit.exit(0);
        }
    }

    private static ArgumentParser createOnDemandAuditParser() {
        // defaultHelp makes argparse4j show each option's default value in the help text, such as
        // the bootstrap address below.
        ArgumentParser parser = ArgumentParsers.newArgumentParser(OnDemandAudit.class.getName())
                .defaultHelp(true)
                .description("Start audit jobs for given Topic and Partitions");
        // Defaults to localhost:9071 when omitted, so every command can run without this option.
        parser.addArgument(RecoveryUtils.makeArgument("bootstrap-servers")).dest("bootstrap-servers")
                .type(String.class)
                .metavar("HOST1:PORT1[,HOST2:PORT2[...]]")
                .action(Arguments.store())
                .setDefault("localhost:9071")
                .help("Comma-separated list of broker urls (host:port) to connect to. This is required for all commands.");
        parser.addArgument(RecoveryUtils.makeArgument("force")).dest("force")
                .action(Arguments.storeTrue())
                .help("Stops the existing job and starts a new one");
        parser.addArgument(RecoveryUtils.makeArgument("compaction-check")).dest("compaction-check")
                .action(Arguments.storeTrue())
                .help("Performs compaction check if set to true");
        parser.addArgument(RecoveryUtils.makeArgument("partition")).dest("partition")
                .type(Integer.class)
                .help("Runs audit job on specified partition");
        parser.addArgument(RecoveryUtils.makeArgument("broker-id")).dest("broker-id")
                .type(Integer.class)
                .help("Runs audit job on all partitions for specified broker");
        parser.addArgument(RecoveryUtils.makeArgument("detail")).dest("detail")
                .action(Arguments.storeTrue())
                .help("Returns detail status if set to true");
        parser.addArgument(RecoveryUtils.makeArgument("job-id")).dest("job-id")
                .type(Integer.class)
                .help("Retrieve status for given audit job id");
        // required(true) makes the parser reject input that names no command, on top of rejecting
        // input that names two.
        MutuallyExclusiveGroup commandTypeGroup = parser.addMutuallyExclusiveGroup()
                .required(true);
        commandTypeGroup.addArgument(RecoveryUtils.makeArgument("run-audit")).dest("run-audit")
                .action(Arguments.storeTrue())
                .help("Starts an audit job");
        commandTypeGroup.addArgument(RecoveryUtils.makeArgument("status")).dest("status")
                .action(Arguments.storeTrue())
                .help("Gets audit job status for entire cluster");
        commandTypeGroup.addArgument(RecoveryUtils.makeArgument("stop")).dest("stop")
                .action(Arguments.storeTrue())
                .help("Stops any currently running audit jobs in the cluster");
        // This group is not required, so a start command may omit all three scope options. It then
        // relies on broker-id in main or fails there.
        MutuallyExclusiveGroup group = parser.addMutuallyExclusiveGroup();
        group.addArgument(RecoveryUtils.makeArgument("topic-name")).dest("topic-name")
                .type(String.class)
                .help("Runs audit job for all partitions for specified topic name");
        group.addArgument(RecoveryUtils.makeArgument("topic-partition-file")).dest("topic-partition-file")
                .type(String.class)
                .help("Name of the file contains the list of topic partitions to be audited");
        group.addArgument(RecoveryUtils.makeArgument("cluster")).dest("cluster")
                .action(Arguments.storeTrue())
                .help("Runs audit job for all brokers in the cluster");
        return parser;
    }

}
