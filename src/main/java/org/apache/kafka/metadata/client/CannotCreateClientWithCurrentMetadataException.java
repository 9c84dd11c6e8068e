package org.apache.kafka.metadata.client;

/**
 * Thrown when a client cannot be built from the metadata that the node currently holds.
 */
public class CannotCreateClientWithCurrentMetadataException extends RuntimeException {
    public CannotCreateClientWithCurrentMetadataException(String message) {
        super(message);
    }
}
