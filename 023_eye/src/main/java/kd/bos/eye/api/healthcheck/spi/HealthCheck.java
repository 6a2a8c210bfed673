package kd.bos.eye.api.healthcheck.spi;

import java.util.List;

/**
 * A component's health check (DB, MQ, ...): one result per server it probes.
 */
public interface HealthCheck {

    List<CheckResult> check();

    /**
     * The level of a probe's cost: 0 (healthy) under monitor.healthcheck.warnMs (1000 ms), 1 (slow)
     * under monitor.healthcheck.errorMs (5000 ms), else 2.
     */
    static int getLevel(long costMillis) {
        if (costMillis < Long.getLong("monitor.healthcheck.warnMs", 1000L)) {
            return CheckResult.LEVEL_OK;
        }
        return costMillis < Long.getLong("monitor.healthcheck.errorMs", 5000L) ? CheckResult.LEVEL_WARN
                : CheckResult.LEVEL_ERROR;
    }
}
