/*
 * Creates topics for the controller by one of two routes. Requests with a principal go through the
 * K2ControllerApis create-topics handler, which returns the response as a future instead of
 * sending it. Requests without a principal pass unchanged to the wrapped KRaftTopicCreator.
 */
package kafka.server;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.server.KRaftTopicCreator;
import org.apache.kafka.server.TopicCreator;

public class K2TopicCreator implements TopicCreator {
    private final K2ControllerApis apis;
    private final KRaftTopicCreator delegate;

    public K2TopicCreator(K2ControllerApis apis, KRaftTopicCreator delegate) {
        this.apis = apis;
        this.delegate = delegate;
    }

    @Override
    public CompletableFuture<CreateTopicsResponse> createTopicWithPrincipal(
        RequestContext requestContext,
        CreateTopicsRequest.Builder createTopicsRequest
    ) {
        // The builder is turned into a finished request here, and the handler receives it together
        // with the caller's request context.
        return apis.handleCreateTopicsRequestWithoutSendingResponse(createTopicsRequest.build(), requestContext);
    }

    @Override
    public CompletableFuture<CreateTopicsResponse> createTopicWithoutPrincipal(
        CreateTopicsRequest.Builder createTopicsRequest
    ) {
        // No request context exists on this path, so the KRaft creator handles it as is.
        return delegate.createTopicWithoutPrincipal(createTopicsRequest);
    }
}
