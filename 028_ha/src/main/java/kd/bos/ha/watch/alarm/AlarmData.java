/*
 * Per-alarm timestamps that WatchServer reads and updates on each check. They are saved back
 * through MetaStore.saveAlarmActionTime and saveAlarmStateTime.
 */
package kd.bos.ha.watch.alarm;

/**
 * What the watch keeps of an alarm between checks: when its actions last ran and its state last
 * changed (ms).
 */
public class AlarmData {
    private final String category;
    private final String metricName;
    private final String alarmName;
    /**
     * Epoch milliseconds, 0 until set; a 0 makes WatchServer's silent-period test pass at once.
     */
    private long lastActionTime;
    private long lastStateTime;

    public AlarmData(String category, String metricName, String alarmName) {
        this.category = category;
        this.metricName = metricName;
        this.alarmName = alarmName;
    }

    /**
     * Example: ("jvm", "heap", "high") gives "jvm|heap|high".
     */
    public static String GetCacheKey(String category, String metricName, String alarmName) {
        return category + "|" + metricName + "|" + alarmName;
    }

    public String getCategory() {
        return category;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    public void setLastActionTime(long lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    public long getLastStateTime() {
        return lastStateTime;
    }

    public void setLastStateTime(long lastStateTime) {
        this.lastStateTime = lastStateTime;
    }
}
