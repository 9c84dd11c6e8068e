/*
 * Turns a tier config properties file into a TierObjectStore, accepting only the mock backend.
 */
package kafka.tier.store;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Properties;

public class TierObjectStoreUtils {
    public static final String BACKEND_CONFIG = "tier.backend";
    public static final String MOCK_DIR_CONFIG = "tier.mock.dir";

    /**
     * Builds the object store that the tier config properties file names: the mock backend, a
     * local directory.
     */
    public static TierObjectStore objectStore(String tierConfigFile) throws IOException {
        // The file is read through a FileReader, so it is decoded with the platform's default
        // charset.
        Properties props = new Properties();
        try (Reader reader = new FileReader(tierConfigFile)) {
            props.load(reader);
        }
        String backend = props.getProperty(BACKEND_CONFIG);
        // A missing backend key also fails here, reported as null.
        if (!"mock".equals(backend))
            throw new IOException("Unsupported " + BACKEND_CONFIG + " " + backend + " in " + tierConfigFile + ": only mock is served");
        String dir = props.getProperty(MOCK_DIR_CONFIG);
        // The directory is passed on without checks; TierObjectStore resolves every key against
        // it.
        if (dir == null)
            throw new IOException(MOCK_DIR_CONFIG + " is missing in " + tierConfigFile);
        return new TierObjectStore(Path.of(dir));
    }
}
