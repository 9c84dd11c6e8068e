package kafka.rm;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.kafka.v1.RmIspStatusReporter;
import io.confluent.rm.kafka.v1.RmStatusReporter;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper around {@link RmStatusReporter} for the cluster-link switchover metadata
 * flow which owns the side-effect concerns around writing status back to RM:
 *
 * <ul>
 *   <li>Setting the observedGeneration on the switchover pair before the write.</li>
 *   <li>Skipping the write (failing the future with ISE) when {@code spec.generation}
 *       is older than {@code status.observedGeneration}.</li>
 *   <li>Metrics for success / error / retry-exhausted / switchover-completed /
 *       switchover-processing-failed.</li>
 * </ul>
 *
 * <p>Each switchover operation maps to a distinct Condition type:
 * <ul>
 *   <li>{@link ConditionType#VALIDATION_COMPLETE} — {@code switchoverType == UNKNOWN}.</li>
 *   <li>{@link ConditionType#UNCLEAN_FAILOVER_COMPLETE} — {@code switchoverType == FAILOVER}.</li>
 *   <li>{@link ConditionType#CLEAN_FAILOVER_COMPLETE} — {@code switchoverType == REVERSE}.</li>
 *   <li>{@link ConditionType#RESTORE_COMPLETE} — {@code switchoverType == RESTORE}.</li>
 * </ul>
 *
 * <p>Same-generation writes are short-circuited when an existing condition of the target
 * {@link ConditionType} already has the same {@code status}/{@code reason}/{@code message}.
 * This class does not retry; it applies the gen-ordering filter and delegates the one-shot write.
 */
class SwitchoverStatusWriter {
    private static final Logger log = LoggerFactory.getLogger(SwitchoverStatusWriter.class);

    /**
     * Per-type condition identifier. Each phase of the switchover writes its own
     * condition type.
     */
    enum ConditionType {
        /**
         * Wire values are both written as Condition.type and matched in conditionUnchanged.
         * Renaming one means existing conditions of that type stop matching, so the
         * same-generation skip no longer finds them.
         */
        VALIDATION_COMPLETE("ResourceValidationComplete"),
        UNCLEAN_FAILOVER_COMPLETE("ResourceUncleanFailoverComplete"),
        CLEAN_FAILOVER_COMPLETE("ResourceCleanFailoverComplete"),
        RESTORE_COMPLETE("ResourceRestoreComplete");

        private final String wireValue;

        ConditionType(final String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }

        /**
         * Map a {@link ClusterLinkSwitchoverMetadata.SwitchoverType} to the condition
         * type this writer must post on.
         * <ul>
         *   <li>{@code UNKNOWN} → {@link #VALIDATION_COMPLETE}</li>
         *   <li>{@code FAILOVER} → {@link #UNCLEAN_FAILOVER_COMPLETE}</li>
         *   <li>{@code RESTORE} → {@link #RESTORE_COMPLETE}</li>
         *   <li>{@code REVERSE} → {@link #CLEAN_FAILOVER_COMPLETE}</li>
         * </ul>
         * Returns empty for a {@code null} type.
         */
        static Optional<ConditionType> forOperation(final ClusterLinkSwitchoverMetadata.SwitchoverType type) {
            // A null type yields empty instead of throwing. The switch has no default, so adding a
            // SwitchoverType constant stops this compiling until it is mapped here.
            if (type == null) {
                return Optional.empty();
            }
            return switch (type) {
                case FAILOVER -> Optional.of(UNCLEAN_FAILOVER_COMPLETE);
                case RESTORE -> Optional.of(RESTORE_COMPLETE);
                case REVERSE -> Optional.of(CLEAN_FAILOVER_COMPLETE);
                case UNKNOWN -> Optional.of(VALIDATION_COMPLETE);
            };
        }
    }

    private final RmStatusReporter<InternalSwitchoverPair> reporter;

    private final Sensor statusWriteSuccessSensor;
    private final Sensor statusWriteErrorSensor;
    private final Sensor statusWriteRetryExhaustedSensor;
    private final Sensor switchoverCompletedSensor;
    private final Sensor switchoverProcessingFailedSensor;

    private final MetricName statusWriteSuccessMetricName;
    private final MetricName statusWriteErrorMetricName;
    private final MetricName statusWriteRetryExhaustedMetricName;
    private final MetricName switchoverCompletedMetricName;
    private final MetricName switchoverProcessingFailedMetricName;

    /**
     * Uses the default reporter built on the given RM client.
     */
    SwitchoverStatusWriter(final RmClient rmClient, final Metrics metrics) {
        this(new RmIspStatusReporter(rmClient), metrics);
    }

    SwitchoverStatusWriter(final RmStatusReporter<InternalSwitchoverPair> reporter, final Metrics metrics) {
        this.reporter = reporter;
        // Metrics.sensor(name) returns an existing sensor with that name. Writers sharing one
        // Metrics therefore share these counters, and close() on any of them removes all of them.
        this.statusWriteSuccessMetricName = metrics.metricName(
            "status-write-total",
            "rm-switchover-metadata-publisher",
            "Total number of successful status writes back to RM"
        );
        this.statusWriteSuccessSensor = metrics.sensor("status-write-success");
        this.statusWriteSuccessSensor.add(statusWriteSuccessMetricName, new CumulativeCount());
        this.statusWriteErrorMetricName = metrics.metricName(
            "status-write-error-total",
            "rm-switchover-metadata-publisher",
            "Total number of failed status writes back to RM"
        );
        this.statusWriteErrorSensor = metrics.sensor("status-write-error");
        this.statusWriteErrorSensor.add(statusWriteErrorMetricName, new CumulativeCount());
        this.statusWriteRetryExhaustedMetricName = metrics.metricName(
            "status-write-retry-exhausted-total",
            "rm-switchover-metadata-publisher",
            "Total number of status writes given up on after exhausting retriable-error retries"
        );
        this.statusWriteRetryExhaustedSensor = metrics.sensor("status-write-retry-exhausted");
        this.statusWriteRetryExhaustedSensor.add(statusWriteRetryExhaustedMetricName, new CumulativeCount());
        this.switchoverCompletedMetricName = metrics.metricName(
            "switchover-completed-total",
            "rm-switchover-metadata-publisher",
            "Total number of switchover operations reported complete (AllTopicsTransitioned)"
        );
        this.switchoverCompletedSensor = metrics.sensor("switchover-completed");
        this.switchoverCompletedSensor.add(switchoverCompletedMetricName, new CumulativeCount());
        this.switchoverProcessingFailedMetricName = metrics.metricName(
            "switchover-processing-failed-total",
            "rm-switchover-metadata-publisher",
            "Total number of switchover operations reported as ProcessingFailed"
        );
        this.switchoverProcessingFailedSensor = metrics.sensor("switchover-processing-failed");
        this.switchoverProcessingFailedSensor.add(switchoverProcessingFailedMetricName, new CumulativeCount());
    }

    /**
     * Increment the retry-exhausted sensor.
     */
    void recordRetryExhausted() {
        // This class never retries. Callers record here when their own retry loop gives up.
        statusWriteRetryExhaustedSensor.record();
    }

    /**
     * Increment the switchover-completed sensor.
     */
    void recordSwitchoverCompleted() {
        switchoverCompletedSensor.record();
    }

    /**
     * Increment the switchover-processing-failed sensor.
     */
    void recordProcessingFailed() {
        switchoverProcessingFailedSensor.record();
    }

    /**
     * Write a single condition of {@code type} to RM. The future returned will complete
     * exceptionally if:
     * <ul>
     *   <li>the reporter's {@code reportStatus} call throws or its future completes
     *       exceptionally (the cause is propagated), or</li>
     *   <li>the ISP's {@code spec.generation} is older than {@code status.observedGeneration}
     *       (modeled as {@link IllegalStateException}).</li>
     * </ul>
     *
     * <p>{@code status} / {@code reason} / {@code message} map directly onto the proto
     * {@code Condition.{status,reason,message}}; a {@code null} reason or message is
     * written as an empty string.</p>
     *
     * <p>Same-generation writes short-circuit when a condition of {@code type} already
     * has the same {@code status}/{@code reason}/{@code message}: the future
     * completes with the unchanged ISP.</p>
     */
    CompletableFuture<InternalSwitchoverPair> write(
        final InternalSwitchoverPair isp,
        final ConditionType type,
        final Condition.Status status,
        final String reason,
        final String message) {
        // Every outcome of the generation filter and the reporter call is delivered through this
        // future, including the stale-generation skip.
        final CompletableFuture<InternalSwitchoverPair> future = new CompletableFuture<>();

        // Hard gen-ordering filter: require spec.generation >= status.observedGeneration.
        final long specGeneration = isp.getSpec().getGeneration();
        final long existingObservedGen = isp.getStatus().getObservedGeneration();
        // Example: spec.generation 4 with observedGeneration 5 is rejected. Equal generations pass
        // on to the unchanged check, and a newer spec always writes.
        if (specGeneration < existingObservedGen) {
            log.warn("Skipping status write for switchover pair '{}': spec.generation {} is older than "
                    + "observedGeneration {}",
                isp.getMetadata().getName(), specGeneration, existingObservedGen);
            // This must stay an IllegalStateException. SwitchoverUtils.isWriteRetriable excludes
            // that type, so a different type would make the stale skip look retriable.
            future.completeExceptionally(
                new IllegalStateException(
                    String.format("Skipping status write for switchover pair '%s': spec.generation %d is older than "
                            + "observedGeneration %d",
                        isp.getMetadata().getName(), specGeneration, existingObservedGen)));
            return future;
        }

        // Same-generation short-circuit: if a condition of the target type already has
        // identical status/reason/message, skip the write.
        if (specGeneration == existingObservedGen && conditionUnchanged(isp, type, status, reason, message)) {
            log.debug("Status condition '{}' for switchover pair '{}' is unchanged; skipping write",
                type.wireValue(), isp.getMetadata().getName());
            // Completes with the caller's ISP as passed in, not a fresh copy from RM. Neither the
            // success nor the error sensor records.
            future.complete(isp);
            return future;
        }

        // Null reason and message become "", matching conditionUnchanged, so null and "" count as
        // equal. lastTransitionTime is stamped on every real write and is not part of the
        // comparison.
        final Condition condition = Condition.newBuilder()
            .setType(type.wireValue())
            .setStatus(status)
            .setReason(reason == null ? "" : reason)
            .setMessage(message == null ? "" : message)
            .setLastTransitionTime(Timestamps.fromMillis(System.currentTimeMillis()))
            .build();

        // The copy carrying the updated observedGeneration is what gets sent. The original isp is
        // used only for log fields.
        final InternalSwitchoverPair withObservedGen = reporter.setObservedGeneration(isp);
        // Catches anything reportStatus throws synchronously. Both failure paths record the error
        // sensor once and fail the future with the error as received.
        try {
            log.info("Writing status condition '{}' for switchover pair '{}' (gen={})",
                condition, isp.getMetadata().getName(), isp.getSpec().getGeneration());
            reporter.reportStatus(withObservedGen, condition)
                .whenComplete((result, ex) -> {
                    // The error may arrive wrapped in a CompletionException. Callers strip one
                    // layer with SwitchoverUtils.unwrap before classifying it.
                    if (ex != null) {
                        log.warn("Failed to write status condition '{}' for switchover pair '{}' (gen={})",
                            condition.getType(), isp.getMetadata().getName(), isp.getSpec().getGeneration(), ex);
                        statusWriteErrorSensor.record();
                        future.completeExceptionally(ex);
                    } else {
                        statusWriteSuccessSensor.record();
                        future.complete(result);
                    }
                });
        } catch (Exception e) {
            log.warn("Synchronous error reporting status condition '{}' for switchover pair '{}'",
                condition.getType(), isp.getMetadata().getName(), e);
            statusWriteErrorSensor.record();
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Looks up the existing condition on {@code isp} matching {@code type} and returns
     * whether it's identical (ignoring {@code last_transition_time}) to the
     * proposed {@code (status, reason, message)} tuple. Returns {@code false} if no
     * condition of the requested type exists.
     */
    private static boolean conditionUnchanged(
        final InternalSwitchoverPair isp,
        final ConditionType type,
        final Condition.Status status,
        final String reason,
        final String message) {
        // Same null-to-"" normalisation as write(), so the comparison sees exactly what would be
        // written.
        final String wantReason = reason == null ? "" : reason;
        final String wantMessage = message == null ? "" : message;
        // Only the first condition whose type matches is compared, and the method returns there.
        // An ISP with no conditions returns false, so the write proceeds.
        for (final Condition existing : isp.getStatus().getConditionsList()) {
            if (existing.getType().equals(type.wireValue())) {
                return existing.getStatus() == status
                    && existing.getReason().equals(wantReason)
                    && existing.getMessage().equals(wantMessage);
            }
        }
        return false;
    }

    /**
     * Fetches the latest state of the switchover pair from RM.
     */
    CompletableFuture<InternalSwitchoverPair> getLatest(final InternalSwitchoverPair isp) {
        return reporter.getLatest(isp);
    }

    CompletableFuture<InternalSwitchoverPair> addFinalizer(InternalSwitchoverPair isp) {
        // Add and remove use the same key, so a removeFinalizer undoes only this writer's
        // addFinalizer.
        return reporter.addFinalizer(isp, ISP_FINALIZER_KEY);
    }

    CompletableFuture<InternalSwitchoverPair> removeFinalizer(InternalSwitchoverPair isp) {
        return reporter.deleteFinalizer(isp, ISP_FINALIZER_KEY);
    }

    void close(final Metrics metrics) {
        // Removing a sensor also removes the metric registered on it.
        metrics.removeSensor(statusWriteSuccessSensor.name());
        metrics.removeSensor(statusWriteErrorSensor.name());
        metrics.removeSensor(statusWriteRetryExhaustedSensor.name());
        metrics.removeSensor(switchoverCompletedSensor.name());
        metrics.removeSensor(switchoverProcessingFailedSensor.name());
    }

    // Finalizer key added to and removed from ISP objects.
    private static final String ISP_FINALIZER_KEY = "kafka.confluent.io/isp";

    /**
     * Build a completion-progress phrase for an ISP {@code Condition.message}
     * (e.g. {@code "3/5 topics completed, 1 in progress — error details"}).
     */
    static String progressMessage(
        final int completed, final int total, final int inProgress, final String errorMessage) {
        // Example: (3, 5, 1, "timeout") gives "3/5 topics completed, 1 in progress — timeout". (3,
        // 5, 0, null) gives "3/5 topics completed". Counts are not range-checked.
        final StringBuilder sb = new StringBuilder();
        sb.append(completed).append('/').append(total).append(" topics completed");
        if (inProgress > 0) {
            sb.append(", ").append(inProgress).append(" in progress");
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            sb.append(" — ").append(errorMessage);
        }
        return sb.toString();
    }
}
