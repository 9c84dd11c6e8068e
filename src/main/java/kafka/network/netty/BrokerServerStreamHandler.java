/*
 * Connects one Netty HTTP/2 stream to the broker's Kafka request pipeline. Incoming chunks are
 * queued, assembled into whole requests and submitted one at a time, and responses come back
 * through the request channel to be written in request order. Each request gets a sequence id and
 * holds processingRequestId until the broker reports it processed. That id then moves to a FIFO of
 * pipelined requests so the next request can be read, within count limits and, when configured, a
 * produce byte budget. Responses whose id is not at the head of that FIFO wait in a map.
 * Throttling, authentication failure, RST_STREAM draining, graceful close and an idleness timer
 * all end in closeImmediately or doCleanup.
 */
package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2ResetFrame;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import kafka.metrics.BrokerLoad;
import kafka.network.ConcurrentScheduledOperationLimiter;
import kafka.network.RequestChannel;

import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.InvalidReceiveException;
import org.apache.kafka.common.network.ProduceQuotaConnectionThrottledException;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.network.netty.AbstractDirectSendTransport;
import org.apache.kafka.common.network.netty.ByteBufReceive;
import org.apache.kafka.common.network.netty.ControlMessage;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.PendingResponse;
import org.apache.kafka.common.network.netty.State;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.slf4j.Logger;

import scala.jdk.javaapi.OptionConverters;

/**
 * NettyStream calls the StreamHandler methods (handleData, handleReadyForSend, handleClose, user
 * events); the request channel calls receiveResponseFromKafka, which moves response handling onto
 * the stream's event loop.
 */
public class BrokerServerStreamHandler extends AbstractDirectSendTransport
    implements NettyStream.StreamHandler, RequestChannel.ProxyChannel {

    /**
     * Set by init rather than the constructor. init must run before any data is handled, because
     * processReceivedBuffers uses this field without a null check; doCleanup does check for null.
     */
    private BrokerKafkaRequestHandler kafkaRequestHandler;
    private Runnable onCloseCompleteCallback;

    /**
     * When empty, a SendResponseAndReverse closes the stream instead of reversing it.
     */
    private Optional<ReverseNode.ReverseCallback> reverseCallback;

    private final NettyKafkaListenerMetrics listenerMetrics;
    private final NettyServerMetrics nettyServerMetrics;
    private final boolean tenantLatencyMetricEnabled;
    private final Optional<BrokerLoad> brokerLoad;

    /**
     * incrementAndGet makes the first request id 1, which keeps -1 free as the "nothing
     * processing" marker in processingRequestId.
     */
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0);
    /**
     * Each chunk is retained on arrival. It stays at the head until readFrom has consumed all of
     * it, because one chunk may hold the end of one request and the start of the next.
     */
    private final Queue<ByteBuf> receivedBufs = new ArrayDeque<>();
    /**
     * Holds a request whose bytes span several chunks; it is null between requests and is closed
     * on completion or in cleanupPendingRequests.
     */
    private ByteBufReceive pendingRequestBuf = null;

    /**
     * At most one submitted request is unacknowledged at a time. It is cleared by a
     * RequestProcessedNotification, a NoOpResponse, the response being queued as pipelined, or its
     * response completing while the FIFO is empty.
     */
    private long processingRequestId = -1;
    /**
     * While true, processReceivedBuffers reads nothing; requests already submitted keep running.
     */
    private boolean throttled = false;
    /**
     * Once set, the stream belongs to the reverse channel: handleData throws and handleClose no
     * longer releases anything.
     */
    private boolean reversed = false;

    /**
     * Read on every check, so a changed limit applies to the next read. It caps all pipelined ids
     * without a byte budget, and only non-PRODUCE requests with one.
     */
    private final IntSupplier pipeliningMaxInflightSupplier;
    /**
     * Ids the broker has processed, in arrival order. Only the head may have its response sent,
     * which keeps responses in request order.
     */
    private final Queue<Long> pipelinedRequests;
    /**
     * Responses that arrived before their id reached the head of pipelinedRequests;
     * handleCompletedResponse promotes them one by one.
     */
    private final Map<Long, PendingResponse> pipelinedResponses;
    /** Per-connection composite limit; the byte budget applies only when {@code produceMaxBytesPerConnection > 0}. */
    private final Supplier<PipeliningInflightLimits> pipeliningInflightLimitsSupplier;

    /** Sum of wire bytes for PRODUCE requests still in flight (not yet fully released). */
    private long produceInflightBytes = 0L;
    /** Per-request wire size for in-flight PRODUCE requests, used to release. */
    private final Map<Long, Integer> produceInflightBytesBySeq = new HashMap<>();
    /** Sequence ids of pipelined non-PRODUCE requests still in flight. */
    private final Set<Long> nonProduceInflightSeqs = new HashSet<>();

    /**
     * Upper bound on how long closeGracefully waits for in-flight work before it forces the stream
     * closed.
     */
    private final int gracefulCloseTimeoutMs;
    /**
     * Delay before the authentication failure response is sent and the stream closed; it goes
     * through scheduledOperationLimiter.
     */
    private final int failedAuthenticationDelayMs;

    /**
     * May be null, in which case per-address API key tracking on authentication failure is
     * skipped.
     */
    private final InetAddressToTenantContext inetAddressToTenantContext;
    private final InetAddress clientAddress;
    private final ConcurrentScheduledOperationLimiter scheduledOperationLimiter;
    /**
     * Passed with every submitted request and to notifyAuthenticatedDisconnection on cleanup.
     */
    private final String composedConnectionId;

    /**
     * Set by an Http2ResetFrame. After that, responses are discarded instead of sent, completion
     * callbacks are skipped, and the stream closes once the queued chunks are drained.
     */
    private boolean receivedRstStream = false;
    /**
     * Makes doCleanup run once, since handleClose, closeImmediately after a reset, and
     * reverseStream can each reach it.
     */
    private boolean cleanupDone = false;

    /**
     * False until setEdgeSupportsControlMessages(true), so control messages sent before then are
     * dropped.
     */
    private boolean edgeSupportsControlMessages = false;
    // Control messages that arrive while a Kafka response is being sent must not
    // interleave with pendingSendResponse's bytes on the internal stream, so they
    // queue here and drain only once the response is fully flushed.
    private final Queue<ByteBuf> pendingControlMessages = new ArrayDeque<>();

    /**
     * Zero or negative disables both activity tracking and the idle timer. For example, 600000 ms
     * becomes 600,000,000,000 ns; TimeUnit.convert saturates at Long.MAX_VALUE instead of
     * overflowing.
     */
    private final long connectionMaxIdleNanos;
    /**
     * Requests with these API keys do not refresh lastActiveTimeNanos, so they cannot keep an
     * otherwise idle connection open.
     */
    private final Set<ApiKeys> idlenessIgnoredApiKeys;
    /**
     * Time of the last request that counts as activity, written by markRequestActive while a
     * request is submitted.
     */
    private long lastActiveTimeNanos;
    // Updated lazily when request processing resumes after activity,
    // to avoid querying the time on every request.
    private long lastIdleTimeNanos;

    public BrokerServerStreamHandler(NettyStream nettyStream,
                                     InetAddress clientAddress,
                                     IntSupplier pipeliningMaxInflightSupplier,
                                     Supplier<PipeliningInflightLimits> pipeliningInflightLimitsSupplier,
                                     int gracefulCloseTimeoutMs,
                                     NettyKafkaListenerMetrics listenerMetrics,
                                     NettyServerMetrics nettyServerMetrics,
                                     int failedAuthenticationDelayMs,
                                     InetAddressToTenantContext inetAddressToTenantContext,
                                     ConcurrentScheduledOperationLimiter scheduledOperationLimiter,
                                     Time time,
                                     boolean tenantLatencyMetricEnabled,
                                     long connectionMaxIdleMs,
                                     Set<ApiKeys> idlenessIgnoredApiKeys,
                                     Optional<ReverseNode.ReverseCallback> reverseCallback,
                                     String composedConnectionId,
                                     LogContext logContext,
                                     final Optional<BrokerLoad> brokerLoad) {
        super(nettyStream, time, logContext);
        this.gracefulCloseTimeoutMs = gracefulCloseTimeoutMs;
        this.listenerMetrics = listenerMetrics;
        this.nettyServerMetrics = nettyServerMetrics;
        this.tenantLatencyMetricEnabled = tenantLatencyMetricEnabled;
        this.brokerLoad = brokerLoad;

        this.pipeliningMaxInflightSupplier = pipeliningMaxInflightSupplier;
        this.pipeliningInflightLimitsSupplier = pipeliningInflightLimitsSupplier;
        // Initial capacity comes from the limit at construction; ArrayDeque grows if the supplier
        // later returns more.
        this.pipelinedRequests = new ArrayDeque<>(pipeliningMaxInflightSupplier.getAsInt());
        this.pipelinedResponses = new HashMap<>();
        this.failedAuthenticationDelayMs = failedAuthenticationDelayMs;
        this.inetAddressToTenantContext = inetAddressToTenantContext;
        this.clientAddress = clientAddress;
        this.scheduledOperationLimiter = scheduledOperationLimiter;
        this.connectionMaxIdleNanos = TimeUnit.NANOSECONDS.convert(connectionMaxIdleMs, TimeUnit.MILLISECONDS);
        this.idlenessIgnoredApiKeys = idlenessIgnoredApiKeys;
        this.reverseCallback = reverseCallback;
        this.composedConnectionId = composedConnectionId;
    }

    /**
     * The selector metrics given here back sensors(), which handleException, response metrics and
     * the idle check record into.
     */
    void init(BrokerKafkaRequestHandler kafkaRequestHandler,
              Selector.SelectorMetrics sensors,
              Runnable onCloseCompleteCallback) {
        this.kafkaRequestHandler = kafkaRequestHandler;
        this.onCloseCompleteCallback = onCloseCompleteCallback;
        sensors(sensors);
    }

    void setEdgeSupportsControlMessages(boolean supported) {
        this.edgeSupportsControlMessages = supported;
    }

    /**
     * May be called off the event loop. The payload gets an extra reference for the hop, so its
     * count goes from the caller's 1 to 2 and back to 1 in the finally block, and the caller keeps
     * its own reference. If the event loop rejects the task, that extra reference is released here
     * and the exception is rethrown to the caller.
     */
    void sendControlMessage(ByteBuf payload) {
        if (!edgeSupportsControlMessages) {
            // the peer cannot handle control messages, so drop the message
            return;
        }
        log.debug("Queueing control message ({} bytes) on stream {}",
                payload.readableBytes(), nettyStream.streamId());
        // Retain so the payload survives until it is handled on the event loop.
        payload.retain();
        try {
            nettyStream.runOnEventLoop(() -> {
                try {
                    // Messages for a closed or reset stream are dropped; the finally block still
                    // balances the payload reference.
                    if (state.isClosed() || receivedRstStream) {
                        return;
                    }
                    // The buffer returned by sendBuf() is retained once more so it stays
                    // valid after the ControlMessage is closed, while it is queued.
                    try (ControlMessage msg = new ControlMessage(nettyStream.alloc(), payload)) {
                        // The queue owns this extra reference until the buffer is passed to
                        // nettyStream.send or released in cleanupPendingResponses.
                        ByteBuf wireBytes = msg.sendBuf().retain();
                        pendingControlMessages.offer(wireBytes);
                        drainPendingControlMessagesIfIdle();
                    }
                } finally {
                    // Balance the retain taken above.
                    payload.release();
                }
            }, false);
        } catch (RejectedExecutionException rejected) {
            // The event loop rejected the task, so release the retain taken above.
            payload.release();
            throw rejected;
        }
    }

    /**
     * Runs after each enqueue and after each completed response, so messages queued during a
     * response go out right after it. Nothing is sent while the stream is closed or after a reset.
     */
    private void drainPendingControlMessagesIfIdle() {
        if (state.isClosed() || pendingSendResponse != null || receivedRstStream) {
            return;
        }
        ByteBuf pending;
        while ((pending = pendingControlMessages.poll()) != null) {
            nettyStream.send(pending, true);
        }
    }

    /**
     * The chunk is retained because it may sit in receivedBufs across several calls while reading
     * is throttled or at a pipelining limit.
     */
    public void handleData(ByteBuf data) {
        if (reversed) {
            throw new IllegalStateException("Received request on reversed stream");
        }

        log.debug("Processing request chunk of size {}", data.readableBytes());
        nettyServerMetrics.recordReceiveSize(data.readableBytes());
        receivedBufs.add(data.retain());
        processReceivedBuffers();
    }

    /**
     * sendResponse runs on the event loop; any failure to schedule it, including rejection, closes
     * the stream through handleException.
     */
    public void handleReadyForSend() {
        try {
            nettyStream.runOnEventLoop(this::sendResponse, true);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * After a peer reset, errors are expected, so they are logged at debug level and do not count
     * as a failed connection; the stream is closed either way.
     */
    public void handleException(Throwable t) {
        if (receivedRstStream) {
            log.debug("Client has closed the stream, connection {} is no longer active",
                    nettyStream.streamId());
        } else {
            sensors().failedConnection.record();
            log.error("Exception occurred, closing connection {}", nettyStream.streamId(), t);
        }
        closeImmediately();
    }

    /**
     * With a reset and chunks still queued, cleanup is deferred. processReceivedBuffers later
     * calls closeImmediately once they drain, and that runs doCleanup because receivedRstStream is
     * set. If the check itself throws, cleanup goes ahead.
     */
    public void handleClose() {
        if (reversed) {
            // Do not release the resources if the stream is reversed.
            return;
        }
        try {
            if (!state.isClosed() && receivedRstStream && !receivedBufs.isEmpty()) {
                log.debug("Connection {} has received RST_STREAM and has outstanding receives, deferring cleanup until outstanding client requests are drained", nettyStream.streamId());
                return;
            }
        } catch (Throwable t) {
            log.error("Exception occurred while setting up draining of client requests for connection {}", nettyStream.streamId(), t);
        }
        doCleanup();
    }

    /**
     * Tears down in this order: CLOSED state first, so responses arriving later take
     * skipSendingResponseOnDisconnectedClient; then request and response buffers are released;
     * then the request handler is notified and closed; then the close callback runs; gauges are
     * adjusted last.
     */
    private void doCleanup() {
        if (cleanupDone) {
            log.debug("Cleanup already performed for connection {}, skipping", nettyStream.streamId());
            return;
        }
        cleanupDone = true;
        log.debug("Cleaning up resources for connection {}", nettyStream.streamId());

        this.state = State.CLOSED;
        cleanupPendingRequests();
        cleanupPendingResponses(true);
        if (kafkaRequestHandler != null) {
            kafkaRequestHandler.notifyAuthenticatedDisconnection(composedConnectionId);
            kafkaRequestHandler.close();
        }
        if (onCloseCompleteCallback != null) {
            try {
                onCloseCompleteCallback.run();
            } catch (Throwable t) {
                log.error("Exception occurred while running onCloseCompleteCallback", t);
            }
        }

        // pipelinedRequests is not cleared here, so the gauges come down by what is still queued.
        // For example, three queued ids remove this connection from the pipelined-connection count
        // once and reduce in-flight requests by 3.
        if (pipelinedRequests.size() >= 2) {
            listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
        }

        if (!pipelinedRequests.isEmpty()) {
            listenerMetrics.decreaseProduceInflightRequests(pipelinedRequests.size());
        }
    }

    /**
     * Only these two event types reach handleUserEvent.
     */
    public boolean canHandleUserEvent(Object event) {
        return event instanceof CloseStreamWithPublicCredentialEvent || event instanceof Http2ResetFrame;
    }

    /**
     * Called by the Netty framework when a user event is received.
     */
    public void handleUserEvent(Object event) {
        // Closes only when this connection's own public credential matches the one in the event; a
        // connection without a credential is left open.
        if (event instanceof CloseStreamWithPublicCredentialEvent publicCredentialEvent) {
            PublicCredential matchingCredential = publicCredentialEvent.credential();
            if (matchingCredential == null) {
                log.warn("Received CloseStreamWithPublicCredentialEvent with null matching credential, ignoring");
                return;
            }

            kafkaRequestHandler.publicCredential()
                    .filter(cred -> cred.matches(matchingCredential))
                    .ifPresent(unused -> {
                        log.debug("Closing stream {} with public credential {} immediately",
                                nettyStream.streamId(), matchingCredential);
                        closeImmediately();
                    });
        } else if (event instanceof Http2ResetFrame resetFrame) {
            log.debug("Received RESET frame for connection {} with error code {} from the peer, drain outstanding client requests",
                    nettyStream.streamId(), resetFrame.errorCode());
            receivedRstStream = true;
        }
    }

    /**
     * doCleanup is idempotent, so this is harmless when a close event does follow.
     */
    @Override
    protected void closeImmediately() {
        super.closeImmediately();
        if (receivedRstStream) {
            // Netty doesn't guarantee that we will get a "close" event after RST_STREAM so handle cleanup explicitly
            doCleanup();
        }
    }

    /**
     * Core read loop. It feeds the head chunk into pendingRequestBuf until a whole request is
     * assembled, submits it, and stops after one submission because processingRequestId is then
     * set. Reading resumes when a notification, NoOpResponse, completed response or unmute calls
     * it again. Throttle exceptions continue the loop instead of returning.
     */
    private void processReceivedBuffers() {
        if (state.isClosed() || !canProcessRequest())
            return;

        // The idle mark moves only if a request counted as activity since the last move. Example:
        // active at 5 s with the mark at 2 s means the mark becomes now; with no activity since,
        // the mark stays and idle time keeps growing.
        if (lastIdleTimeNanos < lastActiveTimeNanos)
            lastIdleTimeNanos = time.nanoseconds();

        while (!receivedBufs.isEmpty()) {
            ByteBuf byteBuf = receivedBufs.peek();
            if (pendingRequestBuf == null) {
                // A new receive takes the handler's current size limits; readFrom throws
                // InvalidReceiveException when a request exceeds them.
                pendingRequestBuf = new ByteBufReceive(
                    nettyStream.alloc(),
                    kafkaRequestHandler.maxReceiveSize(),
                    kafkaRequestHandler.boundedRequestApiKeys(),
                    kafkaRequestHandler.boundedRequestMaxBytes());
            }

            try {
                pendingRequestBuf.readFrom(byteBuf);
            } catch (InvalidReceiveException e) {
                // If authentication is already complete, just throw the exception.
                // Otherwise, fail authentication using a DelayedResponseAuthenticationException.
                if (kafkaRequestHandler.isAuthenticationComplete()) {
                    throw e;
                }

                handleAuthenticationFailure(new DelayedResponseAuthenticationException(
                    new AuthenticationException("Failing authentication due to invalid receive size", e)));
                return;
            }
            // A partly read chunk stays at the head so the rest goes into the next request.
            if (!byteBuf.isReadable()) {
                receivedBufs.poll();
                byteBuf.release();
            }

            if (pendingRequestBuf.complete()) {
                long sequenceId = sequenceIdGenerator.incrementAndGet();

                ReadableBuf readableBuf = pendingRequestBuf.payload();
                // Taken before close so the payload size is still available; it becomes the
                // produce byte charge below.
                int requestSize = readableBuf.remaining();
                try {
                    pendingRequestBuf.close();
                    pendingRequestBuf = null;

                    // Set before submitting so that a notification or response for this id, which
                    // may arrive later on the event loop, matches processingRequestId.
                    processingRequestId = sequenceId;
                    // A non-empty FIFO means this request is pipelined behind others. Size 1 means
                    // it is the second outstanding request, which is when the connection starts
                    // counting as pipelined.
                    if (!pipelinedRequests.isEmpty()) { // when current request is not already queued
                        if (pipelinedRequests.size() == 1) {
                            // when current request is the second pipelined request
                            listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
                        }
                        listenerMetrics.increaseRequestPipelinedCount();
                    }

                    // markRequestActive is passed in and receives the parsed header, which may be
                    // null.
                    RequestHeader header = kafkaRequestHandler.parseAndSubmitKafkaRequest(
                        readableBuf, composedConnectionId, sequenceId, this::markRequestActive);
                    // With a byte budget, a PRODUCE request is charged its size. For example,
                    // requests of 1000 and 500 bytes hold 1500 bytes until
                    // releaseInflightAccounting runs for each. Other requests, and those with a
                    // null header, go into nonProduceInflightSeqs.
                    if (producePipeliningUsesByteBudget(pipeliningInflightLimitsSupplier.get())) {
                        if (header != null && header.apiKey() == ApiKeys.PRODUCE) {
                            produceInflightBytesBySeq.put(sequenceId, requestSize);
                            produceInflightBytes += requestSize;
                            listenerMetrics.increaseProduceInflightBytes(requestSize);
                        } else {
                            // Non-PRODUCE (or unparseable) requests count toward the general
                            // max in-flight limit.
                            nonProduceInflightSeqs.add(sequenceId);
                        }
                    }
                } catch (DelayedResponseAuthenticationException e) {
                    handleAuthenticationFailure(e);
                    return;
                } catch (CommonConnectionThrottledException e) {
                    handleConnectionThrottledException(e);
                    continue;
                } catch (ProduceQuotaConnectionThrottledException e) {
                    // handle produce quota throttle without breaking the loop
                    handleProduceQuotaConnectionThrottledException(e);
                    continue;
                } catch (Throwable t) {
                    handleException(t);
                    return;
                } finally {
                    // Always release readable buf as we do not handover it to kafkaRequestHandler.
                    readableBuf.close();
                }
                break;
            }
        }

        // This is the deferred close from handleClose: after a reset, the stream closes once every
        // queued chunk has been read.
        if (receivedRstStream && receivedBufs.isEmpty()) {
            log.debug("Drained all outstanding client requests for connection {}, closing stream immediately", nettyStream.streamId());
            closeImmediately();
            return;
        }

        // More data is requested only when all chunks are consumed and the stream is open. Queued
        // data therefore holds back further reads from the peer.
        if (state.isOpen() && receivedBufs.isEmpty())
            nettyStream.receiveMore();
    }

    /**
     * Active only when idleness checking is enabled; a request without a parsed header counts as
     * activity.
     */
    private void markRequestActive(RequestHeader header) {
        // Ignore idleness check for certain API keys
        if (connectionMaxIdleNanos > 0 && (header == null || !idlenessIgnoredApiKeys.contains(header.apiKey()))) {
            this.lastActiveTimeNanos = time.nanoseconds();
        }
    }

    /**
     * Example with limits of 1 MB, 5 produce requests and 10 max in-flight: 900 KB charged, 3
     * queued ids and 2 non-produce ids gives true. One more 200 KB produce request lifts the total
     * to 1.1 MB, so reading waits until bytes are released. The check runs before a request is
     * read, so one request can push the total past the budget.
     */
    private boolean canProcessRequest() {
        if (throttled || processingRequestId != -1)
            return false;

        PipeliningInflightLimits limits = pipeliningInflightLimitsSupplier.get();
        if (producePipeliningUsesByteBudget(limits)) {
            return produceInflightBytes < limits.produceMaxBytesPerConnection()
                    && pipelinedRequests.size() < limits.produceMaxRequestsPerConnection()
                    && nonProduceInflightSeqs.size() < pipeliningMaxInflightSupplier.getAsInt();
        }
        return pipelinedRequests.size() < pipeliningMaxInflightSupplier.getAsInt();
    }

    /**
     * A byte budget of zero or less turns off produce byte accounting and leaves only the plain
     * count limit.
     */
    private boolean producePipeliningUsesByteBudget(PipeliningInflightLimits limits) {
        return limits.produceMaxBytesPerConnection() > 0;
    }

    /**
     * Unknown ids change nothing, so this can run for both the NoOp and the completion path
     * without double release.
     */
    private void releaseInflightAccounting(long sequenceId) {
        Integer bytes = produceInflightBytesBySeq.remove(sequenceId);
        if (bytes != null) {
            produceInflightBytes -= bytes;
            listenerMetrics.decreaseProduceInflightBytes(bytes);
        }
        nonProduceInflightSeqs.remove(sequenceId);
    }

    @Override
    public void receiveResponseFromKafka(RequestChannel.Response response) {
        // Run kafka response processing in event loop as it transfers ByteBuffer from the response,
        // we want to ensure only one thread touches a ByteBuffer at the same time.
        nettyStream.runOnEventLoop(() -> processKafkaResponse(response), true);
    }

    private void processKafkaResponse(RequestChannel.Response response) {
        // Recorded first so the send-IO time measured later starts from this point.
        response.request().responseDequeueTimeNanos_$eq(time.nanoseconds());

        // Responses arriving after close still release their buffers and record
        // disconnected-client metrics.
        if (state.isClosed()) {
            skipSendingResponseOnDisconnectedClient(response);
            return;
        }

        long responseRequestSequenceId = response.request().sequenceId();
        log.debug("Received response {} of request = {} for seqId = {}", response, response.request().description(), responseRequestSequenceId);
        if (response instanceof RequestChannel.SendResponseAndReverse sendResponseAndReverse) {
            // Sent as a plain SendResponse first. reverseStream then requires that no response is
            // pending, so the stream is closed instead if that send has not finished.
            processKafkaResponse(new RequestChannel.SendResponse(sendResponseAndReverse.request(), sendResponseAndReverse.responseSend(), sendResponseAndReverse.onCompleteCallback()));
            reverseStream(sendResponseAndReverse.request().context().connectionId(), sendResponseAndReverse.reverseNode());
        } else if (response instanceof RequestChannel.SendResponse sendResponse) {
            PendingResponse pendingResponse = new SendResponsePendingResponse(
                sendResponse, tenantLatencyMetricEnabled, log, brokerLoad, sensors());
            maybeSendResponse(pendingResponse);
        } else if (response instanceof RequestChannel.StartThrottlingResponse) {
            // Throttling only pauses reading; EndThrottlingResponse resumes it through unmute.
            mute();
        } else if (response instanceof RequestChannel.EndThrottlingResponse) {
            unmute();
        } else if (response instanceof RequestChannel.RequestProcessedNotification) {
            // A notification for any id other than the one processing would break response
            // ordering, so the stream is closed.
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
                return;
            }

            // The request has been processed; queue it as pipelined.
            enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
        } else if (response instanceof RequestChannel.CloseConnectionResponse) {
            // Update the request metrics before closing the connection
            updateRequestMetricsRecordIoTime(response);
            closeImmediately();
        } else if (response instanceof RequestChannel.CloseConnectionForSwitchoverResponse) {
            updateRequestMetricsRecordIoTime(response);
            closeGracefully();
        }  else if (response instanceof RequestChannel.NoOpResponse) {
            // A NoOpResponse means the request finished without sending bytes. Its id is popped
            // only from the head, its accounting is released, and reading resumes.
            updateRequestMetricsRecordIoTime(response);
            // Ensure that the received response is for the request that is expected to be processed.
            // Stop processing if we receive an unexpected response to protect the request-response order.
            if (processingRequestId != responseRequestSequenceId) {
               handleUnexpectedResponse(response);
               return;
            }
            // Remove the request from the pipelined requests queue only when it is at the front of the queue.
            if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(responseRequestSequenceId)) {
                pipelinedRequests.poll();
                listenerMetrics.decreaseProduceInflightRequests();
            }
            releaseInflightAccounting(responseRequestSequenceId);
            processingRequestId = -1;
            processReceivedBuffers();
        } else {
            handleUnexpectedResponse(response);
        }
    }

    /**
     * Releases the response bytes and records metrics as a disconnected client, without send-IO
     * time.
     */
    private void skipSendingResponseOnDisconnectedClient(RequestChannel.Response response) {
        if (response instanceof RequestChannel.SendResponse) {
            log.debug("Attempting to send response via channel for which there is no open connection, connection id {}, response {} of request {}, receivedRstStream? {}",
                    nettyStream.streamId(), response, response.request().description(), receivedRstStream);
            ((RequestChannel.SendResponse) response).responseSend().release();
        } else {
            log.error("After close received unexpected response type: {} for request {} ",
                response.getClass().getName(), response.request().description());
        }
        listenerMetrics.recordResponseOnDisconnectedClient();
        updateRequestMetrics(response, true, false,
            tenantLatencyMetricEnabled, time, log, brokerLoad, sensors());
    }

    /**
     * A response is sent only when its id is at the head of the FIFO or the FIFO is empty.
     * Example: with queue [4,5], a response for 5 is stored in the map; when 4 completes, 5 is
     * promoted. If the stored response's id is still processingRequestId, the response itself
     * marks the request processed.
     */
    protected void maybeSendResponse(PendingResponse pendingResponse) {
        long responseRequestSequenceId = pendingResponse.sequenceId();
        // All previous requests in the pipeline are already completed, so send the response immediately
        // else queue the response for sending when the the previous responses are sent.
        if (pipelinedRequests.isEmpty() || pipelinedRequests.peek().equals(responseRequestSequenceId)) {
            // Only one response may be mid-send at a time; a second one here means ordering was
            // broken, so this throws.
            if (pendingSendResponse != null) {
                throw new IllegalStateException("Cannot send new response while another response is pending. " +
                        "This may indicate a concurrency or pipelining issue.");
            }
            pendingSendResponse = pendingResponse;

            // After a reset, responses are discarded instead of written. handleCompletedResponse
            // promotes each stored successor in turn, and the loop stops at the first promoted
            // response that is not a SendResponsePendingResponse, or when none is promoted or the
            // stream closes.
            if (receivedRstStream && pendingResponse instanceof SendResponsePendingResponse) {
                log.info("Peer reset stream {}; draining buffered pipelined responses without sending", nettyStream.streamId());
                while (!state.isClosed()
                        && pendingSendResponse instanceof SendResponsePendingResponse next) {
                    skipSendingResponseOnDisconnectedClient(next.sendResponse());
                    handleCompletedResponse();
                }
                sendResponse();
            } else {
                sendResponse();
            }
        } else {
            pipelinedResponses.put(responseRequestSequenceId, pendingResponse);
            if (processingRequestId == responseRequestSequenceId)
                enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
        }
    }

    /**
     * The id is queued before processingRequestId is cleared, so canProcessRequest counts it when
     * reading resumes.
     */
    private void enqueuePipelinedRequestAndProcessReceivedBuffers(long sequenceId) {
        pipelinedRequests.offer(sequenceId);
        listenerMetrics.increaseProduceInflightRequests();
        processingRequestId = -1;
        processReceivedBuffers();
    }

    /**
     * The message gives both the expected and the received sequence ids.
     */
    private void handleUnexpectedResponse(RequestChannel.Response response) {
        handleException(new IllegalStateException("Received unexpected " + response.getClass().getSimpleName() +
                " for request " + response.request().description() + ", " +
                "expected seqId = " + processingRequestId + ", got seqId = " + response.request().sequenceId()));
    }

    /**
     * Runs when pendingSendResponse has finished. Example without pipelining: request 7 is
     * processing, its response is sent directly, and here processingRequestId is cleared so
     * request 8 can be read. After a reset, the completion callback is skipped.
     */
    protected void handleCompletedResponse() {
        if (!receivedRstStream) {
            pendingSendResponse.notifyCompletion();
        }

        long completedRequestId = pendingSendResponse.sequenceId();
        log.debug("Completed response {} of request {}", pendingSendResponse, pendingSendResponse.requestDescription());
        pendingSendResponse = null;
        releaseInflightAccounting(completedRequestId);

        // Control messages queued during this response are flushed before the next response can
        // start.
        drainPendingControlMessagesIfIdle();

        if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(completedRequestId)) {
            if (processingRequestId == completedRequestId) {
                // An id at the head of the FIFO must already have been cleared as processing;
                // otherwise ordering bookkeeping has diverged, so this throws.
                throw new IllegalStateException("There are pipelined requests and processing request id is same as completed request. " +
                        "RequestProcessedNotification for the pipelined request (seqId=" + completedRequestId + ") should have cleared the processing request id.");
            }

            pipelinedRequests.poll();
            listenerMetrics.decreaseProduceInflightRequests();
            if (!pipelinedRequests.isEmpty()) {
                // One id left means the connection no longer has two outstanding requests.
                if (pipelinedRequests.size() == 1) {
                    listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
                }

                // If the next response has not arrived yet, maybeSendResponse sends it directly
                // once it arrives, since its id is now at the head.
                PendingResponse nextResponse = pipelinedResponses.remove(pipelinedRequests.peek());
                if (nextResponse != null)
                    pendingSendResponse = nextResponse;
            }
        }

        if (processingRequestId == completedRequestId)
            processingRequestId = -1;
        processReceivedBuffers();
    }

    /**
     * True only when nothing is being sent, stored, queued or processed; closeGracefully uses this
     * to skip the timeout.
     */
    protected boolean hasNoPendingRequestsResponses() {
        return pendingSendResponse == null &&
                pipelinedResponses.isEmpty() &&
                pipelinedRequests.isEmpty() &&
                processingRequestId == -1;
    }

    /**
     * Runs on the event loop. With work outstanding, the state becomes CLOSING and a timer forces
     * closeImmediately after gracefulCloseTimeoutMs. Because CLOSING is not open,
     * processReceivedBuffers stops asking for more data.
     */
    void closeGracefully() {
        // Allow pending or inflight requests to complete until gracefulCloseTimeoutMs is reached
        // before closing the stream.
        nettyStream.runOnEventLoop(() -> {
            if (!state.isOpen()) {
                log.debug("Stream is already closed or closing, ignoring graceful close request");
                return;
            }

            if (hasNoPendingRequestsResponses()) {
                log.debug("Stream is closing immediately due to send failure or no pending requests or responses");
                closeImmediately();
            } else {
                log.debug("Stream is gracefully closing with timeout {}ms", gracefulCloseTimeoutMs);
                try {
                    this.state = State.CLOSING;
                    // Close the connection immediately after the timeout.
                    nettyStream.scheduleWithDelayOnEventLoop(() -> {
                        log.debug("Graceful close timeout reached, closing stream immediately");
                        closeImmediately();
                    }, gracefulCloseTimeoutMs, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    log.warn("Failed to schedule close, closing immediately", e);
                    closeImmediately();
                }
            }
        }, false);
    }

    /**
     * Reversal needs an idle stream; any pending send, queued id, partial request or unread chunk
     * closes the stream instead.
     */
    private void reverseStream(String connectionId, ReverseNode reverseNode) {
        // Reversing the Netty stream direction requires that all pending requests and responses are fulfilled, and the
        // RPC is idle.
        if (pendingSendResponse != null                                 // response that is pending to be sent
                || !pipelinedRequests.isEmpty()                         // pipelined requests already received
                || pendingRequestBuf != null                            // pending request parsing being decoded
                || !receivedBufs.isEmpty()) {                           // requests received but not processed yet
            log.error("Cannot reverse stream {} with pending state", this);
            closeImmediately();
            return;
        }

        if (reverseCallback.isEmpty()) {
            log.error("Cannot reverse stream {} because callback is not set", this);
            closeImmediately();
            return;
        }

        // Release resources immediately
        handleClose();

        reversed = true;
        try {
            reverseCallback.get().onReverseConnection(new ReverseChannel(nettyStream, reverseNode));
        } catch (Exception e) {
            log.error("Exception occurred while reversing stream {}", this, e);
            nettyStream.closeStream();
        }
    }

    /**
     * The flag is false for authentication failures, which record their own metrics. A throwable
     * is logged, and any releases after it in this block are skipped.
     */
    private void cleanupPendingResponses(boolean recordDisconnectedMetrics) {
        try {
            if (pendingSendResponse != null) {
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(pendingSendResponse);
                }
                pendingSendResponse.release();
                pendingSendResponse = null;
            }
            for (PendingResponse response : pipelinedResponses.values()) {
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(response);
                }
                response.release();
            }
            pipelinedResponses.clear();

            // Drop any queued control messages and release the ByteBufs we retained.
            ByteBuf pending;
            while ((pending = pendingControlMessages.poll()) != null) {
                pending.release();
            }
        } catch (Throwable t) {
            log.error("Error while releasing pending responses", t);
        }
    }

    /**
     * Records the response as sent to a disconnected client, without send-IO time.
     */
    private void recordMetricsOnCloseWithPendingResponse(PendingResponse pendingResponseForMetrics) {
        log.info("Connection id {} disconnected while trying to send response {} of request {}",
                nettyStream.streamId(),
                pendingResponseForMetrics,
                pendingResponseForMetrics.requestDescription());
        listenerMetrics.recordResponseOnDisconnectedClient();
        pendingResponseForMetrics.updateMetrics(time, true, false);
    }

    /**
     * Drops unread input and resets produce byte accounting, lowering the gauge by the whole
     * amount still charged. pipelinedRequests and processingRequestId are left unchanged.
     */
    private void cleanupPendingRequests() {
        if (pendingRequestBuf != null) {
            try {
                pendingRequestBuf.close();
                pendingRequestBuf = null;
            } catch (Throwable t) {
                log.error("Error while releasing request buffer", t);
            }
        }

        while (!receivedBufs.isEmpty()) {
            ReferenceCountUtil.safeRelease(receivedBufs.poll());
        }
        // Drop the in-flight byte accounting for the discarded requests.
        if (produceInflightBytes > 0) {
            listenerMetrics.decreaseProduceInflightBytes(produceInflightBytes);
        }
        produceInflightBytesBySeq.clear();
        produceInflightBytes = 0L;
        nonProduceInflightSeqs.clear();
    }

    /**
     * Mutes first so no further requests are read. Then buffered state is discarded and the
     * failure response is scheduled through the limiter after failedAuthenticationDelayMs.
     */
    private void handleAuthenticationFailure(DelayedResponseAuthenticationException e) {
        // Mute the stream, clear buffers, and schedule a delayed failure response.
        mute();
        if (inetAddressToTenantContext != null && inetAddressToTenantContext.isTrackInetAddressToAPIKeyEnabled()) {
            inetAddressToTenantContext.trackAPIKeyByInetAddress(clientAddress, e.errorInfo().identifier());
        }
        
        cleanupPendingRequests();        
        cleanupPendingResponses(false);
        kafkaRequestHandler.logAuthenticationFailureMetrics(nettyStream.streamId(), e);
        scheduledOperationLimiter.handleDelayedOperation(nettyStream, failedAuthenticationDelayMs,
            () -> kafkaRequestHandler.sendAuthenticationFailureResponseAndClose(nettyStream.streamId()));
    }

    /**
     * With a positive throttle time, buffered work is dropped and the close is delayed by that
     * time; with zero, the close is scheduled with no delay and buffers are kept.
     */
    private void handleConnectionThrottledException(CommonConnectionThrottledException e) {
        mute();
        if (e.throttleTimeMs > 0) {
            cleanupPendingRequests();
            cleanupPendingResponses(true);
        }
        scheduledOperationLimiter.handleDelayedOperation(nettyStream, e.throttleTimeMs,
                () -> closeImmediately());
    }

    /**
     * The stream resumes reading after the throttle time unless the limiter is already at its cap,
     * in which case it closes. A cap of zero or less means no cap here.
     */
    private void handleProduceQuotaConnectionThrottledException(ProduceQuotaConnectionThrottledException e) {
        mute();
        
        // Close the stream instead of scheduling another delayed operation when the
        // scheduled operations limit has been reached.
        if (scheduledOperationLimiter.getMaxConcurrentScheduledOperations() > 0 &&
            scheduledOperationLimiter.getCurrentDelayedCount() >= scheduledOperationLimiter.getMaxConcurrentScheduledOperations()) {
            log.debug("Closing stream {} due to scheduled operations limit exceeded during produce quota throttling (current: {}, max: {})",
                    nettyStream.streamId(), scheduledOperationLimiter.getCurrentDelayedCount(),
                    scheduledOperationLimiter.getMaxConcurrentScheduledOperations());
            closeImmediately();
        } else {
            // Unmute after throttle period instead of closing the stream
            scheduledOperationLimiter.handleDelayedOperation(nettyStream, e.throttleTimeMs,
                    () -> unmute());
        }
    }

    /**
     * Send-IO time is measured from the dequeue time set in processKafkaResponse.
     */
    private void updateRequestMetricsRecordIoTime(RequestChannel.Response response) {
        BrokerServerStreamHandler.updateRequestMetrics(
            response, false, true, tenantLatencyMetricEnabled, time, log, brokerLoad, sensors());
    }

    /**
     * Static so the SendResponsePendingResponse record can call it with its own copies of the
     * metric context. Failures are logged and not rethrown, and send-IO time stays 0 unless
     * requested.
     */
    private static void updateRequestMetrics(RequestChannel.Response response,
                                             boolean isDisconnectedClient,
                                             boolean shouldRecordSendIoTime,
                                             boolean tenantLatencyMetricEnabled,
                                             Time time,
                                             Logger log,
                                             final Optional<BrokerLoad> brokerLoad,
                                             Selector.SelectorMetrics sensors) {
        try {
            long responseSendIoTimeNanos = 0;
            if (shouldRecordSendIoTime) {
                responseSendIoTimeNanos = time.nanoseconds() - response.request().responseDequeueTimeNanos();
            }
            response.request().updateRequestMetrics(0L, responseSendIoTimeNanos, response,
                OptionConverters.toScala(brokerLoad), sensors, tenantLatencyMetricEnabled, isDisconnectedClient);
        } catch (Throwable t) {
            log.error("Error while updating request metrics of response {} of request {}", response,
                response.request().description(), t);
        }
    }

    /**
     * Both marks start at now, and the first check is scheduled a full idle period later only when
     * idleness checking is enabled.
     */
    void initIdlenessCheck() {
        log.debug("Init idleness check for connection {}", nettyStream.streamId());
        this.lastActiveTimeNanos = this.lastIdleTimeNanos = time.nanoseconds();
        if (connectionMaxIdleNanos > 0) {
            scheduleIdlenessCheck(connectionMaxIdleNanos);
        }
    }

    /**
     * Example with a 10 s limit and the idle mark at 4 s, checked at 10 s: idle for 6 s, so the
     * check is rescheduled in 4 s. With the mark at 0 s and no activity, a check at 10 s closes
     * the stream. Activity newer than the mark reschedules a full 10 s.
     */
    private void checkIdleTimeout() {
        if (!state.isOpen()) {
            log.debug("Stream is closed or closing, skipping reader idle timeout check");
            return;
        }

        long currentTimeNanos = time.nanoseconds();
        if (lastIdleTimeNanos < lastActiveTimeNanos) {
            // The connection has been active since the last idle time, so check again after
            // a full idle period. An idle connection may therefore stay open up to twice
            // connectionMaxIdleNanos.
            scheduleIdlenessCheck(connectionMaxIdleNanos);
            return;
        }

        long idleTimeNanos = currentTimeNanos - lastIdleTimeNanos;
        if (idleTimeNanos >= connectionMaxIdleNanos) {
            log.debug("About to close the idle connection from {} due to being idle for {} millis",
                    nettyStream.streamId(), TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS));
            closeImmediately();
            sensors().idleConnectionClosed.record();
        } else {
            long remainingIdleTimeNanos = connectionMaxIdleNanos - idleTimeNanos;
            log.debug("Connection {} has been idle for {} millis, rescheduling idleness check for {} millis",
                    nettyStream.streamId(),
                    TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS),
                    TimeUnit.MILLISECONDS.convert(remainingIdleTimeNanos, TimeUnit.NANOSECONDS));
            scheduleIdlenessCheck(remainingIdleTimeNanos);
        }
    }

    private void scheduleIdlenessCheck(long delayNanos) {
        nettyStream.scheduleWithDelayOnEventLoop(this::checkIdleTimeout, delayNanos, TimeUnit.NANOSECONDS);
    }

    boolean reversed() {
        return reversed;
    }

    /**
     * Read-only view over the live queue, so it changes as requests complete.
     */
    Collection<Long> pipelinedRequests() {
        return Collections.unmodifiableCollection(pipelinedRequests);
    }

    Map<Long, PendingResponse> pipelinedResponses() {
        return Collections.unmodifiableMap(pipelinedResponses);
    }

    long processingRequestId() {
        return processingRequestId;
    }

    long produceInflightBytes() {
        return produceInflightBytes;
    }

    int nonProduceInflightCount() {
        return nonProduceInflightSeqs.size();
    }

    PendingResponse pendingSendResponse() {
        return pendingSendResponse;
    }

    /**
     * Replaces the pending response directly, bypassing the ordering checks in maybeSendResponse.
     */
    void pendingSendResponse(PendingResponse pendingSendResponse) {
        this.pendingSendResponse = pendingSendResponse;
    }

    State state() {
        return state;
    }

    /**
     * Sets the state directly, without running any cleanup or close logic.
     */
    void setState(State testState) {
        this.state = testState;
    }

    boolean hasReceivedBufs() {
        return !receivedBufs.isEmpty();
    }

    int pendingControlMessagesSize() {
        return pendingControlMessages.size();
    }

    void testDrainPendingControlMessages() {
        drainPendingControlMessagesIfIdle();
    }

    boolean isThrottled() {
        return throttled;
    }

    boolean receivedRstStream() {
        return receivedRstStream;
    }

    boolean isCleanupDone() {
        return cleanupDone;
    }

    /**
     * Only stops new reads; requests and responses already in flight continue.
     */
    private void mute() {
        throttled = true;
    }

    /**
     * Reading resumes at once, subject to canProcessRequest.
     */
    private void unmute() {
        throttled = false;
        processReceivedBuffers();
    }

    /**
     * Adapts a SendResponse to PendingResponse. It carries the metric context needed by the static
     * updateRequestMetrics.
     */
    private record SendResponsePendingResponse(RequestChannel.SendResponse sendResponse,
                                               boolean tenantLatencyMetricEnabled,
                                               Logger log,
                                               Optional<BrokerLoad> brokerLoad,
                                               Selector.SelectorMetrics sensors) implements PendingResponse {
        @Override
        public void notifyCompletion() {
            // onComplete is a Scala Option, so the callback runs only when present, and it
            // receives the response send.
            sendResponse.onComplete().foreach(callback -> callback.apply(sendResponse.responseSend()));
        }

        @Override
        public long sequenceId() {
            return sendResponse.request().sequenceId();
        }

        public Optional<ApiKeys> apiKey() {
            return Optional.of(sendResponse.request().header().apiKey());
        }

        public int correlationId() {
            return sendResponse.request().header().correlationId();
        }

        public boolean completed() {
            return sendResponse.responseSend().completed();
        }

        public long size() {
            return sendResponse.responseSend().size();
        }

        public void release() {
            sendResponse.responseSend().release();
        }

        @Override
        public void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime) {
            BrokerServerStreamHandler.updateRequestMetrics(sendResponse, isDisconnectedClient, recordIoTime,
                tenantLatencyMetricEnabled, time, log, brokerLoad, sensors);
        }

        public long writeTo(TransferableChannel channel) throws IOException {
            return sendResponse.responseSend().writeTo(channel);
        }

        @Override
        public String toString() {
            return sendResponse.toString();
        }

        public Optional<Short> apiVersion() {
            return Optional.of(sendResponse.request().header().apiVersion());
        }
    }
}
