/*
 * Exposes broker-wide log settings from a KafkaConfig through the K2LogConfig interface. Every
 * getter delegates to the wrapped config on each call, so nothing is cached here. Retention,
 * message size, timestamp and log-cleaner values pass straight through, while cleanup-policy
 * strings are converted into CleanupPolicy enum values.
 */
package kafka.server.metadata;

import io.confluent.k2.kafka.metadata.K2LogConfig;

import java.util.List;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.record.TimestampType;

public class KafkaConfigK2LogConfig implements K2LogConfig {

  /**
   * The only state; the object holds no other fields and applies no defaults of its own.
   */
  private final KafkaConfig kafkaConfig;

  public KafkaConfigK2LogConfig(KafkaConfig kafkaConfig) {
    this.kafkaConfig = kafkaConfig;
  }

  @Override
  public long retentionBytes() {
    return kafkaConfig.logRetentionBytes();
  }

  @Override
  public long retentionTimeMillis() {
    return kafkaConfig.logRetentionTimeMillis();
  }

  public int messageMaxBytes() {
    return kafkaConfig.messageMaxBytes();
  }

  public int maxDecompressedMessageBytes() {
    return kafkaConfig.confluentConfig().maxDecompressedMessageBytes();
  }

  public TimestampType messageTimestampType() {
    return kafkaConfig.logMessageTimestampType();
  }

  public long messageTimestampBeforeMaxMillis() {
    return kafkaConfig.logMessageTimestampBeforeMaxMs();
  }

  public long messageTimestampAfterMaxMillis() {
    return kafkaConfig.logMessageTimestampAfterMaxMs();
  }

  @Override
  public List<CleanupPolicy> cleanupPolicy() {
    List<String> policies = kafkaConfig.logCleanupPolicy();
    return policies
        .stream()
        .map(p -> {
          // Matching is exact and case-sensitive, so "Compact" or a value with spaces around it
          // throws ConfigException while the list is being built. An empty configured list yields
          // an empty result rather than an error.
          switch (p) {
            case "compact":
              return CleanupPolicy.COMPACT;
            case "delete":
              return CleanupPolicy.DELETE;
            default:
              throw new ConfigException("Invalid cleanup.policy value: " + p);
          }
        }).toList();
  }

  public long minCompactionLagMillis() {
    return kafkaConfig.logCleanerMinCompactionLagMs();
  }

  public long maxCompactionLagMillis() {
    return kafkaConfig.logCleanerMaxCompactionLagMs();
  }

  public long deleteRetentionMillis() {
    return kafkaConfig.logCleanerDeleteRetentionMs();
  }

  public double minCleanableDirtyRatio() {
    return kafkaConfig.logCleanerMinCleanRatio();
  }

  public boolean cleanerTimestampValidationEnable() {
    return kafkaConfig.confluentConfig().logCleanerTimestampValidationEnable();
  }
}
