package kafka.tier.state;

import io.confluent.kafka.storage.tier.state.Header;

import java.util.Optional;

/**
 * An FTPS object's path in the object store and the header read from it.
 */
public record PathAndHeader(String path, Optional<Header> header) {
}
