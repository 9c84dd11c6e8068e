/*
 * Command-line entry point that parses the shared arguments and a sub-command, then hands the
 * parsed namespace to the matching command class. Each command class registers its own subparser,
 * and the switch maps the chosen command name to that class's execute method. The resulting status
 * code becomes the process exit status.
 */
package kafka.tier.tools;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.kafka.common.utils.internals.Exit;

final class TierMetadataRecoveryTool {
    public static void main(String[] args) throws Exception {
        // The process exits with whatever status execute returns, so a command's return value
        // becomes the exit code.
        Exit.exit(execute(args));
    }

    /**
     * Returns the selected command's status, or 1 when parsing fails or any exception escapes a
     * command.
     */
    static int execute(String... args) {
        ArgumentParser parser = ArgumentParsers
                .newArgumentParser("kafka-tier-metadata-recovery")
                .defaultHelp(true)
                .description("This tool will allow us to run commands which aid in tier metadata recovery. " +
                    "Currently supported commands include rewind, upload, select, and data-loss-validator.");

        // Declared on the top-level parser, so it must appear before the sub-command name and is
        // visible to every command through the same namespace.
        parser.addArgument(RecoveryUtils.makeArgument("admin.config"))
                .dest("admin.config")
                .required(false)
                .type(String.class)
                .action(Arguments.store())
                .help("path to admin client configs");

        parser.addArgument(RecoveryUtils.makeArgument("bootstrap-servers"))
                .dest("bootstrap-servers")
                .required(true)
                .type(String.class)
                .metavar("HOST1:PORT1[,HOST2:PORT2[...]]")
                .action(Arguments.store())
                .help("Comma-separated list of broker urls (host:port) to connect to. This is required for all commands.");

        // Each addCommand call registers a subparser; the name it registers must match a case
        // string below, or that command reaches the default branch.
        Subparsers subparsers = parser.addSubparsers().dest("command").help("sub-command help");
        TierTopicHeadDataLossDetectionCommand.addCommand(subparsers);
        TierTopicConsumerRewindCommand.addCommand(subparsers);
        InitiateTierRecoveryDataUploadCommand.addCommand(subparsers);
        GetTierRecoveryDataUploadResultCommand.addCommand(subparsers);
        SelectRemoteFurthestFileTierPartitionStateCommand.addCommand(subparsers);
        SelectRemoteLeaderFileTierPartitionStateCommand.addCommand(subparsers);

        try {
            Namespace namespace = parser.parseArgs(args);
            String command = namespace.getString("command");

            switch (command) {
                case "tier-topic-head-data-loss-detection-command":
                    return TierTopicHeadDataLossDetectionCommand.execute(namespace);
                case "tier-topic-consumer-rewind":
                    return TierTopicConsumerRewindCommand.execute(namespace);
                case "initiate-tier-recovery-data-upload":
                    return InitiateTierRecoveryDataUploadCommand.execute(namespace);
                case "get-tier-recovery-data-upload-result":
                    return GetTierRecoveryDataUploadResultCommand.execute(namespace);
                case "select-remote-furthest-ftps":
                    return SelectRemoteFurthestFileTierPartitionStateCommand.execute(namespace);
                case "select-leader-remote-ftps":
                    return SelectRemoteLeaderFileTierPartitionStateCommand.execute(namespace);
                default:
                    // This exception is caught by the generic handler below and turns into exit
                    // status 1.
                    throw new IllegalArgumentException(String.format("unknown command: %s", command));
            }
        } catch (ArgumentParserException e) {
            // Lets argparse4j print the error and usage for bad arguments before returning
            // failure.
            parser.handleError(e);
            return 1;
        } catch (Exception e) {
            // Prints only the exception's string form, not its stack trace, before reporting
            // failure.
            System.err.println(e);
            return 1;
        }
    }
}
