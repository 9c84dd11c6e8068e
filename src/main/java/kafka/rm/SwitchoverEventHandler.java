package kafka.rm;

import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkUtils;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.api.client.WatchEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kafka.server.link.ClusterLinkFilterJson;
import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.clients.admin.ClusterLinkDescription;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.Max;
import org.apache.kafka.controller.ClusterLinkControlManager;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.common.MetadataVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronously processes switchover watch events: translates each {@link InternalSwitchoverPair}
 * to {@link SwitchoverPairTranslator.SwitchoverInfo}, buffers create/update/delete intents by
 * local cluster ID and drains them through the {@link SwitchoverMetadataApplier}. On
 * end-of-snapshot, on-disk switchover metadata with no matching snapshot entry is registered
 * for cleanup.
 *
 * <p>Results are reported through {@link SwitchoverResultReporter}.</p>
 */
class SwitchoverEventHandler {
  private static final Logger log = LoggerFactory.getLogger(SwitchoverEventHandler.class);

  /**
   * The raw pair is kept next to its translation for reporting and for the metadata name.
   */
  private record BufferedSwitchover(
      SwitchoverPairTranslator.SwitchoverInfo info,
      InternalSwitchoverPair pair) {
  }

  private final SwitchoverPairTranslator translator;
  private final ClusterLinkMetadataManager metadataManager;
  private final SwitchoverMetadataApplier applier;
  private final SwitchoverResultReporter resultReporter;
  private final Function<String, ClusterLinkAvailability> linkAvailability;
  // Time from the control-plane write of a live switchover event to its receipt here.
  private final Sensor intentDeliverySensor;

  /**
   * These buffers are keyed by local cluster id, giving at most one intent per cluster per kind
   * until the next drain.
   */
  private final Map<String, BufferedSwitchover> pendingCreate = new HashMap<>();
  private final Map<String, BufferedSwitchover> pendingUpdate = new HashMap<>();
  private final Map<String, BufferedSwitchover> pendingDelete = new HashMap<>();
  private final Map<String, BufferedSwitchover> pendingEndpointAliases = new HashMap<>();
  /**
   * This map is a ConcurrentHashMap because it is written from future callbacks, which may run on
   * the completing thread, while handle() reads it.
   */
  private final Map<String, Map<String, String>> lastSentDrEndpoints = new ConcurrentHashMap<>();

  // Pair ids seen in the current snapshot, used to detect orphaned on-disk metadata after the
  // snapshot drains.
  private final Set<String> snapshotPairIds = new HashSet<>();

  private boolean snapshotInProgress = false;
  // Set when the buffers are cleared while a snapshot is in progress; the snapshot is then
  // incomplete and the orphan reconcile is skipped at end-of-snapshot.
  private boolean snapshotReconcileAborted = false;
  private long snapshotStartTimeMs = -1L;
  /**
   * This field is volatile because lastSnapshotDurationMs() may be called from another thread.
   */
  private volatile long lastSnapshotDurationMs = -1L;

  SwitchoverEventHandler(
      SwitchoverPairTranslator translator,
      ClusterLinkMetadataManager metadataManager,
      SwitchoverMetadataApplier applier,
      SwitchoverResultReporter resultReporter,
      Function<String, ClusterLinkAvailability> linkAvailability,
      Metrics metrics) {
    this.translator = translator;
    this.metadataManager = metadataManager;
    this.applier = applier;
    this.resultReporter = resultReporter;
    this.linkAvailability = linkAvailability;
    this.intentDeliverySensor =
        metrics.sensor("switchover-intent-delivery");
    this.intentDeliverySensor.add(metrics.metricName(
            "switchover-intent-delivery-ms-avg", "rm-switchover-metadata-publisher",
            "Average ms from the control-plane write to broker receipt of a live switchover event "
                + "(the RM\u2192broker intent-delivery hop)"), new Avg());
    this.intentDeliverySensor.add(metrics.metricName(
            "switchover-intent-delivery-ms-max", "rm-switchover-metadata-publisher",
            "Max ms from the control-plane write to broker receipt of a live switchover event"),
        new Max());
  }

  /** Dispatches a watch event. */
  void handle(WatchEvent<InternalSwitchoverPair> event) throws Exception {
    switch (event.eventType()) {
      case SNAPSHOT: {
        InternalSwitchoverPair object = event.object();
        log.info("Got the snapshot for Switchover status");
        // -1 marks no snapshot being timed, so only the first SNAPSHOT event of a run sets the
        // start.
        if (snapshotStartTimeMs == -1) {
          snapshotStartTimeMs = System.currentTimeMillis();
        }
        beginSnapshotIfNeeded();
        if (object != null) {
          // The pair id is recorded before buffering, even for a pair that has a deletion
          // timestamp. A pair being deleted therefore still counts as live, and its on-disk
          // metadata is left to the delete path rather than the orphan reconcile.
          recordSnapshotPairId(object);
          bufferCreateUpdateOrDelete(object, false);
        }
        break;
      }
      case END_OF_SNAPSHOT:
        log.info("Got end of snapshot for Switchover status.");
        // The duration is measured only when a SNAPSHOT event started timing. It stays -1 until
        // such a snapshot completes.
        if (snapshotStartTimeMs != -1L) {
          lastSnapshotDurationMs = System.currentTimeMillis() - snapshotStartTimeMs;
          snapshotStartTimeMs = -1L;
        }
        // This also starts snapshot state when END_OF_SNAPSHOT arrives with no SNAPSHOT events
        // before it. The reconcile then runs against an empty set of pair ids, so every switchover
        // metadata and alias set on disk is registered as orphaned.
        beginSnapshotIfNeeded();
        drainAll();
        // The reconcile runs after drainAll has awaited the snapshot's own creates, updates and
        // deletes. It reads the current image only once those have been submitted.
        if (snapshotInProgress && !snapshotReconcileAborted) {
          try {
            reconcileSwitchoverMetadataWithSnapshot();
          } catch (RuntimeException e) {
            // Best-effort: the reconcile runs again on the next snapshot.
            log.warn("Switchover reconcile failed; skipping orphan cleanup, will retry "
                + "on the next snapshot", e);
          }
        } else {
          // Orphan metadata can only be detected reliably from a complete snapshot.
          log.info("Skipping switchover reconcile: snapshot was incomplete (aborted={})",
              snapshotReconcileAborted);
        }
        // Snapshot state is always ended, even when the reconcile is skipped or fails. The next
        // SNAPSHOT then starts with a fresh pair-id set and the aborted flag cleared.
        endSnapshot();
        break;
      case CREATED:
      case UPDATED:
        // Only live events feed the intent-delivery sensor; snapshot replay does not.
        bufferCreateUpdateOrDelete(event.object(), true);
        drainAll();
        break;
      case DELETED:
        // A pair whose translation fails is dropped here without any report.
        bufferDelete(event.object());
        drainAll();
        break;
      case STREAM_READY:
        log.info("Watch stream is ready for Switchover status");
        break;
      default:
        log.error("Unhandled event type for internal switchover pair {}", event.eventType());
    }
  }

  /**
   * Drains all buffered intents: applies creates, updates and deletes, sends any DR endpoint
   * aliases that have changed since the last send, and waits for the resulting futures.
   */
  private void drainAll() throws Exception {
    // Every intent is submitted before any future is awaited, so the requests are in flight
    // together. Deletes go after creates and updates, and alias sends go last.
    List<CompletableFuture<Void>> futures = new ArrayList<>();
    drainInto(pendingCreate, this::validateAndCreate, futures);
    drainInto(pendingUpdate, this::applyUpdate, futures);
    drainDeletesInto(futures);
    drainEndpointAliasesInto(futures);
    applier.awaitAll(futures);
  }

  private void drainDeletesInto(List<CompletableFuture<Void>> out) {
    if (pendingDelete.isEmpty()) {
      return;
    }
    for (BufferedSwitchover buffered : pendingDelete.values()) {
      deleteClusterLinkMetadataWithRetryTracking(buffered)
          .ifPresent(out::add);
      // Every buffered delete also removes the pair's endpoint aliases and forgets the last-sent
      // set, so a new pair for the same cluster sends its aliases again.
      resultReporter.trackAliasRemoval(buffered.info(), buffered.pair());
      lastSentDrEndpoints.remove(buffered.info().clusterId);
    }
    pendingDelete.clear();
  }

  private void beginSnapshotIfNeeded() {
    if (!snapshotInProgress) {
      snapshotInProgress = true;
      snapshotReconcileAborted = false;
      snapshotPairIds.clear();
    }
  }

  private void recordSnapshotPairId(InternalSwitchoverPair pair) {
    String pairId = pair.getSpec().getSwitchoverPairId();
    if (!pairId.isEmpty()) {
      snapshotPairIds.add(pairId);
    }
  }

  private void endSnapshot() {
    snapshotInProgress = false;
    snapshotReconcileAborted = false;
    snapshotPairIds.clear();
  }

  /**
   * Registers on-disk switchover surfaces that have no matching snapshot pair id for
   * poll-driven cleanup:
   *
   * <ul>
   *   <li>switchover metadata on a cluster link whose pair id has no matching
   *       snapshot entry (its endpoint aliases are registered for removal as well), and</li>
   *   <li>an endpoint alias set whose switchoverPairId has no matching snapshot
   *       entry and was not handled by the first pass.</li>
   * </ul>
   */
  private void reconcileSwitchoverMetadataWithSnapshot() {
    // A metadata cache that is not a KRaftImageMetadataCache throws ClassCastException here. At
    // end-of-snapshot, the caller's RuntimeException handler catches it.
    KRaftImageMetadataCache cache = (KRaftImageMetadataCache) metadataManager.metadataCache();
    Map<Uuid, ClusterLink> linksById = cache.currentImage().clusterLinks().linksById();

    Set<String> reconciledPairIds = new HashSet<>();

    for (ClusterLink link : linksById.values()) {
      Optional<ClusterLinkSwitchoverMetadata> metadataOpt = link.switchoverMetadata();
      if (metadataOpt.isEmpty()) {
        continue;
      }
      ClusterLinkSwitchoverMetadata metadata = metadataOpt.get();
      String pairId = metadata.switchoverPairId();
      // Metadata without a pair id can never match a snapshot entry, so it is skipped rather than
      // registered as orphaned.
      if (pairId == null || pairId.isEmpty()) {
        continue;
      }
      if (snapshotPairIds.contains(pairId)) {
        continue;
      }
      log.warn("Reconcile found orphaned switchover metadata on link {} (switchoverPairId={}): "
          + "no live ISP exists for it, registering for poll-driven cleanup",
          link.linkName(), pairId);

      resultReporter.trackOrphanDelete(link.linkId(), pairId, metadata.generation());
      resultReporter.trackOrphanAliasRemoval(pairId, metadata.generation());
      // Pair ids handled here are passed on so the alias pass does not register a second removal
      // for the same pair.
      reconciledPairIds.add(pairId);
    }

    reconcileOrphanedEndpointAliases(cache, reconciledPairIds);
  }

  /**
   * Registers endpoint alias sets whose pair id is neither in the snapshot nor already
   * handled for poll-driven cleanup.
   */
  private void reconcileOrphanedEndpointAliases(
      KRaftImageMetadataCache cache, Set<String> alreadyHandled) {
    for (var entry : cache.currentImage().endpointAliases().endpointAliasesById().entrySet()) {
      String id = entry.getKey();
      if (snapshotPairIds.contains(id) || alreadyHandled.contains(id)) {
        continue;
      }
      log.warn("Reconcile found orphaned endpoint alias set (switchoverPairId={}): "
          + "no live ISP exists for it, registering for poll-driven cleanup", id);
      resultReporter.trackOrphanAliasRemoval(id, entry.getValue().generation());
    }
  }

  // ---------- Buffering ----------

  /**
   * Buffers a pair with a deletion timestamp as a delete; otherwise translates it and buffers
   * a create/update intent based on {@link ClusterLinkSwitchoverMetadata.SwitchoverType}:
   *
   * <ul>
   *   <li>{@code UNKNOWN} → buffer in {@code pendingCreate}.</li>
   *   <li>any other type → buffer in {@code pendingUpdate}.</li>
   * </ul>
   *
   * Translation failures are reported and not buffered.
   *
   * @param live true for CREATED/UPDATED observed on the live watch stream; false for SNAPSHOT
   *             replay. Only live events feed the intent-delivery sensor.
   */
  private void bufferCreateUpdateOrDelete(InternalSwitchoverPair pair, boolean live) {
    // A deletion timestamp takes precedence over the event type, so a CREATED or UPDATED event for
    // a pair being deleted is buffered as a delete.
    if (pair.getMetadata().hasDeletionTimestamp()) {
      bufferDelete(pair);
      return;
    }
    SwitchoverPairTranslator.TranslationResult result = translator.translate(pair);
    if (result instanceof SwitchoverPairTranslator.Failed failed) {
      resultReporter.onTranslationFailed(pair, failed.reason());
      return;
    }
    SwitchoverPairTranslator.SwitchoverInfo info =
        ((SwitchoverPairTranslator.Translated) result).info();

    // Record the control-plane write → broker-receipt delay for live events.
    if (live && info.controlPlaneTimestamp != null && info.controlPlaneTimestamp > 0) {
      // The value is clamped at zero for clock skew. For example, a control-plane timestamp of
      // 10_500 with a local time of 10_000 gives -500, which is recorded as 0.
      intentDeliverySensor.record(Math.max(0L,
          System.currentTimeMillis() - info.controlPlaneTimestamp));
    }

    // Queue an alias sync when the DR endpoints have changed.
    bufferEndpointAliasesIfChanged(info, pair);

    if (info.switchoverType == ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN) {
      // No switchover type yet: buffer as a create.
      if (pendingCreate.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
        log.info("Coalesced buffered switchover intent in pendingCreate for cluster {}: "
            + "previous entry skipped.", info.clusterId);
      }
    } else {
      if (pendingUpdate.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
        log.info("Coalesced buffered switchover intent in pendingUpdate for cluster {}: "
            + "previous entry skipped.", info.clusterId);
      }
    }
  }

  /**
   * Buffers an endpoint alias sync when DR endpoints differ from what was last sent
   * for this cluster. Dedups against {@code lastSentDrEndpoints} (per-cluster) so we
   * don't re-send the same set on every watch event.
   */
  private void bufferEndpointAliasesIfChanged(
      SwitchoverPairTranslator.SwitchoverInfo info, InternalSwitchoverPair pair) {
    if (info.drEndpoints == null) {
      // No DR endpoints; leave any previously sent set untouched.
      return;
    }
    Map<String, String> previouslySent =
        lastSentDrEndpoints.getOrDefault(info.clusterId, Map.of());
    // The lookup defaults to an empty map, so the first event for a cluster with an empty
    // drEndpoints map is equal to that default and nothing is sent. For example, drEndpoints {}
    // with no earlier entry gives equal maps, so nothing is buffered.
    if (info.drEndpoints.equals(previouslySent)) {
      return;
    }
    pendingEndpointAliases.put(info.clusterId, new BufferedSwitchover(info, pair));
  }

  /**
   * Buffer a delete intent for {@code pair}, keyed by local cluster id. Silently
   * skips if translation fails.
   */
  private void bufferDelete(InternalSwitchoverPair pair) {
    if (!(translator.translate(pair) instanceof SwitchoverPairTranslator.Translated translated)) {
      return;
    }
    SwitchoverPairTranslator.SwitchoverInfo info = translated.info();
    if (pendingDelete.put(info.clusterId, new BufferedSwitchover(info, pair)) != null) {
      log.info("Coalesced buffered switchover intent in pendingDelete for cluster {}: "
          + "previous entry skipped.", info.clusterId);
    }
  }

  /** @return the in-flight future, or empty if the metadata delete completed synchronously
   *  or failed. */
  private Optional<CompletableFuture<Void>> deleteClusterLinkMetadataWithRetryTracking(
      BufferedSwitchover pending) {
    String name = pending.pair().getMetadata().getName();
    Optional<CompletableFuture<Void>> deleteFuture;
    try {
      deleteFuture = applier.delete(pending.info());
    } catch (RuntimeException e) {
      // The delete was already applied; count it as landed.
      if (SwitchoverUtils.isDeleteAlreadyApplied(e)) {
        reportClusterLinkDeleteAlreadyApplied(pending, name, e);
        return Optional.empty();
      }
      // A non-retriable synchronous failure is only logged. Unlike the retriable asynchronous
      // case, it is not registered for poll-driven retry.
      log.error("KRaft delete failed for switchover pair {} on cluster {}; keeping the finalizer",
          name, pending.info().clusterId, e);
      return Optional.empty();
    }
    if (deleteFuture.isEmpty()) {
      // Nothing in flight; the delete part is applied.
      resultReporter.onDeletionPartApplied(pending.info(), pending.pair(),
          SwitchoverResultReporter.DeleteType.CLUSTER_LINK_DELETE);
      return Optional.empty();
    }
    // The whenComplete future is returned, so awaitAll also waits for the reporting callback.
    return Optional.of(deleteFuture.get().whenComplete((ignored, ex) -> {
      if (ex == null) {
        resultReporter.onDeletionPartApplied(pending.info(), pending.pair(),
            SwitchoverResultReporter.DeleteType.CLUSTER_LINK_DELETE);
      } else {
        Throwable cause = SwitchoverUtils.unwrap(ex);
        if (SwitchoverUtils.isDeleteAlreadyApplied(cause)) {
          reportClusterLinkDeleteAlreadyApplied(pending, name, cause);
        } else if (SwitchoverUtils.isApplyRetriable(cause)) {
          log.info("KRaft delete failed with a retriable error for switchover pair {} on "
              + "cluster {}; keeping the finalizer and registering the delete for poll-driven retry",
              name, pending.info().clusterId, cause);
          resultReporter.trackPendingApply(pending.info(), pending.pair(),
              SwitchoverResultReporter.PendingOp.DELETE);
        } else {
          log.error("KRaft delete failed for switchover pair {} on cluster {}; keeping the finalizer",
              name, pending.info().clusterId, cause);
        }
      }
    }));
  }

  /**
   * An already-applied delete is reported exactly like a successful one.
   */
  private void reportClusterLinkDeleteAlreadyApplied(BufferedSwitchover pending, String name,
                                                     Throwable cause) {
    log.info("KRaft delete for switchover pair {} on cluster {} was already applied "
        + "(redelivered delete event or a stale/regressed generation reissue); "
        + "marking the delete sub-operation landed", name, pending.info().clusterId, cause);
    resultReporter.onDeletionPartApplied(pending.info(), pending.pair(),
        SwitchoverResultReporter.DeleteType.CLUSTER_LINK_DELETE);
  }

  private void drainInto(
      Map<String, BufferedSwitchover> pending,
      Function<BufferedSwitchover, Optional<CompletableFuture<Void>>> action,
      List<CompletableFuture<Void>> out) {
    if (pending.isEmpty()) {
      return;
    }
    for (BufferedSwitchover buffered : pending.values()) {
      action.apply(buffered).ifPresent(out::add);
    }
    // The buffer is cleared only after every entry has been handed to the action.
    pending.clear();
  }

  private void drainEndpointAliasesInto(List<CompletableFuture<Void>> out) {
    if (pendingEndpointAliases.isEmpty()) {
      return;
    }
    for (BufferedSwitchover buffered : pendingEndpointAliases.values()) {
      SwitchoverPairTranslator.SwitchoverInfo info = buffered.info();
      InternalSwitchoverPair pair = buffered.pair();
      applier.sendEndpointAliases(info).ifPresent(future ->
          out.add(future.whenComplete((ignored, ex) -> {
            if (ex == null) {
              // Advance the per-cluster last-sent marker so we don't resend the same
              // set on every subsequent watch event.
              lastSentDrEndpoints.put(info.clusterId, new HashMap<>(info.drEndpoints));
            } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
              log.info("Sending endpoint aliases failed with a retriable error for cluster "
                  + "{}; registering for poll-driven retry", info.clusterId,
                  SwitchoverUtils.unwrap(ex));
              resultReporter.trackPendingApply(
                  info, pair, SwitchoverResultReporter.PendingOp.ENDPOINT_ALIASES);
            } else {
              // Leave lastSentDrEndpoints untouched so the next watch event re-buffers
              // the alias send.
              log.error("Non-retriable error sending endpoint aliases for cluster {}",
                  info.clusterId, ex);
            }
          })));
    }
    pendingEndpointAliases.clear();
  }

  /**
   * Validate the intent and, if it passes, submit the create.
   */
  private Optional<CompletableFuture<Void>> validateAndCreate(BufferedSwitchover pending) {
    SwitchoverPairTranslator.SwitchoverInfo info = pending.info();
    Optional<String> validationError = validateForCreation(info);
    if (validationError.isPresent()) {
      log.error("Validation for switchover pair creation failed on cluster {}: {}",
          info.clusterId, validationError.get());
      resultReporter.onValidationFailed(pending.pair(), validationError.get());
      return Optional.empty();
    }

    Optional<CompletableFuture<Void>> createFuture;
    try {
      createFuture = applier.create(info);
    } catch (RuntimeException e) {
      log.error("Failed to apply switchover metadata creation on cluster {}", info.clusterId, e);
      resultReporter.onValidationFailed(pending.pair(), SwitchoverUtils.describeError(e));
      return Optional.empty();
    }

    if (createFuture.isEmpty()) {
      // Nothing in flight; report validation passed right away.
      resultReporter.onValidationPassed(pending.pair());
      return Optional.empty();
    }
    createFuture.get().whenComplete((ignored, ex) -> {
      if (ex == null) {
        resultReporter.onValidationPassed(pending.pair());
      } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
        log.info("Applying switchover metadata creation failed with a retriable error on "
            + "cluster {}; registering for poll-driven retry", info.clusterId,
            SwitchoverUtils.unwrap(ex));
        resultReporter.trackPendingApply(
            info, pending.pair(), SwitchoverResultReporter.PendingOp.CREATE);
      } else {
        resultReporter.onValidationFailed(pending.pair(), SwitchoverUtils.describeError(ex));
      }
    });
    return createFuture;
  }

  private Optional<CompletableFuture<Void>> applyUpdate(BufferedSwitchover pending) {
    SwitchoverPairTranslator.SwitchoverInfo info = pending.info();

    Optional<CompletableFuture<Void>> updateFuture;
    try {
      updateFuture = applier.update(info);
    } catch (RuntimeException e) {
      // A stale generation means this generation was already applied, so it counts as applied, not
      // failed.
      if (SwitchoverUtils.isStaleGenerationUpdate(e)) {
        // This generation was already applied (redelivered watch event); treat as applied.
        log.info("Switchover metadata update for cluster {} at generation {} was already "
            + "applied (redelivered watch event); registering as applied", info.clusterId,
            info.generation, e);
        resultReporter.onMetadataApplied(info, pending.pair());
        return Optional.empty();
      }
      log.error("Failed to apply switchover metadata update on cluster {}", info.clusterId, e);
      resultReporter.reportProcessingFailed(
          pending.pair(), info.switchoverType, SwitchoverUtils.describeError(e));
      return Optional.empty();
    }

    // Unlike create and delete, an empty future here does not mean the update finished
    // synchronously. It means the cluster link could not be resolved, so it is reported as a
    // processing failure.
    if (updateFuture.isEmpty()) {
      // The cluster link could not be resolved; report the update as failed.
      String errorMessage = "Cluster link " + info.clusterLinkName + " could not be resolved "
          + "while applying the update";
      log.error("{} on cluster {}", errorMessage, info.clusterId);
      resultReporter.reportProcessingFailed(pending.pair(), info.switchoverType, errorMessage);
      return Optional.empty();
    }

    updateFuture.get().whenComplete((ignored, ex) -> {
      if (ex == null) {
        // The future returned by whenComplete is not kept, and updateFuture is returned instead.
        // An exception thrown inside this callback would therefore go unseen, so it is caught and
        // reported here.
        try {
          int total = countSwitchoverTopics(info);
          log.info("Applied switchover metadata update on cluster {} for cluster link {} (type {}), "
              + "{} switchover topics", info.clusterId, info.clusterLinkName, info.switchoverType, total);
          resultReporter.onMetadataApplied(info, pending.pair());
        } catch (RuntimeException e) {
          // Report tracking failures instead of letting them escape the callback.
          log.error("Failed to track switchover progress for cluster {}",
              info.clusterId, e);
          resultReporter.reportProcessingFailed(
              pending.pair(), info.switchoverType, SwitchoverUtils.describeError(e));
        }
      } else if (SwitchoverUtils.isApplyRetriable(SwitchoverUtils.unwrap(ex))) {
        log.info("Applying switchover metadata update failed with a retriable error on "
            + "cluster {}; registering for poll-driven retry", info.clusterId,
            SwitchoverUtils.unwrap(ex));
        resultReporter.trackPendingApply(
            info, pending.pair(), SwitchoverResultReporter.PendingOp.UPDATE);
      } else if (SwitchoverUtils.isStaleGenerationUpdate(SwitchoverUtils.unwrap(ex))) {
        // This generation was already applied (redelivered watch event); treat as applied.
        log.info("Switchover metadata update for cluster {} at generation {} was already "
            + "applied (redelivered watch event); registering as applied", info.clusterId,
            info.generation, SwitchoverUtils.unwrap(ex));
        resultReporter.onMetadataApplied(info, pending.pair());
      } else if (SwitchoverUtils.isTransitionNotAllowed(SwitchoverUtils.unwrap(ex))
          && SwitchoverMetadataApplier.isFailoverToActive(info)) {
        // The controller rejected the failover's transition to PENDING_ACTIVE; retry by
        // polling against freshly read state.
        log.info("Controller rejected the failover's transition to PENDING_ACTIVE for cluster {}; "
            + "registering for poll-driven retry against freshly read state",
            info.clusterId, SwitchoverUtils.unwrap(ex));
        resultReporter.trackPendingApply(
            info, pending.pair(), SwitchoverResultReporter.PendingOp.UPDATE);
      } else {
        log.error("Failed to apply switchover metadata update on cluster {}",
            info.clusterId, ex);
        resultReporter.reportProcessingFailed(
            pending.pair(), info.switchoverType, SwitchoverUtils.describeError(ex));
      }
    });
    return updateFuture;
  }

  private int countSwitchoverTopics(SwitchoverPairTranslator.SwitchoverInfo info) {
    return SwitchoverPairTranslator.switchoverTopicNames(metadataManager, info.clusterId).size();
  }

  private Optional<String> validateForCreation(SwitchoverPairTranslator.SwitchoverInfo info) {
    String localClusterId = info.clusterId;
    String tenantPrefix = SwitchoverPairTranslator.tenantPrefixFor(localClusterId);
    KRaftImageMetadataCache cache =
        (KRaftImageMetadataCache) metadataManager.metadataCache();
    MetadataImage metadataImage = cache.currentImage();

    Optional<String> err = validateClusterLink(localClusterId, tenantPrefix,
        info.clusterLinkName, metadataImage);
    if (err.isPresent()) return err;
    err = validateMetadataVersion(cache);
    if (err.isPresent()) return err;
    err = validateTopics(localClusterId, tenantPrefix, info.clusterLinkName,
        info.isActive, metadataImage);
    if (err.isPresent()) return err;
    // This check runs after the image-based checks, so an empty pair id is reported only when the
    // link, version and topics all pass.
    if (info.switchoverPairId == null || info.switchoverPairId.isEmpty()) {
      return Optional.of("SwitchoverPairId must be non-empty when creating switchover metadata.");
    }
    return Optional.empty();
  }

  private Optional<String> validateClusterLink(
      String localClusterId, String tenantPrefix, String linkName, MetadataImage metadataImage) {
    ClusterLinksImage image = metadataImage.clusterLinks();
    Optional<ClusterLink> linkOptional = image.clusterLink(linkName);
    if (linkOptional.isEmpty()) {
      return Optional.of("Failed to get cluster link metadata for link " + linkName);
    }
    ClusterLink link = linkOptional.get();

    // A link without a tenant prefix falls through to the missing-tenant-prefix error at the end.
    if (link.tenantPrefix().isPresent()) {
      if (!link.tenantPrefix().get().equals(tenantPrefix)) {
        return Optional.of("Cluster link " + linkName
            + " has tenant prefix " + link.tenantPrefix().get()
            + " which does not match local cluster ID " + localClusterId);
      }

      // We currently expect to find exactly one cluster link on the tenant.
      List<String> tenantLinks = image
          .linksById()
          .values()
          .stream()
          .filter(l -> l.tenantPrefix().isPresent()
              && l.tenantPrefix().get().equals(tenantPrefix))
          .map(ClusterLink::linkName)
          .toList();

      // The count includes this link. For example, links ["a", "b"] on the same tenant prefix give
      // a size of 2 and fail.
      if (tenantLinks.size() > 1) {
        return Optional.of("Multiple cluster links exist on tenant " + localClusterId + ": "
            + tenantLinks
            + ". Switchover pairing requires exactly one link.");
      }

      if (link.linkMode() != ClusterLinkConfig.LinkMode.BIDIRECTIONAL) {
        return Optional.of("Switchover is only supported on bidirectional links,"
            + " the link mode on " + linkName + " is " + link.linkMode());
      }

      Properties configProps =
          metadataManager.getClusterLinkConfigProps(link.linkId());
      String prefix = configProps.getProperty(
          kafka.server.link.ClusterLinkConfig.ClusterLinkPrefixProp(), "");
      // An unset prefix defaults to "" and is accepted.
      if (!prefix.isEmpty()) {
        return Optional.of("Cluster link " + linkName
            + " has topic prefixing enabled, which is not supported for switchover");
      }
      String autoMirrorEnable = configProps.getProperty(
          "auto.create.mirror.topics.enable", "false");
      // The value defaults to false, so a link without this config fails validation.
      if (!Boolean.parseBoolean(autoMirrorEnable)) {
        return Optional.of("Cluster link " + linkName
            + " must have auto-mirroring enabled (auto.create.mirror.topics.enable = true)"
            + " for switchover");
      }
      // With all-topics verification enabled, the auto-mirror topic filter must be a wildcard.
      String enableAllTopicsVerification = configProps.getProperty(
          "switchover.enable.all.topics.verification", "true");
      if (Boolean.parseBoolean(enableAllTopicsVerification)) {
        String topicFilters = configProps.getProperty(
            "auto.create.mirror.topics.filters", "");
        if (!ClusterLinkControlManager.isWildcardTopicFilter(topicFilters)) {
          return Optional.of("Cluster link " + linkName
              + " must have auto-mirror topic filter set to include all topics ('*')"
              + " for switchover");
        }
      }
      String consumerOffsetSyncEnable = configProps.getProperty(
          "consumer.offset.sync.enable", "false");
      // Group filters are validated only when offset sync is enabled.
      if (Boolean.parseBoolean(consumerOffsetSyncEnable)) {
        String consumerOffsetGroupFilters = configProps.getProperty(
            "consumer.offset.group.filters", "");
        try {
          ClusterLinkFilterJson.validateLocalMirrorOnlyTopicTypes(consumerOffsetGroupFilters);
        } catch (IllegalArgumentException e) {
          return Optional.of("Cluster link " + linkName
              + " has an invalid consumer.offset.group.filters"
              + " configuration for switchover: " + e.getMessage());
        }
      }

      // Availability is checked last, only after every config check has passed.
      return validateLinkAvailability(linkName);
    }
    return Optional.of("Cluster link " + linkName
        + " is missing tenant prefix for local cluster " + localClusterId);
  }

  /**
   * Checks that the cluster link is usable based on the observed link state and
   * the remote link state.
   */
  private Optional<String> validateLinkAvailability(String linkName) {
    ClusterLinkAvailability availability = linkAvailability.apply(linkName);
    if (!availability.linkState().available()) {
      return Optional.of("Cluster link " + linkName
          + " is not available for switchover, link state is "
          + availability.linkState());
    }
    ClusterLinkDescription.LinkState remoteLinkState = availability.remoteLinkState();
    // A remote state that has not been observed does not block creation; only an observed
    // unavailable state does.
    if (remoteLinkState == ClusterLinkDescription.LinkState.UNKNOWN) {
      // The remote link state has not been observed yet; proceed.
      log.info("Remote link state for cluster link {} has not been observed yet, "
          + "proceeding with switchover pair creation", linkName);
      return Optional.empty();
    }
    if (!remoteLinkState.available()) {
      // A null remote error message leaves the detail empty.
      String detail = availability.remoteLinkErrorMessage() == null
          ? "" : ": " + availability.remoteLinkErrorMessage();
      return Optional.of("Cluster link " + linkName
          + " is not available on the remote cluster, remote link state is "
          + remoteLinkState + detail);
    }
    return Optional.empty();
  }

  private Optional<String> validateMetadataVersion(KRaftImageMetadataCache cache) {
    MetadataVersion version = cache.currentImage().features().metadataVersionOrThrow();
    if (!version.isSwitchoverMetadataSupported()) {
      return Optional.of(
          "Switchover metadata is not supported at the current metadata version: " + version);
    }
    return Optional.empty();
  }

  private Optional<String> validateTopics(
      String localClusterId, String tenantPrefix, String linkName,
      boolean isActive, MetadataImage metadataImage) {
    TopicsImage topicsImage = metadataImage.topics();
    Set<String> tenantTopics = topicsImage.topicsByTenant(tenantPrefix);
    int prefixLength = tenantPrefix.length();

    // This get() cannot be empty at this point. validateClusterLink runs first and returns an
    // error when the link is missing.
    ClusterLink link = metadataImage.clusterLinks().clusterLink(linkName).get();
    Properties configProps = metadataManager.getClusterLinkConfigProps(link.linkId());
    String topicFilters = configProps.getProperty(
        "auto.create.mirror.topics.filters", "");

    Set<String> filteredTopics = ClusterLinkUtils.doFilterTopics(tenantTopics, topicFilters, tenantPrefix);
    List<String> errors = new ArrayList<>();
    for (String topic : filteredTopics) {
      log.debug("Validating topic {} for switchover on cluster {} (isActive={})",
          topic, localClusterId, isActive);

      TopicImage topicImage = topicsImage.getTopic(topic);
      if (topicImage == null) {
        errors.add("Topic " + topic + " not found in metadata for cluster " + localClusterId);
        continue;
      }

      // Internal topics are skipped only after the existence check, so a missing internal topic is
      // still reported.
      if (ClusterLinkUtils.isConfluentInternalTopic(topic, prefixLength, true)
          || ClusterLinkUtils.isKsqlOrKstreamsInternalTopic(topic.substring(prefixLength))) {
        continue;
      }
      validateTopic(topicImage, isActive).ifPresent(errors::add);
    }
    if (errors.isEmpty()) {
      return Optional.empty();
    }
    // All topic errors are collected rather than stopping at the first. For example, two failures
    // give "2 topic validation error(s): a; b".
    return Optional.of(errors.size() + " topic validation error(s): "
        + String.join("; ", errors));
  }

  private Optional<String> validateTopic(
      TopicImage topicImage, boolean isActive) {
    Optional<MirrorTopic> mirrorTopic = topicImage.mirrorTopic();
    // An active topic passes when it has no mirror data or is STOPPED. A passive topic must be a
    // mirror in state MIRROR.
    if (isActive) {
      if (mirrorTopic.isPresent() && mirrorTopic.get().mirrorState() != MirrorTopic.State.STOPPED) {
        return Optional.of("Topic " + topicImage.name() + " on active cluster is not writeable: " +
            "mirror state is " + mirrorTopic.get().mirrorState() + " (expected no mirror data or STOPPED)");
      }
    } else {
      if (mirrorTopic.isEmpty()) {
        return Optional.of("Topic " + topicImage.name() + " on passive cluster is not a mirror topic");
      } else if (mirrorTopic.get().mirrorState() != MirrorTopic.State.MIRROR) {
        return Optional.of("Topic " + topicImage.name() + " on passive cluster has mirror state " +
            mirrorTopic.get().mirrorState() + " (expected MIRROR)");
      }
    }
    return Optional.empty();
  }

  /**
   * Drops every buffered intent. A snapshot in progress is marked aborted so its orphan
   * reconcile is skipped.
   */
  void clearPending() {
    pendingCreate.clear();
    pendingUpdate.clear();
    pendingDelete.clear();
    pendingEndpointAliases.clear();
    // The snapshot being collected is now incomplete; leave snapshotInProgress as is and
    // only mark it aborted.
    snapshotStartTimeMs = -1L;
    if (snapshotInProgress) {
      snapshotReconcileAborted = true;
    }
  }

  /**
   * Clears buffered intents, the last-sent DR endpoints and the snapshot state.
   */
  void reset() {
    // clearPending may set the aborted flag, and endSnapshot then clears it. After reset, no
    // aborted state carries over.
    clearPending();
    lastSentDrEndpoints.clear();
    endSnapshot();
  }

  long lastSnapshotDurationMs() {
    return lastSnapshotDurationMs;
  }
}
