/*
 * Static factories for CheckResult. error fixes the level at LEVEL_ERROR, while ofResult takes any
 * level.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import kd.bos.eye.api.healthcheck.spi.CheckResult;

/**
 * Results of the component checks.
 */
public class ComponentCheckResult {

    public static CheckResult ofResult(String name, String type, String msg, int level) {
        return new CheckResult(name, type, msg, level);
    }

    public static CheckResult error(String name, String type, String msg) {
        return new CheckResult(name, type, msg, CheckResult.LEVEL_ERROR);
    }
}
