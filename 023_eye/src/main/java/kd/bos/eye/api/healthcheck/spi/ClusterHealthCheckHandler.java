/*
 * Builds its list of checks from the DB and MQ executors plus every HealthCheck that ServiceLoader
 * finds, runs each one, and collects their CheckResults. The response code is the highest level
 * seen (0, 1 or 2), and msg is success only when that level is 0.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.eye.api.healthcheck.spi.component.DBCheckExecutor;
import kd.bos.eye.api.healthcheck.spi.component.MqServerCheckExecutor;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The cluster's health check (v1): runs the DB and MQ checks and any HealthCheck listed in
 * META-INF/services; the answer's code is the worst level.
 */
public class ClusterHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<HealthCheck> checks = new ArrayList<>();
        checks.add(new DBCheckExecutor());
        checks.add(new MqServerCheckExecutor());
        // ServiceLoader.load is called on each request, so the providers are created anew every
        // time.
        ServiceLoader.load(HealthCheck.class).forEach(checks::add);
        List<CheckResult> results = new ArrayList<>();
        int worst = CheckResult.LEVEL_OK;
        for (HealthCheck check : checks) {
            try {
                for (CheckResult r : check.check()) {
                    results.add(r);
                    // Example: results at levels 0, 1 and 0 give worst = 1, so the code is 1 and
                    // the msg is unhealthy.
                    worst = Math.max(worst, r.getLevel());
                }
            } catch (Exception e) {
                // A check that throws is reported as one error result, named by its class's simple
                // name with type CHECK, and the loop goes on to the next check.
                results.add(new CheckResult(check.getClass().getSimpleName(), "CHECK", e.getMessage(), CheckResult.LEVEL_ERROR));
                worst = CheckResult.LEVEL_ERROR;
            }
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(worst);
        response.setMsg(worst == CheckResult.LEVEL_OK ? "success" : "unhealthy");
        response.setData(results);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
