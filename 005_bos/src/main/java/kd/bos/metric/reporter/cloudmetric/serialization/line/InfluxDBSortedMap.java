/*
 * Sorted String-to-String map whose keys iterate in natural String order.
 */
package kd.bos.metric.reporter.cloudmetric.serialization.line;

import java.util.TreeMap;

public class InfluxDBSortedMap extends TreeMap<String, String> {

    private static final long serialVersionUID = -7218529992523196655L;
}
