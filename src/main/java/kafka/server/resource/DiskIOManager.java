/*
 * Samples the combined read and write throughput of one block device every five seconds on its own
 * thread. When the throughput rises past the configured limit minus headroom, it switches
 * registered tier-archiver listeners to a lower throttled quota, and it restores the normal quota
 * once load falls well below that point. The factory maybeInitDiskIOManager creates an instance
 * only when the feature is enabled, the config is valid, the collector reports exactly one device
 * and hw_sector_size can be read. startup launches the sampling thread and registers two gauges;
 * shutdown stops the loop, waits for the thread and removes the gauges. Limits and quotas sit in
 * volatile fields so that reconfiguration takes effect on the next sampling pass.
 */
package kafka.server.resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kafka.metrics.LinuxDiskMetricsCollector;
import kafka.server.BrokerReconfigurable;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.internals.KafkaThread;
import org.apache.kafka.server.config.DynamicBrokerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class DiskIOManager implements ResourceUsageManager, Runnable, BrokerReconfigurable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskIOManager.class);
    private static final long CHECK_INTERVAL_MS = 5000L;
    public static final long INVALID_THROUGHPUT_THRESHOLD = 1_000_000_000L;
    /**
     * Leaving throttled mode needs a rate below limit minus three times the headroom, which is
     * lower than the entry threshold, so the mode does not flip back and forth while throughput
     * hovers near the limit.
     */
    private static final int HEADROOM_MULTIPLIER_TO_EXIT_THROTTLED_MODE = 3;

    /**
     * These fields are written by reconfigure and read by the sampling thread and the gauges;
     * volatile makes new values visible to those readers without locking.
     */
    private volatile long limit;
    private volatile long headroom;
    private volatile double rate = 0.0;
    /**
     * Written only by the sampling thread in applyQuota and read through isThrottled().
     */
    private volatile boolean isThrottled = false;

    private volatile long diskThroughputQuotaForTierArchive;
    private volatile long diskThroughputQuotaForTierArchiveThrottled;

    /**
     * A non-daemon thread that is started once in startup; Thread.start throws on a second call,
     * so startup must not run twice.
     */
    private final Thread thread = new KafkaThread("DiskIOManagerThread", this, false);
    private volatile boolean shutdown = false;

    private final LinuxDiskMetricsCollector linuxDiskMetricsCollector;
    private final int sectorSizeInBytes;
    private final String deviceName;
    private final List<ResourceUsageListener> listeners;
    private final Metrics metrics;

    DiskIOManager(Metrics metrics,
                  KafkaConfig config,
                  LinuxDiskMetricsCollector linuxDiskMetricsCollector,
                  int sectorSizeInBytes,
                  String deviceName) {
        this.metrics = metrics;
        this.limit = config.confluentConfig().diskThroughputLimitBytePerSec();
        this.headroom = config.confluentConfig().diskThroughputHeadroomBytePerSec();
        this.diskThroughputQuotaForTierArchive = config.confluentConfig().diskThroughputQuotaTierArchiveBytePerSec();
        this.diskThroughputQuotaForTierArchiveThrottled = config.confluentConfig().diskThroughputThrottledQuotaTierArchiveBytePerSec();

        this.linuxDiskMetricsCollector = linuxDiskMetricsCollector;

        this.sectorSizeInBytes = sectorSizeInBytes;
        this.deviceName = deviceName;

        this.listeners = new LinkedList<>();

        LOGGER.info("DiskIOManager initialized successfully - disk throughput limit={} bytes/sec, headroom={} bytes/sec, sectorSize={} bytes, deviceName={}",
                this.limit, this.headroom, this.sectorSizeInBytes, this.deviceName);
    }

    /**
     * Every failed precondition is logged and yields an empty Optional instead of an exception, so
     * a broker without a usable disk setup simply runs without this manager.
     */
    public static Optional<DiskIOManager> maybeInitDiskIOManager(Metrics metrics, KafkaConfig config, Optional<LinuxDiskMetricsCollector> linuxDiskMetricsCollectorOpt) {
        if (!config.confluentConfig().diskIOManagerEnable()) {
            LOGGER.info("Skip DiskIOManager init: {} = false", KafkaConfig.DiskIOManagerEnableProp());
            return Optional.empty();
        }

        try {
            validateConfig(config);
        } catch (ConfigException e) {
            LOGGER.error("Skip DiskIOManager init: invalid configuration", e);
            return Optional.empty();
        }

        if (!linuxDiskMetricsCollectorOpt.isPresent()) {
            LOGGER.warn("Skip DiskIOManager init: fail to get LinuxDiskMetricsCollector instance");
            return Optional.empty();
        }
        if (linuxDiskMetricsCollectorOpt.get().devices().size() != 1) {
            LOGGER.warn("Skip DiskIOManager init: DiskIOManager currently doesn't support multiple disks");
            return Optional.empty();
        }

        // The single device entry is a Scala pair, and its first element is used as the device
        // name, both for the sysfs path and for the collector's per-device rate lookups.
        String deviceName = (String) ((Tuple2<?, ?>) linuxDiskMetricsCollectorOpt.get().devices().head())._1();
        int sectorSize = readSectorSize(deviceName);
        if (sectorSize < 0) {
            LOGGER.warn("Skip DiskIOManager init: failed to get sector size from hw_sector_size");
            return Optional.empty();
        }

        return Optional.of(new DiskIOManager(metrics, config, linuxDiskMetricsCollectorOpt.get(), sectorSize, deviceName));
    }

    private static int readSectorSize(String deviceName) {
        // For a device named sda, this resolves to /sys/block/sda/queue/hw_sector_size. A missing
        // file, a file that does not have exactly one line, or a read or parse failure all return
        // -1, which the caller treats as failure.
        final Path sectorSizeFilePath = Paths.get("/", "sys", "block", deviceName, "queue", "hw_sector_size");
        try {
            if (!sectorSizeFilePath.toFile().exists()) {
                return -1;
            }
            final List<String> lines = Files.readAllLines(sectorSizeFilePath);
            if (lines.size() != 1) {
                return -1;
            }
            return Integer.parseInt(lines.get(0).trim());
        } catch (Exception e) {
            LOGGER.error("Failed to get sector size from {}", sectorSizeFilePath);
            return -1;
        }
    }

    public void startup() {
        // A manager that has already been shut down is never started. The gauges are registered
        // after the thread starts, and the rate gauge reads 0.0 until the first sample arrives.
        if (shutdown) return;

        thread.start();
        setupMetrics();
    }

    @Override
    public void run() {
        // Any exception, including an interrupt during the sleep, ends the loop for good and the
        // rate stops updating. It is logged only when no shutdown is in progress.
        try {
            while (!shutdown) {
                updateUsage();
                applyQuota();
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (Exception e) {
            if (!shutdown) {
                LOGGER.error("Fatal exception in DiskIOManager", e);
            }
        }
    }

    public void shutdown() {
        // The loop checks this flag only between sleeps and the thread is not interrupted, so join
        // can wait up to about five seconds. If startup was never called, join returns at once.
        this.shutdown = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            LOGGER.error("DiskIOManager shutdown interrupted", e);
        }
        removeMetrics();
    }

    @Override
    public void updateUsage() {
        // per second data; metric index 2 is sectors read, 6 is sectors written
        final double sectorsReadPerSec = linuxDiskMetricsCollector.metricRate(this.deviceName, 2);
        final double sectorsWrittenPerSec = linuxDiskMetricsCollector.metricRate(this.deviceName, 6);
        // A negative rate from the collector is treated as unavailable, and the previous rate is
        // kept.
        if (sectorsReadPerSec < 0 || sectorsWrittenPerSec < 0) return;

        // For example, 1000 sectors read plus 3000 sectors written per second with 512-byte
        // sectors gives 4000 * 512 = 2,048,000 bytes/sec.
        this.rate = (sectorsWrittenPerSec + sectorsReadPerSec) * sectorSizeInBytes;
    }

    @Override
    public void applyQuota() {
        // Each volatile field is read once, so every comparison in this pass uses the same values
        // even if reconfigure runs at the same time.
        final long limit = this.limit;
        final long headroom = this.headroom;
        final double rate = this.rate;
        // With limit 100,000,000 and headroom 10,000,000, throttling starts above 90,000,000
        // bytes/sec and ends only below 100,000,000 - 30,000,000 = 70,000,000. Listeners are
        // notified only on these transitions.
        if (!isThrottled) {
            if (rate > limit - headroom) {
                LOGGER.info("DiskIOManager entering throttled mode");
                applyQuota(true);
                isThrottled = true;
            }
        } else {
            if (rate < limit - headroom * HEADROOM_MULTIPLIER_TO_EXIT_THROTTLED_MODE) {
                LOGGER.info("DiskIOManager exiting throttled mode");
                applyQuota(false);
                isThrottled = false;
            }
        }
    }

    private void applyQuota(boolean setThrottledQuota) {
        // Only TierArchiverDiskThroughputListener instances receive a quota; any other registered
        // listener is passed over.
        for (ResourceUsageListener listener : listeners) {
            if (listener instanceof TierArchiverDiskThroughputListener) {
                listener.setQuota(
                    setThrottledQuota ?
                    (double) this.diskThroughputQuotaForTierArchiveThrottled :
                    this.diskThroughputQuotaForTierArchive);
            }
        }
    }

    @Override
    public void registerListener(final ResourceUsageListener listener) {
        // Listeners are kept in registration order and are never removed.
        this.listeners.add(listener);
    }

    public boolean isThrottled() {
        return isThrottled;
    }

    public static final MetricName DISK_THROUGHPUT_BYTE_PER_SEC = new MetricName("DiskThroughputBytePerSec", "DiskIOManager", "Disk read/write throughput (bytes/sec)", new HashMap<>());
    public static final MetricName DISK_THROUGHPUT_LIMIT_BYTE_PER_SEC = new MetricName("DiskThroughputLimitBytePerSec", "DiskIOManager", "Disk read/write throughput limit (bytes/sec)", new HashMap<>());

    private void setupMetrics() {
        metrics.addMetric(DISK_THROUGHPUT_BYTE_PER_SEC, (Measurable) (config, now) -> this.rate);
        metrics.addMetric(DISK_THROUGHPUT_LIMIT_BYTE_PER_SEC,
                (Measurable) (config, now) -> {
                    final long limit = this.limit;
                    // A limit at or above INVALID_THROUGHPUT_THRESHOLD (1,000,000,000 bytes/sec)
                    // is reported as 0 instead of its value.
                    if (limit >= INVALID_THROUGHPUT_THRESHOLD) {
                        return 0.0;
                    } else {
                        return limit;
                    }
                });
    }

    private void removeMetrics() {
        metrics.removeMetric(DISK_THROUGHPUT_BYTE_PER_SEC);
        metrics.removeMetric(DISK_THROUGHPUT_LIMIT_BYTE_PER_SEC);
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        return DynamicBrokerConfig.DynamicDiskIOManagerConfig.RECONFIGURABLE_CONFIGS;
    }

    @Override
    public void validateReconfiguration(KafkaConfig newConfig) {
        validateConfig(newConfig);
    }

    private static void validateConfig(KafkaConfig config) {
        long limit = config.confluentConfig().diskThroughputLimitBytePerSec();
        long headroom = config.confluentConfig().diskThroughputHeadroomBytePerSec();
        long diskThroughputQuotaForTierArchive = config.confluentConfig().diskThroughputQuotaTierArchiveBytePerSec();
        long diskThroughputQuotaForTierArchiveThrottled = config.confluentConfig().diskThroughputThrottledQuotaTierArchiveBytePerSec();
        // The exit threshold, limit minus three times headroom, must stay positive, or a
        // non-negative rate could never leave throttled mode. With limit 100, a headroom of 34 is
        // rejected because 102 >= 100, while 33 passes because 99 < 100.
        if (limit < 0 || headroom < 0 || headroom * HEADROOM_MULTIPLIER_TO_EXIT_THROTTLED_MODE >= limit ||
                diskThroughputQuotaForTierArchiveThrottled < 0 || diskThroughputQuotaForTierArchive < 0) {
            throw new ConfigException(
                String.format(
                        "Invalid DiskIOManager configuration, limit: %d, headroom: %d, tier archiver quota: %d (non-throttled mode), %d (throttled mode)",
                        limit, headroom, diskThroughputQuotaForTierArchive, diskThroughputQuotaForTierArchiveThrottled));
        }
    }

    @Override
    public void reconfigure(KafkaConfig oldConfig, KafkaConfig newConfig) {
        // New values are only stored here. Thresholds apply from the next applyQuota pass, but
        // listeners receive the new quota values only at the next mode transition.
        this.limit = newConfig.confluentConfig().diskThroughputLimitBytePerSec();
        this.headroom = newConfig.confluentConfig().diskThroughputHeadroomBytePerSec();
        this.diskThroughputQuotaForTierArchive = newConfig.confluentConfig().diskThroughputQuotaTierArchiveBytePerSec();
        this.diskThroughputQuotaForTierArchiveThrottled = newConfig.confluentConfig().diskThroughputThrottledQuotaTierArchiveBytePerSec();
    }
}
