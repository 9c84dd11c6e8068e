/*
 * Registers and runs the subcommand that selects the furthest uploaded FTPS per partition. The
 * requested partitions are resolved through an Admin client, then handed with the parsed flags to
 * the furthest policy, which does the selection and writes the output file.
 */
package kafka.tier.tools;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;

/**
 * Selects, for each given partition, the furthest FTPS that its replicas uploaded.
 */
final class SelectRemoteFurthestFileTierPartitionStateCommand {
    static final String NAME = "select-remote-furthest-ftps";

    /**
     * Shared with the leader subcommand: the recovery arguments with the tier config, since
     * selecting reads the object store, plus the required output dir.
     */
    static Subparser addSelectArguments(Subparser parser) {
        TierMetadataRecoveryUtils.addRecoveryArguments(parser, true);
        parser.addArgument(RecoveryUtils.makeArgument("output-dir")).dest("output-dir").required(true)
                .help("directory for the output file");
        return parser;
    }

    static void addCommand(Subparsers subparsers) {
        Subparser parser = addSelectArguments(subparsers.addParser(NAME)
                .help("select the furthest uploaded FTPS of each partition"));
        parser.addArgument(RecoveryUtils.makeArgument("skip-replication-factor-check")).dest("skip-replication-factor-check")
                .action(Arguments.storeTrue())
                .help("accept a partition with fewer or more uploaded FTPSs than replicas");
        // The default 0 means no override: validation then expects one FTPS per replica of the
        // partition.
        parser.addArgument(RecoveryUtils.makeArgument("replication-factor-override")).dest("replication-factor-override")
                .type(Integer.class).setDefault(0)
                .help("number of uploaded FTPSs each partition needs, instead of its replication factor");
    }

    static int execute(Namespace namespace) throws Exception {
        // Partitions are resolved before run is called, so an unknown topic or an out-of-range
        // partition fails the command before the policy does any work.
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            new SelectRemoteFurthestFileTierPartitionStatePolicy(namespace.getString("recovery-dir"),
                    namespace.getString("tier-config"), namespace.getString("admin.config"),
                    namespace.getString("bootstrap-servers"), namespace.getBoolean("skip-replication-factor-check"),
                    namespace.getInt("replication-factor-override"), namespace.getString("output-dir"))
                    .run(TierMetadataRecoveryUtils.replicasOf(admin, namespace.getString("partitions")).keySet());
        }
        return 0;
    }
}
