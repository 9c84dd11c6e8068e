package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kafka.tier.store.objects.metadata.FileTierPartitionStateRecoveryUploadMetadata;

/**
 * The tier object store on its one backend, a local directory (the broker config's mock backend).
 * Object keys are paths relative to that directory, with '/' between their parts.
 */
public class TierObjectStore {
    private final Path root;

    public TierObjectStore(Path root) {
        this.root = root;
    }

    public TierObjectStoreResponse getObject(FileTierPartitionStateRecoveryUploadMetadata metadata,
                                             FragmentType fragmentType) throws IOException {
        return new TierObjectStoreResponse(Files.newInputStream(root.resolve(metadata.toPath(fragmentType))));
    }

    public void putObject(FileTierPartitionStateRecoveryUploadMetadata metadata, FragmentType fragmentType,
                          Path file) throws IOException {
        Path target = root.resolve(metadata.toPath(fragmentType));
        Files.createDirectories(target.getParent());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The keys of all objects under the prefix, sorted.
     */
    public List<String> listObjects(String prefix) throws IOException {
        Path dir = root.resolve(prefix);
        if (!Files.isDirectory(dir))
            return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }
}
