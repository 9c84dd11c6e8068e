/*
 * Turns each authenticated request frame on a broker connection into a RequestChannel.Request and
 * passes it to the request channel, building on the authentication handling of its base class.
 * When the base class reports an authenticated tenant connection, the connection is first counted
 * against the tenant connection quota, but only when that quota's default maximum is positive. The
 * produce quota is then prechecked, and a throttle exception is thrown to stop the connection when
 * either quota is exceeded. For each parsed request it registers the client id, builds a
 * RequestContext through the interceptor, wraps the retained buffer in a request and notifies the
 * request callback. It reports client software information to the interceptor, records the receive
 * and then sends the request on. It also exposes the bounded request size settings, the receive
 * limit before and after authentication, and a disconnection hook for the interceptor.
 */
package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.opentelemetry.context.Context;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import kafka.network.ConnectionQuotas;
import kafka.network.RequestChannel;
import kafka.server.QuotaFactory;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.ConfluentMetricsContextProvider;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.BrokerFqdnBuilder;
import org.apache.kafka.common.network.BrokerFqdnBuilderHelper;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.ProduceConsumeAuditLogTracker;
import org.apache.kafka.common.network.ProduceQuotaConnectionThrottledException;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.netty.AbstractNettyAuthenticatorHandler;
import org.apache.kafka.common.network.netty.NettyChannelMetrics;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestLogFilter;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.security.authenticator.SaslServerAuthenticator;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.network.ConnectionThrottledException;
import org.apache.kafka.network.Session;
import org.apache.kafka.server.ApiVersionManager;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.interceptor.BrokerInterceptor;

import scala.Option;
import scala.reflect.ClassTag;

/**
 * Kafka request handler for Broker.
 */
public class BrokerKafkaRequestHandler extends AbstractNettyAuthenticatorHandler {

    /**
     * Called once per request in newRequestContext to supply the request id placed in the context
     * options.
     */
    private final Supplier<Long> requestIdGenerator;
    private final ApiVersionManager apiVersionManager;
    private final ProduceConsumeAuditLogTracker produceConsumeAuditLogTracker;
    private final MemoryPool memoryPool;
    private final RequestChannel requestChannel;
    private final RequestCallback requestCallback;
    private final RequestLogFilter requestLogFilter;
    /**
     * Passed unchanged into every RequestChannel.Request created by createRequest.
     */
    private final RequestChannel.ProxyChannel proxyChannel;
    private final ConnectionQuotas connectionQuotas;
    private final QuotaFactory.QuotaManagers quotaManagers;
    private final NettyKafkaListenerMetrics listenerMetrics;
    private final ConfluentMetricsContextProvider confluentMetricsContextProvider;
    /**
     * Built only when the base class holds a proxy TLV provider, otherwise null; the value is
     * passed into every request context either way.
     */
    private final BrokerFqdnBuilder.FQDNPropertiesFromPPV2 fqdnPropertiesFromPpv2;
    /**
     * Volatile so values written by setBoundedRequestSizeLimit from another thread are seen by
     * readers; the empty set and -1 stay in place until that setter is called.
     */
    private volatile Set<Short> boundedRequestApiKeys = Set.of();
    private volatile int boundedRequestMaxBytes = -1;
    /**
     * Set only after the tenant connection quota check succeeds; it stays null when that quota is
     * disabled or the check throws.
     */
    private String authenticatedTenantId;

    public BrokerKafkaRequestHandler(
            int nodeId,
            NettyStream stream,
            Time time,
            int maxReceiveSize,
            Supplier<Long> requestIdGenerator,
            BrokerInterceptor interceptor,
            Metrics metrics,
            Selector.SelectorMetrics sensors,
            NettyKafkaListenerMetrics listenerMetrics,
            InetAddressToTenantContext inetAddressToTenantContext,
            PathAwareSniHostName pathAwareSniHostName,
            boolean shouldParseSNIHostName,
            boolean shouldParseLkcId,
            ApiVersionManager apiVersionManager,
            ProduceConsumeAuditLogTracker produceConsumeAuditLogTracker,
            MemoryPool memoryPool,
            RequestChannel requestChannel,
            RequestCallback requestCallback,
            AuditLogProvider auditLogProvider,
            RequestLogFilter requestLogFilter,
            Supplier<Authenticator> authenticatorCreator,
            SaslNettyTransport saslNettyTransport,
            ChannelMetadataRegistry metadataRegistry,
            RequestChannel.ProxyChannel proxyChannel,
            ConnectionQuotas connectionQuotas,
            QuotaFactory.QuotaManagers quotaManagers,
            ProxyTlvProvider proxyTlvProvider,
            ConfluentMetricsContextProvider confluentMetricsContextProvider,
            LogContext logContext,
            Optional<LongConsumer> connectionTimeListener) {
        // The audit log provider is wrapped with Optional.ofNullable, so a null provider becomes
        // empty here and is turned back into null by createRequest; each handler gets its own
        // NettyChannelMetrics.
        super(logContext, time, stream, saslNettyTransport, authenticatorCreator, maxReceiveSize, interceptor,
                Optional.ofNullable(auditLogProvider), metadataRegistry, inetAddressToTenantContext, pathAwareSniHostName,
                shouldParseSNIHostName, shouldParseLkcId, proxyTlvProvider, metrics, sensors,
                new NettyChannelMetrics(), connectionTimeListener);

        this.listenerMetrics = listenerMetrics;
        this.requestIdGenerator = requestIdGenerator;
        this.apiVersionManager = apiVersionManager;
        this.produceConsumeAuditLogTracker = produceConsumeAuditLogTracker;
        this.memoryPool = memoryPool;
        this.requestChannel = requestChannel;
        this.requestCallback = requestCallback;
        this.requestLogFilter = requestLogFilter;
        this.proxyChannel = proxyChannel;
        this.connectionQuotas = connectionQuotas;
        this.quotaManagers = quotaManagers;
        this.confluentMetricsContextProvider = confluentMetricsContextProvider;
        // Reads proxyTlvProvider and log from the base class, which is why this runs after super
        // has set them.
        this.fqdnPropertiesFromPpv2 = this.proxyTlvProvider != null ?
                BrokerFqdnBuilderHelper.createFQDNPropertiesFromPPV2(this.proxyTlvProvider, log) : null;

        // register metrics
        this.sensors.maybeRegisterConnectionMetrics(stream.streamId());
    }

    @Override
    protected void onAuthenticatedTenantConnection(String tenantId, String streamId) {
        // With a default max of zero or below, the connection is not counted,
        // authenticatedTenantId stays null, and only the produce precheck runs.
        if (connectionQuotas.tenantConnectionQuota().defaultMaxConnections() <= 0) {
            // Skip connection quota enforcement - only precheck produce quota
            enforceProduceQuotaPrecheck(tenantId, streamId);
            return;
        }

        // Check quota before allowing connection to proceed
        try {
            // Counts this authenticated connection for the tenant or throws
            // ConnectionThrottledException when the tenant is over quota; the tenant id is
            // recorded only after this returns normally.
            connectionQuotas.incAuthenticatedConnectionCountMaybeThrottle(
                tenantId,
                connectionQuotas.tenantConnectionQuota()
            );
            authenticatedTenantId = tenantId;
            log.debug("Tenant connection quota check passed for tenantId={}, connectionId={}", tenantId, streamId);
        } catch (ConnectionThrottledException e) {
            // Tenant exceeded connection quota in that case disconnect the client
            // and avoid authenticating and handling any further requests
            log.debug("Tenant connection quota exceeded for tenantId={}, connectionId={}, " +
                    "throttling connection for {} ms: {}",
                    tenantId, streamId, e.throttleTimeMs, e.getMessage());

            // Rethrows as the common network exception type, carrying over the throttled entity,
            // the throttle start time and the throttle duration unchanged.
            throw new CommonConnectionThrottledException(
                    e.entity,
                    e.startThrottleTimeMs,
                    e.throttleTimeMs);
        } catch (Exception e) {
            // Log unexpected errors and close the connection
            log.debug("Unexpected error during tenant connection quota check for " +
                    "tenantId={}, connectionId={}, closing connection: {}",
                    tenantId, streamId, e.getMessage());
            // Any other failure is rethrown unchanged after logging, so the produce precheck below
            // is not reached.
            throw e;
        }
        // Reached only when the connection was counted against the tenant quota.
        enforceProduceQuotaPrecheck(tenantId, streamId);
    }

    /**
     * Check produce quota preemptively and throttle if the quota has been already exceeded.
     * The quota precheck should be done after tenant connection quota and authentication passes.
     */
    private void enforceProduceQuotaPrecheck(String tenantId, String streamId) {
        // Without quota managers the precheck is skipped entirely and the connection is allowed.
        if (quotaManagers == null) {
            return;
        }

        // Stays 0 if anything in the try block throws, so a failure while looking up the quota
        // lets the connection through rather than closing it.
        long throttleTimeMs = 0;
        Session session = null;
        String clientId = null;
        try {
            session = new Session(authenticator.principal(),
                    authenticator.authenticationContext().clientAddress());
            // An absent client id is replaced by an empty string, so the quota lookup always
            // receives a non-null id.
            clientId = Optional.ofNullable(metadataRegistry.clientId())
                    .orElse("");
            throttleTimeMs = quotaManagers.produce().getThrottleTimeMs(
                    session,
                    clientId,
                    time.milliseconds()
            );
        } catch (IllegalArgumentException e) {
            // If there is any error with metrics it shouldn't terminate the connection
            log.warn("Quota check failed due to metric system error for " +
                    "tenantId={}, connectionId={}, allowing connection",
                    tenantId, streamId, e);
        } catch (Exception e) {
            // Log unexpected errors but don't fail authentication
            log.warn("Unexpected error during quota check for " +
                    "tenantId={}, connectionId={}, allowing connection",
                    tenantId, streamId, e);
        }

        // A positive value means the produce quota is already exceeded; for example, a returned
        // 250 records 250 on the throttle-time sensor and throws with a 250 ms throttle starting
        // now.
        if (throttleTimeMs > 0) {
            try {
                // session and clientId are non-null here, because throttleTimeMs can only become
                // positive after both were assigned; a failure while recording is logged and the
                // throw below still happens.
                quotaManagers.produce().getOrCreateQuotaSensors(session, clientId)
                        .throttleTimeSensor()
                        .record(throttleTimeMs);
            } catch (Exception e) {
                // If there is any error with metrics it shouldn't terminate the connection
                log.warn("Throttle time metric recording failed for " +
                        "tenantId={}, connectionId={}, continuing to throttle",
                        tenantId, streamId, e);
            }
            log.debug("Produce quota precheck failed for tenantId={}, connectionId={}, " +
                    "throttling connection for {} ms", tenantId, streamId, throttleTimeMs);
            // The clock is read again, so the throttle start is the time of the throw rather than
            // the time of the quota lookup.
            throw new ProduceQuotaConnectionThrottledException(
                    tenantId,
                    time.milliseconds(),
                    throttleTimeMs
            );
        }
        log.debug("Produce quota precheck passed for tenantId={}, connectionId={}",
                tenantId, streamId);
    }

    /**
     * Enabled only if the api version manager accepts both the api key and the version from the
     * header.
     */
    public boolean isApiEnabled(RequestHeader header) {
        return apiVersionManager.isApiEnabled(header.apiKey(), header.apiVersion());
    }


    @Override
    protected void handleRequest(ReadableBuf requestBuffer,
                                 RequestHeader header,
                                 String connectionId,
                                 long streamId,
                                 boolean isClientProxyProtocolEnabled,
                                 long requestReadCompleteTime) {
        // A null header means the header could not be parsed; every remaining byte of the frame is
        // copied into the exception message.
        if (header == null) {
            byte[] byteArray = new byte[requestBuffer.remaining()];
            requestBuffer.nioBuffer().get(byteArray);
            throw new InvalidRequestException("Invalid request, unable to parse request header. Bytes: " + Arrays.toString(byteArray));
        }
        // Register client id received in the request
        metadataRegistry.registerClientId(header.clientId());
        // Compares the registry's client id after registration with the id in this header; a
        // mismatch is only logged and the request is still processed.
        if (!Objects.equals(metadataRegistry.clientId(), header.clientId())) {
            log.debug("Detected multiple client ids sent in the connection: " +
                    "stream id - {} registered client id - {} received client id - {}",
                connectionId, metadataRegistry.clientId(), header.clientId());
        }
        // Built from the authenticator's current principal, principal serde and authentication
        // context together with the client information held in the registry.
        RequestContext context = newRequestContext(
                header,
                connectionId,
                isClientProxyProtocolEnabled,
                authenticator.principalSerde(),
                authenticator.principal(),
                authenticator.authenticationContext(),
                metadataRegistry.clientInformation()
        );

        // create request
        RequestChannel.Request request = createRequest(requestBuffer, streamId, context);

        // interceptor onRequest
        try {
            // Any exception from here on falls into the catch below, which releases the request
            // buffer before rethrowing.
            requestCallback.onRequest(context.principal(),
                    request.body(ClassTag.apply(AbstractRequest.class)),
                    Optional.ofNullable(header.data().clientId()),
                    Optional.of(context.listenerName()));

            // Only ApiVersions requests carry the client software name and version used below.
            if (header.apiKey() == ApiKeys.API_VERSIONS) {
                // An invalid ApiVersions request skips both the registration and the interceptor
                // notification, but is still sent to the request channel.
                ApiVersionsRequest apiVersionsRequest = request.body(ClassTag.apply(ApiVersionsRequest.class));
                // Fetching version info only makes sense for ApiVersionsRequest
                if (apiVersionsRequest.isValid())  {
                    ClientInformation clientInformation = new ClientInformation(
                            apiVersionsRequest.data().clientSoftwareName(),
                            apiVersionsRequest.data().clientSoftwareVersion());
                    // register the software name and version in the channel
                    metadataRegistry.registerClientInformation(clientInformation);
                    // The interceptor is told directly using the freshly registered client
                    // information.
                    interceptor.onApiVersionsRequest(
                            clientInformation, header.clientId(), context.principal(), metrics);
                }
            } else {
                // For other requests, report the client information if it is not already reported
                // and it is the first request after authentication is complete
                if (streamId == firstRequestIdAfterAuthentication()) {
                    // Runs only when this stream id equals firstRequestIdAfterAuthentication(),
                    // and it uses whatever client id and information the registry holds at that
                    // point.
                    maybeReportClientInformation(metrics);
                }
            }

            log.debug("Sending request {} on stream {}", request.description(), connectionId);
            // The receive is recorded with the read-complete time before the request is handed
            // off.
            sensors.recordCompletedReceive(connectionId, request.sizeInBytes(), requestReadCompleteTime);
            // After this call the request belongs to the request channel; the catch only handles
            // failures that happen up to and during this call.
            requestChannel.sendRequest(request);
        } catch (Throwable t) {
            // The error is logged with the request description before cleanup.
            log.error("Error while handling request {} on stream {}", request.description(), connectionId, t);
            // Releases the buffer retained in createRequest so that a failed request does not keep
            // holding it.
            request.releaseBuffer();
            // Rethrown so the caller still sees the failure.
            throw t;
        }
    }

    /**
     * Retains the buffer for the new request; if construction throws, the buffer is closed before
     * the exception is rethrown, so it is not left held.
     */
    private RequestChannel.Request createRequest(ReadableBuf requestBuffer,
                                                 long streamId,
                                                 RequestContext context) {
        try {
            // Each request carries the root OpenTelemetry context, the stream id, the proxy
            // channel, and a null audit log provider when none was configured.
            return new RequestChannel.Request(
                -1,
                context,
                time.nanoseconds(),
                memoryPool,
                    requestBuffer.retain(),
                    requestChannel.metrics(),
                    Option.empty(),
                    Context.root(),
                    metrics.eventEmitter(),
                    auditLogProvider.orElse(null),
                    requestLogFilter,
                    streamId,
                    proxyChannel);
        } catch (Throwable e) {
            requestBuffer.close();
            throw e;
        }
    }

    /**
     * Assembles all connection and authentication details into the interceptor's options and lets
     * the interceptor create the context.
     */
    private RequestContext newRequestContext(RequestHeader header,
                                             String connectionId,
                                             boolean isClientProxyProtocolEnabled,
                                             Optional<KafkaPrincipalSerde> kafkaPrincipalSerde,
                                             KafkaPrincipal principal,
                                             AuthenticationContext authenticationContext,
                                             ClientInformation clientInformation) {
        // A new request id is drawn for each call, the client port is filled in only when a SASL
        // transport is present, and the listener name is normalised.
        var options = new BrokerInterceptor.RequestContextOptions(
                header,
                connectionId,
                requestIdGenerator.get(),
                authenticationContext.clientAddress(),
                Optional.ofNullable(saslNettyTransport).map(SaslNettyTransport::clientPort),
                principal,
                ListenerName.normalised(authenticationContext.listenerName()),
                authenticationContext.securityProtocol(),
                clientInformation,
                metrics,
                pathAwareSniHostName,
                false,
                kafkaPrincipalSerde,
                authenticationContext,
                produceConsumeAuditLogTracker,
                isClientProxyProtocolEnabled,
                fqdnPropertiesFromPpv2,
                false,
                confluentMetricsContextProvider,
                proxyTlvProvider
        );
        // The returned context comes from the interceptor's newContext, not from this class.
        return interceptor.newContext(options);
    }

    @Override
    public int maxReceiveSize() {
        // After authentication completes the limit is always socketRequestMaxBytes; before that, a
        // SASL server authenticator limits frames to its max net-in buffer size, while any other
        // authenticator still uses socketRequestMaxBytes.
        return authenticator.complete() ?
            socketRequestMaxBytes :
            authenticator instanceof  SaslServerAuthenticator
                    ? ((SaslServerAuthenticator) authenticator).maxNetInBufferSize() : socketRequestMaxBytes;
    }

    /**
     * Sets the api keys and the maximum request size in bytes for bounded requests.
     *
     * @param boundedRequestApiKeys api keys for which the bounded limit applies.
     * @param boundedRequestMaxBytes maximum allowed request size in bytes.
     */
    public void setBoundedRequestSizeLimit(
        Set<Short> boundedRequestApiKeys,
        int boundedRequestMaxBytes
    ) {
        // The keys and the byte limit are written one after the other, each as its own volatile
        // write.
        this.boundedRequestApiKeys = boundedRequestApiKeys;
        this.boundedRequestMaxBytes = boundedRequestMaxBytes;
    }

    public Set<Short> boundedRequestApiKeys() {
        return boundedRequestApiKeys;
    }

    public int boundedRequestMaxBytes() {
        return boundedRequestMaxBytes;
    }

    @Override
    protected void onAuthenticatedSessionExpired(String streamId) {
        // Only logs and counts the expiry; closing the connection is left to other code.
        log.debug("Session expired for connectionId: {}", streamId);
        // Counts one more expired connection on the listener metrics.
        listenerMetrics.recordExpiredConnectionKilled();
    }

    /**
     * Reuses the interceptor's ApiVersions hook to report the registry's client information. For
     * example, null information together with an empty client id reports nothing.
     */
    private void maybeReportClientInformation(Metrics metrics) {
        ClientInformation clientInformation = metadataRegistry.clientInformation();
        String clientId = metadataRegistry.clientId();
        boolean someInformationAvailable =
                !ClientInformation.isNullOrEmpty(clientInformation)
                || clientId != null && !clientId.isEmpty();
        if (someInformationAvailable) {
            interceptor.onApiVersionsRequest(
                    clientInformation, clientId, principal(), metrics);
        }
    }

    /**
     * Same condition as the one maybeReportClientInformation checks inline, exposed as a static
     * helper: true when the client information is non-empty or the client id is non-null and
     * non-empty.
     */
    public static boolean isSomeClientInformationAvailable(ClientInformation clientInformation, String clientId) {
        return !ClientInformation.isNullOrEmpty(clientInformation)
                || clientId != null && !clientId.isEmpty();
    }

    /**
     * Null unless the tenant connection quota check passed for this connection.
     */
    public String getAuthenticatedTenantId() {
        return authenticatedTenantId;
    }

    /**
     * Notify the interceptor about disconnection of an authenticated connection.
     * This should be called when a connection with authenticated principal is being terminated.
     *
     * @param connectionId the unique identifier of the disconnecting connection
     */
    public void notifyAuthenticatedDisconnection(String connectionId) {
        // Notifies only when an interceptor exists and authentication completed; exceptions from
        // the interceptor are logged and not propagated.
        if (interceptor != null && isAuthenticationComplete()) {
            try {
                interceptor.onAuthenticatedDisconnection(
                    connectionId,
                    authenticator.authenticationContext().clientAddress(),
                    authenticator.principal(),
                    metrics
                );
            } catch (Exception e) {
                log.warn("Error notifying interceptor about authenticated disconnection for connection {}",
                    connectionId, e);
            }
        }
    }

    /**
     * Returns the principal serde only when it is also a KafkaPrincipalBuilder, and empty
     * otherwise.
     */
    public Optional<KafkaPrincipalBuilder> principalBuilder() {
        return authenticator.principalSerde()
                .filter(KafkaPrincipalBuilder.class::isInstance)
                .map(KafkaPrincipalBuilder.class::cast);
    }
}
