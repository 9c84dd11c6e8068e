package kafka.network;

import java.util.Map;

import kafka.server.ProcessorQueueSizePercentiles;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.network.ListenerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for auto-tuning quota implementations that monitor server health
 * via the data plane processor queue size and adjust a rate limit accordingly.
 *
 * Tuning logic:
 *   The p99 percentile of the processor queue size is read from
 *   {@link ProcessorQueueSizePercentiles}:
 *     - If it is at or above the backpressure threshold, the limit is
 *       tightened by one adjustment step, but never below the floor.
 *     - Otherwise, the limit is relaxed one adjustment step toward {@code max}.
 *
 * Subclasses implement quota-name derivation and config parsing.
 */
abstract class AbstractAutoTuningQuota {
    protected final Logger logger;

    // volatile: read lock-free by current() from other threads.
    private volatile double max = Double.MAX_VALUE;
    private volatile double connectionRateLimitCurrent = Double.MAX_VALUE;
    /**
     * Floor starts equal to max, so maybeAdjustConnectionRateQuota does nothing until a valid
     * configure() runs.
     */
    private volatile double connectionRateLimitFloor = Double.MAX_VALUE;
    private volatile double lastConnectionRateLimitCorrection = 0.;
    private volatile double connectionRateLimitAdjustmentStep = 0.;

    // Ratio used by subclasses to gate connection rate throttling; set from
    // configure().
    private volatile double connectionRateThrottleEnableThreshold = 0.;

    // Percentile of the processor queue size used for tuning.
    private static final String PROCESSOR_QUEUE_SIZE_PERCENTILE = "p99";

    private final Sensor connectionRateThrottleSensor;
    private final Sensor connectionRateLimitSensor;

    AbstractAutoTuningQuota(Sensor connectionRateThrottleSensor, Sensor connectionRateLimitSensor) {
        this.connectionRateThrottleSensor = connectionRateThrottleSensor;
        this.connectionRateLimitSensor = connectionRateLimitSensor;
        this.logger = LoggerFactory.getLogger(this.getClass());
    }

    protected void configure(String listenerName, Map<String, ?> configs) {
        configure(
                quotaName(listenerName),
                nextMax(configs),
                nextFloor(configs),
                nextStep(configs)
        );
        // The throttle threshold is stored after the limit bounds and is independent of them.
        // validate() is expected to have checked its range.
        connectionRateThrottleEnableThreshold = connectionRateThrottleEnableThreshold(configs);
    }

    protected void validate(Map<String, ?> configs) {
        double threshold = connectionRateThrottleEnableThreshold(configs);
        if (threshold < 0. || threshold > 1.) {
            throw new ConfigException(String.format(
                    "Invalid ConnectionRateThrottleEnableThreshold %s",
                    threshold
            ));
        }
    }

    abstract String quotaName(String listenerName);
    abstract double nextMax(Map<String, ?> configs);
    abstract double nextFloor(Map<String, ?> configs);
    abstract double nextStep(Map<String, ?> configs);

    // Default: 0. (no gating). Subclasses may override.
    protected double connectionRateThrottleEnableThreshold(Map<String, ?> configs) {
        return 0.;
    }

    // ── Configuration management ─────────────────────────────────────────

    void configure(String name, double nextMax, double nextFloor, double nextAdjustment) {
        logger.info("Quota {} configured - (max: {}, floor: {}, adjustment: {})", name, nextMax, nextFloor, nextAdjustment);
        // Written as a negation so NaN inputs also take this branch. Any invalid value disables
        // tuning by making the limit unbounded and setting floor equal to max. The old step is
        // kept.
        if (!(nextMax > 0. && nextFloor >= 0. && nextAdjustment > 0.)) {
            max = Double.MAX_VALUE;
            connectionRateLimitCurrent = Double.MAX_VALUE;
            connectionRateLimitFloor = Double.MAX_VALUE;
            lastConnectionRateLimitCorrection = 0.;
        } else {
            connectionRateLimitAdjustmentStep = nextAdjustment;
            // The floor is clamped to max. Example: floor 150 with max 100 gives floor 100, which
            // leaves no tuning room.
            connectionRateLimitFloor = Math.min(nextFloor, nextMax);
            // A changed max resets the correction; otherwise the previous
            // correction is kept, bounded by the new max - floor range.
            double maxCorrection = (nextMax != max) ? 0. : Math.max(0., nextMax - connectionRateLimitFloor);
            lastConnectionRateLimitCorrection = Math.min(maxCorrection, lastConnectionRateLimitCorrection);
            max = nextMax;
            // Recompute the current limit from the new bounds.
            connectionRateLimitCurrent = Math.max(connectionRateLimitFloor, max - lastConnectionRateLimitCorrection);
        }
    }

    public double current() {
        return connectionRateLimitCurrent;
    }

    protected double connectionRateThrottleEnableThreshold() {
        return connectionRateThrottleEnableThreshold;
    }

    protected Sensor connectionRateThrottleSensor() {
        return connectionRateThrottleSensor;
    }

    protected Sensor connectionRateLimitSensor() {
        return connectionRateLimitSensor;
    }


    /**
     * Reads the current p99 of the data-plane processor queue size from
     * {@link ProcessorQueueSizePercentiles} and nudges the connection rate
     * limit accordingly:
     *   - queue size at or above the backpressure threshold: tighten the limit
     *     by one adjustment step (more throttling), saturating at
     *     {@code max - floor} (limit cannot drop below the configured floor).
     *   - queue size below the threshold: relax the limit by one adjustment step
     *     toward the configured maximum, saturating at 0 (no correction).
     *
     * @return true if the correction changed, false otherwise.
     */
    protected boolean maybeAdjustConnectionRateQuota(ListenerName listener, Metrics metrics) {
        boolean changed = false;
        // False when tuning is disabled or when floor equals max, because then there is no range
        // to move within.
        if (connectionRateLimitFloor < max) {
            double queueSize = ProcessorQueueSizePercentiles
                    .dataPlaneQueueSize(metrics, PROCESSOR_QUEUE_SIZE_PERCENTILE, "listener", listener.value());
            double backpressureThreshold = 16.0;
            // Example with max 100, floor 20, step 10 and correction 75: tightening gives min(80,
            // 85) = 80, so the limit is 20. Relaxing gives 65, so the limit is 35.
            double nextConnectionRateLimitCorrection = (queueSize >= backpressureThreshold) ?
                // tighten the limit by one adjustment step (decrease the rate limit by connectionRateLimitAdjustmentStep)
                Math.min(Math.max(max - connectionRateLimitFloor, 0.), lastConnectionRateLimitCorrection + connectionRateLimitAdjustmentStep) :
                // relax the limit (increase the rate limit by connectionRateLimitAdjustmentStep)
                Math.max(0., lastConnectionRateLimitCorrection - connectionRateLimitAdjustmentStep);
            logger.debug("queueSize({})={}, lastConnectionRateLimitCorrection={}",
                    PROCESSOR_QUEUE_SIZE_PERCENTILE, queueSize, nextConnectionRateLimitCorrection);
            // At either saturation point the correction is unchanged, so nothing is written and
            // false is returned.
            if (nextConnectionRateLimitCorrection != lastConnectionRateLimitCorrection) {
                lastConnectionRateLimitCorrection = nextConnectionRateLimitCorrection;
                // Set new current max after correction
                // Result should be:
                // - Always >= connectionRateLimitFloor
                connectionRateLimitCurrent = Math.max(max - nextConnectionRateLimitCorrection, connectionRateLimitFloor);
                changed = true;
            }
        }
        return changed;
    }
}
