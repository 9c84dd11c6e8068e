package kafka.rm;

import io.confluent.kafka.multitenant.MultiTenantConfigDynamicState;
import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;
import io.confluent.kafka.multitenant.TenantUtils;
import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.resourcemanager.api.model.location.Location;
import io.confluent.resourcemanager.api.model.scope.ScopingAttribute;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.api.RmClientFactory;
import io.confluent.rm.api.RmClientFactoryProvider;
import io.confluent.rm.api.RmConfig;
import io.confluent.rm.sql.v1.RmMaterializedTableClient;
import io.confluent.rm.sql.v1.RmMaterializedTableClientImpl;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsResponseData;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.ssl.SslFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sql.v1.MaterializedTable;
import sql.v1.MaterializedTableSpec;

/**
 * Blocks DeleteTopics for topics that have an associated MaterializedTable in the Resource
 * Manager. Topics are checked only when their {@code confluent.view.sql} config is set.
 *
 * <p>The guard is only applied for multi-tenant principals, where the org/env/lkc triple
 * needed to identify the materialized table is available on the principal.
 * Gated behind {@link MultiTenantConfigDynamicState#isTopicViewsDeletionGuardEnabled}
 * to enable runtime control of the guard.
 */
public final class TopicViewDeletionGuard implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(TopicViewDeletionGuard.class);

  // Timeout bound on each MaterializedTable lookup. On timeout the lookup fails and is
  // handled in exceptionally(), which treats the topic as blocked.
  private static final long MATERIALIZED_TABLE_REQUEST_TIMEOUT_SECONDS = 30L;

  private final RmMaterializedTableClient client;
  private final RmClientFactory factory;
  private final BooleanSupplier deletionGuardEnabledSupplier;

  public TopicViewDeletionGuard(final RmMaterializedTableClient client) {
    // With no factory, close() does nothing, and the client's lifecycle stays with the caller.
    this(client, null);
  }

  TopicViewDeletionGuard(final RmMaterializedTableClient client, final RmClientFactory factory) {
    this(client, factory, MultiTenantConfigDynamicState::isTopicViewsDeletionGuardEnabled);
  }

  TopicViewDeletionGuard(
      final RmMaterializedTableClient client,
      final RmClientFactory factory,
      final BooleanSupplier deletionGuardEnabledSupplier
  ) {
    this.client = client;
    this.factory = factory;
    this.deletionGuardEnabledSupplier = deletionGuardEnabledSupplier;
  }

  @Override
  public void close() {
    // The factory is closed only when this guard owns it, which is the case for instances made by
    // buildIfConfigured.
    if (factory != null) {
      factory.close();
    }
  }

  /**
   * Resolves the tenant from the principal, consults the guard enable flag, and partitions
   * the requested topics into allowed (pass-through to the downstream checks) and blocked
   * (error responses returned to the caller). When the guard is disabled, the principal is
   * not multi-tenant, or the tenant's org/env/cluster id is missing, all topics are allowed.
   */
  public CompletableFuture<Result> filterBlockedTopics(
      final KafkaPrincipal principal,
      final Map<Uuid, String> idToName,
      final Function<String, String> topicConfigLookup) {
    // The flag is read on every call, so a runtime flip applies to the next delete request.
    final boolean deletionGuardEnabled = deletionGuardEnabledSupplier.getAsBoolean();
    if (!deletionGuardEnabled || !(principal instanceof MultiTenantPrincipal)) {
      LOG.debug("Topic View deletion guard: skipping {} topic(s) (deletionGuardEnabled={}, principal={})",
          idToName.size(), deletionGuardEnabled, principal);
      // Allowed here is the caller's own idToName map, not a copy, and blocked is empty.
      return CompletableFuture.completedFuture(new Result(idToName, new LinkedHashMap<>()));
    }

    final TenantMetadata metadata = ((MultiTenantPrincipal) principal).tenantMetadata();
    // Missing tenant ids fail open and allow every topic, unlike lookup failures, which fail
    // closed.
    if (metadata.organizationId == null
        || metadata.environmentId == null
        || metadata.clusterId == null) {
      LOG.info("Topic View deletion guard: skipping {} topic(s) "
              + "(org or env or clusterId is null for principalClass={})",
          idToName.size(), principal.getClass().getSimpleName());
      return CompletableFuture.completedFuture(new Result(idToName, new LinkedHashMap<>()));
    }

    LOG.debug("Topic View deletion guard: checking topics {} for org={}, env={}, lkcId={}",
        idToName.values(), metadata.organizationId, metadata.environmentId, metadata.clusterId);

    return filterBlockedTopics(
        metadata.organizationId,
        metadata.environmentId,
        metadata.clusterId,
        idToName,
        topicConfigLookup);
  }

  public CompletableFuture<Result> filterBlockedTopics(
      final String org,
      final String env,
      final String lkcId,
      final Map<Uuid, String> idToName,
      final Function<String, String> topicConfigLookup) {

    // Insertion order is kept, but topics without the view config come first. Candidates found
    // unblocked are appended later, so allowed order can differ from the request order.
    final Map<Uuid, String> allowed = new LinkedHashMap<>();
    final List<Map.Entry<Uuid, String>> candidates = new ArrayList<>();
    for (final Map.Entry<Uuid, String> entry : idToName.entrySet()) {
      final String viewSql = topicConfigLookup.apply(entry.getValue());
      // A null or empty value means no RM lookup for that topic.
      if (viewSql == null || viewSql.isEmpty()) {
        LOG.debug("Topic View deletion guard: skipping RM check for topic={} ({} not set)",
            entry.getValue(), "confluent.view.sql");
        allowed.put(entry.getKey(), entry.getValue());
      } else {
        candidates.add(entry);
      }
    }

    // No candidates means no RM traffic, and the future is already complete.
    if (candidates.isEmpty()) {
      return CompletableFuture.completedFuture(new Result(allowed, new LinkedHashMap<>()));
    }

    // Fire all RM lookups concurrently, then join once so the whole delete request pays
    // max(individual-lookup-latency) instead of sum-of-latencies. Individual lookups never
    // fail exceptionally because each lookup's exceptionally() already converted failures to true,
    // so the .join() loop is safe.
    final List<CompletableFuture<Boolean>> checks = new ArrayList<>(candidates.size());
    for (final Map.Entry<Uuid, String> entry : candidates) {
      checks.add(isBlockedByTopicView(org, env, lkcId, entry.getValue()));
    }
    return CompletableFuture.allOf(checks.toArray(new CompletableFuture[0]))
        .thenApply(ignored -> {
          final Map<Uuid, String> blocked = new LinkedHashMap<>();
          for (int i = 0; i < candidates.size(); i++) {
            final Map.Entry<Uuid, String> candidate = candidates.get(i);
            // Index i lines up because checks was filled in candidates order. join() does not
            // block here, since allOf has already completed.
            if (checks.get(i).join()) {
              blocked.put(candidate.getKey(), candidate.getValue());
            } else {
              // Allowed is mutated on whatever thread finishes the last lookup. It reaches callers
              // only inside the Result built after this loop.
              allowed.put(candidate.getKey(), candidate.getValue());
            }
          }
          return new Result(allowed, blocked);
        });
  }

  private CompletableFuture<Boolean> isBlockedByTopicView(
      final String org,
      final String env,
      final String lkcId,
      final String topicName) {
    // The lookup name is lkcId, '$', and the logical name. Example: lkcId lkc-1 with logical name
    // orders gives lkc-1$orders.
    final String logicalTopicName = TenantUtils.removeTenantPrefix(lkcId + "_", topicName);
    final ObjectIdentifier<MaterializedTable> id = new ObjectIdentifier<>(
        Location.Default(),
        List.of(
            scopeAttribute(ScopingAttribute.ORG, org),
            scopeAttribute(ScopingAttribute.ENVIRONMENT, env)),
        lkcId + "$" + logicalTopicName,
        MaterializedTable.class);
    LOG.debug("Topic View deletion guard: querying MaterializedTable name={} (org={}, env={}, topicName={})",
        id.getName(), org, env, topicName);
    return client.getMaterializedTable(id)
        // Bound the lookup so a stuck RM call cannot hang the request. On timeout the future
        // completes exceptionally and we fall into the .exceptionally() below, which treats
        // the topic as blocked.
        .orTimeout(MATERIALIZED_TABLE_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .thenApply(maybeTable -> {
          // Block only on TopicView-originated tables that are not being deleted.
          final boolean blocked = maybeTable
              .map(table -> {
                // Only tables that originated from TopicView block the delete. An absent table or
                // any other origin allows it.
                final MaterializedTableSpec.MaterializedTableOrigin origin = table.getSpec().getOriginated();
                return origin == MaterializedTableSpec.MaterializedTableOrigin.TopicView
                    && !isBeingDeleted(table);
              })
              .orElse(false);

          LOG.info("Topic View deletion guard: MaterializedTable name={} present={}, beingDeleted={}, blocked={}",
              id.getName(),
              maybeTable.isPresent(),
              maybeTable.map(TopicViewDeletionGuard::isBeingDeleted).orElse(false),
              blocked);
          return blocked;
        })
        .exceptionally(throwable -> {
          // Fail-closed: treat the topic as blocked so a lookup failure or timeout cannot
          // silently allow a delete that should have been guarded.
          LOG.error("Topic View deletion guard: RM lookup failed or timed out for MaterializedTable name={} "
                  + "(org={}, env={}, topicName={}); treating as blocked",
              id.getName(),
              org,
              env,
              topicName,
              throwable);
          return true;
        });
  }

  /**
   * Returns {@code true} if the MaterializedTable has a metadata deletion timestamp set.
   * A table being deleted no longer blocks topic deletion.
   */
  private static boolean isBeingDeleted(final MaterializedTable table) {
    // A table with no metadata counts as not being deleted, so it still blocks.
    return table.hasMetadata() && table.getMetadata().hasDeletionTimestamp();
  }

  private static ScopeAttribute scopeAttribute(final ScopingAttribute attribute, final String value) {
    return ScopeAttribute.newBuilder()
        .setName(attribute.scopeName())
        .setValue(value)
        .build();
  }

  public static Optional<TopicViewDeletionGuard> buildIfConfigured(final KafkaConfig config) {
    // The SPIRE endpoint is used only when SPIRE is enabled and that URL is set. Otherwise the
    // plain regional endpoint is used, even with SPIRE enabled.
    final String endpointUrl = config.rmClientSpireEnable() && config.regionalResourceManagerSpireEndpointUrl() != null
        ? config.regionalResourceManagerSpireEndpointUrl()
        : config.regionalResourceManagerEndpointUrl();

    // No guard when no RM endpoint is configured.
    if (endpointUrl == null || endpointUrl.isEmpty()) {
      // Empty means callers run DeleteTopics with no view check at all.
      LOG.warn("Topic View deletion guard disabled because endpointUrl is: {}", endpointUrl);
      return Optional.empty();
    }

    RmClientFactory factory = null;
    try {
      final RmConfig rmConfig = new RmConfig(
          endpointUrl,
          config.regionalResourceManagerGrpcEndpointUrl(),
          config.regionalResourceManagerClientSchedulerThreads(),
          config.regionalResourceManagerSpiffeIds(),
          config.spireAgentUrl(),
          config.rmClientSpireEnable(),
          config.brokerServiceAccountId(),
          config.brokerNamespace());
      // Any exception during setup disables the guard by returning empty rather than propagating.
      factory = RmClientFactoryProvider.newDefaultRmClientFactory()
          .get(rmConfig, () -> {
            final SslFactory sslFactory = new SslFactory(ConnectionMode.CLIENT);
            sslFactory.configure(RmMTls.getSslClientConfig(config));
            return sslFactory;
          });
      final RmClient rmClient = factory.buildClient();
      return Optional.of(new TopicViewDeletionGuard(new RmMaterializedTableClientImpl(rmClient), factory));
    } catch (Exception e) {
      LOG.warn("Topic View deletion guard disabled due to initialization error", e);
      // The factory is closed on failure so a half-built one is not left open. On success,
      // ownership passes to the guard, which closes it in close().
      if (factory != null) {
        factory.close();
      }
      return Optional.empty();
    }
  }

  public static final class Result {
    private final Map<Uuid, String> allowed;
    private final Map<Uuid, String> blocked;

    /**
     * The maps are stored as given, not copied. Allowed may be the caller's map.
     */
    Result(final Map<Uuid, String> allowed, final Map<Uuid, String> blocked) {
      this.allowed = allowed;
      this.blocked = blocked;
    }

    public Map<Uuid, String> allowed() {
      return allowed;
    }

    public Map<Uuid, String> blocked() {
      return blocked;
    }

    /**
     * Gives one POLICY_VIOLATION result per blocked topic, in blocked-map order. An empty blocked
     * map gives an empty list.
     */
    public List<DeleteTopicsResponseData.DeletableTopicResult> blockedResponses() {
      final List<DeleteTopicsResponseData.DeletableTopicResult> responses = new ArrayList<>(blocked.size());
      blocked.forEach((id, name) -> {
        final ApiError error = blockedError(name);
        responses.add(new DeleteTopicsResponseData.DeletableTopicResult()
            .setName(name)
            .setTopicId(id)
            .setErrorCode(error.error().code())
            .setErrorMessage(error.message()));
      });
      return responses;
    }
  }

  /**
   * The topic name appears exactly as passed, which here is the name taken from the request's
   * idToName map.
   */
  public static ApiError blockedError(final String topicName) {
    return new ApiError(
        Errors.POLICY_VIOLATION,
        "Topic '" + topicName + "' cannot be deleted: it has an associated MaterializedTable. "
            + "Please drop it on Flink with: DROP MATERIALIZED TABLE `"
            + topicName
            + "`");
  }
}
