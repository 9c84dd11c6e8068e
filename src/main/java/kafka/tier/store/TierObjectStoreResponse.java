package kafka.tier.store;

import java.io.InputStream;

/**
 * The content of one object read from the tier object store; the caller closes the stream.
 */
public class TierObjectStoreResponse {
    private final InputStream inputStream;

    public TierObjectStoreResponse(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
