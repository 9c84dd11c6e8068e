package kafka.controller.rest;

import io.confluent.rest.BeginShutdownControllerHandle;
import io.confluent.rest.BeginShutdownControllerStatus;
import io.confluent.rest.CheckReadyControllerHandle;
import io.confluent.rest.CheckReadyControllerStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.QuorumInfo;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.metadata.client.CannotCreateClientWithCurrentMetadataException;
import org.slf4j.Logger;

public class ControllerServerRestHandler implements BeginShutdownControllerHandle,
    CheckReadyControllerHandle {

    /**
     * 30000 ms. A lag equal to this still passes, because only a strictly greater lag is reported.
     */
    static final long MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS = 30000;

    private final Logger log;

    private final Time time;

    private final int nodeId;

    private final Function<String, Admin> adminClientSupplier;

    /**
     * Created on first use and set back to null after any failed quorum call or close, so the next
     * check builds a new client.
     */
    private Admin adminClient;

    public ControllerServerRestHandler(LogContext logContext,
                                       Time time,
                                       int nodeId,
                                       Function<String, Admin> adminClientSupplier) {
        this.log = logContext.logger(ControllerServerRestHandler.class);
        this.time = time;
        this.nodeId = nodeId;
        this.adminClientSupplier = adminClientSupplier;
        this.adminClient = null;
    }

    /**
     * The exception is rethrown so that callers can turn it into a status with a reason.
     */
    void maybeCreateAdminClient() {
        if (adminClient != null) {
            log.trace("maybeCreateAdminClient: AdminClient does not need to be created because it already exists.");
            return;
        }
        try {
            adminClient = adminClientSupplier.apply("kcontroller-rest-handler");
        } catch (Exception e) {
            log.error("maybeCreateAdminClient: error creating adminClient.", e);
            throw e;
        }
        log.trace("maybeCreateAdminClient: created new admin client.");
    }

    QuorumInfo describeMetadataQuorum() {
        try {
            // Blocks the calling thread for up to two minutes waiting for the quorum description.
            return adminClient.describeMetadataQuorum().quorumInfo().get(2, TimeUnit.MINUTES);
        } catch (ExecutionException e) {
            log.error("Error checking rollable status: describeMetadataQuorum failed.",
                    e.getCause());

            // Drop the admin client so that the next call creates a new one.
            closeAdminClientAndSetItToNull();
            // Only the simple class name of the cause goes into the message, and it ends up in the
            // status reason returned to the caller.
            throw new RuntimeException(e.getCause().getClass().getSimpleName());
        } catch (Exception e) {
            log.error("Error checking rollable status: sending describeMetadataQuorum failed.", e);
            // Timeouts, interruption and send failures also drop the client, so a client in a bad
            // state is never reused.
            closeAdminClientAndSetItToNull();
            throw new RuntimeException(e.getClass().getSimpleName());
        }
    }

    /**
     * Generate the "rollable status" of this controller. It calls DescribeMetadataQuorum on the
     * controller quorum. From the quorum information, it derives whether or not it is OK for this
     * controller quorum node to be rolled.
     *
     * Rolling is approved if and only if all voter controllers are reachable, caught up, and no more
     * than MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS ms behind the leader.
     *
     * @return                              The controlled shutdown status for the controller which
     *                                      would be returned to the caller.
     */
    public BeginShutdownControllerStatus generateRollableStatus() {
        try {
            // The CannotCreateClientWithCurrentMetadataException catch must stay ahead of the
            // general Exception catch, or the specific message is never reached.
            maybeCreateAdminClient();
        } catch (CannotCreateClientWithCurrentMetadataException e) {
            return new BeginShutdownControllerStatus(false,
                    "Error checking rollable status: failed to create AdminClient from " +
                            "current metadata.");
        } catch (Exception e) {
            return new BeginShutdownControllerStatus(false,
                    "Error checking rollable status: failed to create AdminClient.");
        }
        QuorumInfo info;
        try {
            info = describeMetadataQuorum();
        } catch (Exception e) {
            return new BeginShutdownControllerStatus(false,
                    "Error checking rollable status: describeMetadataQuorum call failed: " +
                            e.getMessage());
        }
        // The clock is read after the quorum call returns, so lag is measured against the time of
        // the response.
        BeginShutdownControllerStatus status =
                translateRollableInfo(info.voters(), time.milliseconds());
        log.info("Checking rollable status: {}.{}",
                status.rollable() ? "TRUE" : "FALSE",
                status.rollable() ? "" : " " + status.reason());
        return status;
    }

    /**
     * Given information about the voters in the quorum, determine whether it is OK to
     * roll this particular node.
     *
     * @param voters            The current controller voters.
     * @param nowMs             The current time in milliseconds.
     *
     * @return                  A BeginShutdownControllerStatus indicating whether rolling is OK.
     */
    static BeginShutdownControllerStatus translateRollableInfo(
            Collection<QuorumInfo.ReplicaState> voters,
            long nowMs
    ) {
        // A TreeMap lists problems in ascending voter id order. An empty string marks a healthy
        // voter. A repeated id keeps the last voter's verdict.
        TreeMap<Integer, String> voterIdToVoterString = new TreeMap<>();
        for (QuorumInfo.ReplicaState voter : voters) {
            // The checks run in order and the first match wins. A negative log end offset counts
            // as unreachable, even if a caught-up timestamp is present.
            if (voter.logEndOffset() < 0) {
                voterIdToVoterString.put(voter.replicaId(), "unreachable");
            } else if (!voter.lastCaughtUpTimestamp().isPresent()) {
                voterIdToVoterString.put(voter.replicaId(), "not caught up");
            } else {
                // If nowMs is 100000 and the last caught-up time is 65000, lagMs is 35000, which
                // exceeds 30000 and gives "lagging by 35000 ms". A timestamp ahead of nowMs gives
                // a negative lag, which passes.
                long lagMs = nowMs - voter.lastCaughtUpTimestamp().getAsLong();
                if (lagMs > MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS) {
                    voterIdToVoterString.put(voter.replicaId(), "lagging by " + lagMs + " ms");
                } else {
                    voterIdToVoterString.put(voter.replicaId(), "");
                }
            }
        }
        // The prefix is used before the first problem only and is ", " after that. For example:
        // "Some controller quorum nodes had problems: 1 was unreachable, 3 was lagging by 35000
        // ms".
        String prefix = "Some controller quorum nodes had problems: ";
        StringBuilder problemStringBuilder = new StringBuilder();
        for (Map.Entry<Integer, String> entry : voterIdToVoterString.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                problemStringBuilder.append(prefix).append(entry.getKey()).
                        append(" was ").append(entry.getValue());
                prefix = ", ";
            }
        }
        String problemString = problemStringBuilder.toString();
        // Rolling is allowed exactly when no voter had a problem. An empty voter collection
        // therefore yields rollable with an empty reason.
        return new BeginShutdownControllerStatus(problemString.isEmpty(), problemString);
    }

    /**
     * Generate the "readiness status" of this controller. It calls DescribeMetadataQuorum on the
     * controller quorum. From the quorum information, it derives whether or not this quorum node
     * is ready to serve requests.
     *
     * A controller quorum node is ready to serve requests if and only if it is reachable, caught
     * up, and lagging by no more than MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS ms.
     *
     * @return                              The ready status for the controller which
     *                                      would be returned to the caller.
     */
    public CheckReadyControllerStatus generateReadinessStatus() {
        try {
            maybeCreateAdminClient();
        } catch (CannotCreateClientWithCurrentMetadataException e) {
            return new CheckReadyControllerStatus(false,
                    "Error checking readiness status: failed to create AdminClient from " +
                            "current metadata.");
        } catch (Exception e) {
            return new CheckReadyControllerStatus(false,
                    "Error checking readiness status: failed to create AdminClient.");
        }
        QuorumInfo info;
        try {
            info = describeMetadataQuorum();
        } catch (Exception e) {
            return new CheckReadyControllerStatus(false,
                    "Error checking readiness status: describeMetadataQuorum call failed: " +
                            e.getMessage());
        }
        CheckReadyControllerStatus status =
                translateReadinessInfo(info.voters(), nodeId, time.milliseconds());
        log.info("Checking readiness status: {}.{}",
                status.ready() ? "TRUE" : "FALSE",
                status.ready() ? "" : " " + status.reason());
        return status;
    }

    /**
     * Given information about the voters in the quorum, determine whether this particular
     * node is ready.
     *
     * @param voters            The current controller voters.
     * @param nodeId            The node ID of this node.
     * @param nowMs             The current time in milliseconds.
     *
     * @return                  A CheckReadyControllerStatus indicating readiness.
     */
    static CheckReadyControllerStatus translateReadinessInfo(
            Collection<QuorumInfo.ReplicaState> voters,
            int nodeId,
            long nowMs
    ) {
        // Readiness looks only at this node. The state of other voters does not matter here.
        QuorumInfo.ReplicaState voter = getVoterById(voters, nodeId);
        if (voter == null) {
            return new CheckReadyControllerStatus(false,
                    "Can't find node " + nodeId + " in QuorumInfo.");
        } else if (voter.logEndOffset() < 0) {
            return new CheckReadyControllerStatus(false, "Node " + nodeId + " is unreachable.");
        } else if (!voter.lastCaughtUpTimestamp().isPresent()) {
            return new CheckReadyControllerStatus(false, "Node " + nodeId + " is not caught up.");
        } else {
            // Same threshold as for rolling. If nowMs is 100000 and the last caught-up time is
            // 70000, the lag is 30000, which is still ready.
            long lagMs = nowMs - voter.lastCaughtUpTimestamp().getAsLong();
            if (lagMs > MAX_ALLOWED_CAUGHT_UP_TIME_LAG_MS) {
                return new CheckReadyControllerStatus(false, "Node " + nodeId + " is lagging by " +
                        lagMs + " ms.");
            } else {
                return new CheckReadyControllerStatus(true, "");
            }
        }
    }

    /**
     * Returns the first voter with a matching id, or null when this node is not a voter.
     */
    static QuorumInfo.ReplicaState getVoterById(Collection<QuorumInfo.ReplicaState> voters,
                                                int nodeId) {
        for (QuorumInfo.ReplicaState voter : voters) {
            if (voter.replicaId() == nodeId) {
                return voter;
            }
        }
        return null;
    }

    /**
     * Failures while closing are logged and swallowed. The field is cleared either way, so a
     * broken client is not kept.
     */
    void closeAdminClientAndSetItToNull() {
        if (adminClient != null) {
            try {
                adminClient.close();
            } catch (Exception e) {
                log.warn("Error closing adminClient", e);
            }
            adminClient = null;
        }
    }

    /**
     * Safe to call repeatedly, since a null client is skipped.
     */
    public void close() throws IOException {
        closeAdminClientAndSetItToNull();
    }
}
