package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.List;

/**
 * Delivers one report's measurements, each an InfluxDB line-protocol line.
 */
public interface Sender {
    void send(List<String> lines) throws Exception;
}
