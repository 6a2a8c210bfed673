package kd.bos.fulltext;

import java.util.List;
import java.util.Map;

/**
 * Reads the state of indexed properties and the number of indexed rows.
 */
public interface FullTextMonitor {

	List<MonitorValue> getMonitorValue(String entityName, MatchProperty mp);

	Map<String, List<MonitorValue>> entityNamesMonitor(String... entityNames);

	Map<String, Integer> getCount(String... entityNames);
}
