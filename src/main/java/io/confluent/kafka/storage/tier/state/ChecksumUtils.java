package io.confluent.kafka.storage.tier.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.KafkaStorageException;
import org.apache.kafka.server.common.OffsetAndEpoch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the checksummed header of an FTPS. On the wire: a version (short), the header
 * length (int), the header (topic id, partition, end offset, local materialized offset and
 * epoch) and the checksum (long) of the header bytes under the named algorithm.
 */
public class ChecksumUtils {
    private static final Logger log = LoggerFactory.getLogger(ChecksumUtils.class);
    private static final short VERSION = 0;
    private static final int HEADER_LENGTH = 16 + 4 + 8 + 8 + 4;

    private static Checksum checksum(String algorithm) {
        switch (algorithm) {
            case "CRC32C":
                return new CRC32C();
            case "CRC32":
                return new CRC32();
            default:
                throw new IllegalArgumentException("Unknown checksum algorithm: " + algorithm);
        }
    }

    /**
     * Returns Optional.empty() for an FTPS that holds no header.
     */
    public static Optional<Header> readRemoteHeader(String checksumAlgorithm, InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        short version;
        try {
            version = in.readShort();
        } catch (EOFException e) {
            return Optional.empty();
        }
        int length = in.readInt();
        if (version != VERSION || length != HEADER_LENGTH)
            throw new KafkaStorageException("Unsupported FTPS header: version " + version + ", length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        long expected = in.readLong();
        Checksum checksum = checksum(checksumAlgorithm);
        checksum.update(bytes, 0, bytes.length);
        if (checksum.getValue() != expected)
            throw new KafkaStorageException("FTPS header checksum mismatch (" + checksumAlgorithm + "): expected " +
                    expected + ", computed " + checksum.getValue());
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        Uuid topicId = new Uuid(buffer.getLong(), buffer.getLong());
        return Optional.of(new Header(topicId, buffer.getInt(), buffer.getLong(),
                new OffsetAndEpoch(buffer.getLong(), buffer.getInt())));
    }

    public static void writeHeader(String checksumAlgorithm, Header header, OutputStream stream) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH);
        buffer.putLong(header.topicId().getMostSignificantBits()).putLong(header.topicId().getLeastSignificantBits());
        buffer.putInt(header.partition()).putLong(header.endOffset());
        buffer.putLong(header.localMaterializedOffsetAndEpoch().offset()).putInt(header.localMaterializedOffsetAndEpoch().epoch());
        Checksum checksum = checksum(checksumAlgorithm);
        checksum.update(buffer.array(), 0, HEADER_LENGTH);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(VERSION);
        out.writeInt(HEADER_LENGTH);
        out.write(buffer.array());
        out.writeLong(checksum.getValue());
        out.flush();
    }

    /**
     * Returns true when the second offset and epoch is further than the first: a higher epoch, or
     * the same epoch and a higher offset.
     */
    public static boolean compareOffsetAndEpoch(OffsetAndEpoch first, OffsetAndEpoch second, Uuid topicId) {
        log.debug("Comparing local materialized offsets and epochs {} and {} of topic {}", first, second, topicId);
        return second.compareTo(first) > 0;
    }
}
