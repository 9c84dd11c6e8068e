/*
 * Registers and runs the subcommand that selects the FTPS each partition's leader uploaded,
 * reusing the furthest subcommand's arguments without its replication factor flags; partitions are
 * resolved through an Admin client before the policy runs.
 */
package kafka.tier.tools;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.clients.admin.Admin;

/**
 * Selects, for each given partition, the FTPS that its leader uploaded.
 */
final class SelectRemoteLeaderFileTierPartitionStateCommand {
    static final String NAME = "select-leader-remote-ftps";

    static void addCommand(Subparsers subparsers) {
        SelectRemoteFurthestFileTierPartitionStateCommand.addSelectArguments(subparsers.addParser(NAME)
                .help("select the FTPS that each partition's leader uploaded"));
    }

    static int execute(Namespace namespace) throws Exception {
        try (Admin admin = TierMetadataRecoveryUtils.createAdmin(namespace)) {
            // No replication factor settings are passed: this policy needs only the leader's
            // single upload.
            new SelectRemoteLeaderFileTierPartitionStatePolicy(namespace.getString("recovery-dir"),
                    namespace.getString("tier-config"), namespace.getString("admin.config"),
                    namespace.getString("bootstrap-servers"), namespace.getString("output-dir"))
                    .run(TierMetadataRecoveryUtils.replicasOf(admin, namespace.getString("partitions")).keySet());
        }
        return 0;
    }
}
