/*
 * Rejects balancer requests from controller code, with errors built from the stored balancer class
 * name. Operation requests respond through a one-argument callback with a BALANCER_LOAD_ERROR
 * ApiError. Most status queries respond with the same error code and an empty Optional payload.
 * Controller and metadata notifications do nothing, so neither field changes after construction
 * and the methods can be called in any order.
 */
package kafka.controller;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kafka.common.BalancerStatusDescriptionInternal;
import kafka.common.BrokerAdditionDescriptionInternal;
import kafka.common.BrokerRemovalDescriptionInternal;
import kafka.common.CellLoadDescriptionInternal;
import kafka.common.EvenClusterLoadPlanInternal;
import kafka.common.EvenClusterLoadStatusDescriptionInternal;
import kafka.common.ReplicationFactorChangeDescriptionInternal;

import org.apache.kafka.clients.admin.BalancerStatus;
import org.apache.kafka.common.errors.BalancerLoadError;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.raft.LeaderAndEpoch;

/**
 * A no-op implementation of ClusterBalanceManager. This is used when the data balancer class
 * could not be loaded; requests are rejected with a balancer load error.
 */
class NoOpClusterBalanceManager implements ClusterBalanceManager {
    /**
     * Put into each error message built here. If the caller passed null, String.format prints it
     * as "null".
     */
    String clusterBalancerClassName;

    /**
     * Used only by balancerStatus, where it becomes the cause of the BalancerLoadError. The
     * rejection messages show the class name but not this exception.
     */
    Exception clusterBalancerClassLoadException;

    public NoOpClusterBalanceManager(String clusterBalancerClassName,
                                     Exception clusterBalancerClassLoadException) {
        this.clusterBalancerClassName = clusterBalancerClassName;
        this.clusterBalancerClassLoadException = clusterBalancerClassLoadException;
    }

    /**
     * Returns a fixed label whatever class name was given to the constructor.
     */
    public String name() {
        return "NoOpClusterBalanceManager";
    }

    /**
     * Leadership changes are ignored because there is no balancer work to start or stop.
     */
    @Override
    public void onControllerChange(LeaderAndEpoch leader) {
    }

    /**
     * The delta, image and manifest are dropped and no copy is kept, so nothing here depends on
     * metadata state.
     */
    public void onMetadataUpdate(final MetadataDelta metadataDelta,
                                 final MetadataImage newMetadataImage,
                                 final LoaderManifest loaderManifest) {
    }

    /**
     * Responds at once, on the calling thread, with BALANCER_LOAD_ERROR. shouldShutdown is
     * ignored, and brokersToRemove appears through List.toString, so brokers 1 and 2 print as [1,
     * 2].
     */
    @Override
    public void scheduleKraftBrokerRemoval(List<Integer> brokersToRemove,
                                           boolean shouldShutdown,
                                           BalanceManagerOperationInvocationClientCallback cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to remove brokers %s failed because the data balancer class (%s) was not loaded " +
                        "successfully", brokersToRemove, clusterBalancerClassName)));
    }

    /**
     * A status query carries no description here, so the payload is Optional.empty() next to the
     * error.
     */
    @Override
    public void brokerRemovals(BalanceManagerStatusQueryClientCallback<List<BrokerRemovalDescriptionInternal>> cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to list the broker removals failed because the data balancer class (%s) " +
                        "was not loaded successfully", clusterBalancerClassName)),
                Optional.empty());
    }

    @Override
    public void brokerAdditions(BalanceManagerStatusQueryClientCallback<List<BrokerAdditionDescriptionInternal>> cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to list the broker additions is rejected because the data balancer class (%s) was not " +
                        "loaded successfully", clusterBalancerClassName)),
                Optional.empty());
    }

    /**
     * Unlike the other queries, this one reports success with Errors.NONE and puts the failure in
     * the payload. That payload has status LOAD_FAILURE, a new empty HashSet made on each call,
     * and a BalancerLoadError whose cause is the stored load exception.
     */
    @Override
    public void balancerStatus(BalanceManagerStatusQueryClientCallback<BalancerStatusDescriptionInternal> cb) {
        BalancerLoadError error = new BalancerLoadError(String.format(
                "Failed when loading data balancer class: %s", clusterBalancerClassName),
                clusterBalancerClassLoadException);
        BalancerStatusDescriptionInternal disabledResponse =
                new BalancerStatusDescriptionInternal(BalancerStatus.LOAD_FAILURE,
                        new HashSet<>(), error);
        cb.respond(new ApiError(Errors.NONE), Optional.of(disabledResponse));
    }

    @Override
    public void evenClusterLoadStatus(BalanceManagerStatusQueryClientCallback<EvenClusterLoadStatusDescriptionInternal> cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to describe the even cluster load status is rejected because the data balancer class (%s) " +
                        "was not loaded successfully", clusterBalancerClassName)), Optional.empty());
    }

    /**
     * goalList is ignored; only the class name goes into the message.
     */
    @Override
    public void triggerEvenClusterLoadTask(List<String> goalList, BalanceManagerOperationInvocationClientCallback cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to trigger the even cluster load task is rejected because the data balancer class (%s) " +
                        "was not loaded successfully", clusterBalancerClassName)));
    }

    @Override
    public void computeEvenClusterLoadPlan(List<String> goalList, BalanceManagerStatusQueryClientCallback<EvenClusterLoadPlanInternal> cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to trigger the even cluster load task is rejected because the data balancer class (%s) " +
                        "was not loaded successfully", clusterBalancerClassName)), Optional.empty());
    }

    @Override
    public void cellLoad(List<Integer> cellIds, BalanceManagerStatusQueryClientCallback<CellLoadDescriptionInternal> cb) {
    }

    /**
     * Only the topic names (keySet) appear in the message and the requested factors are left out,
     * so a map {a=3} prints as [a].
     */
    @Override
    public void changeReplicationFactor(Map<String,Integer> topicReplicationFactors, BalanceManagerOperationInvocationClientCallback cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to change the replication factor of topics %s is rejected because the data balancer class "+
                        "(%s) was not loaded successfully", topicReplicationFactors.keySet(), clusterBalancerClassName)));
    }

    @Override
    public void describeReplicationFactorChange(BalanceManagerStatusQueryClientCallback<List<ReplicationFactorChangeDescriptionInternal>> cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to describe the replication factor changes is rejected because the data balancer class (%s) was not loaded successfully",
                clusterBalancerClassName)), Optional.empty());
    }

    /**
     * The topics set is printed through its own toString, so the order of names follows the Set
     * implementation the caller passed.
     */
    @Override
    public void cancelReplicationFactorChange(Set<String> topics, BalanceManagerOperationInvocationClientCallback cb) {
        cb.respond(new ApiError(Errors.BALANCER_LOAD_ERROR, String.format(
                "Request to cancel the replication factor change of topics %s is rejected because the data balancer class (%s) was not loaded successfully",
                topics, clusterBalancerClassName)));
    }
}
