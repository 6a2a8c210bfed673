/*
 * Plain bean for one row of state history, written by WatchServer through
 * MetaStore.addAlarmStateHistory each time an alarm's state changes.
 */
package kd.bos.ha.watch.data;

import java.util.Date;

/**
 * A change of an alarm's state.
 */
public class AlarmStateHistory {
    private String category;
    private String metricName;
    private String alarmName;
    /**
     * An AlarmState name such as ALARM.
     */
    private String state;
    /**
     * WatchServer writes "value " plus the metric, for example "value 95.0", or "value null" when
     * the metric was unread.
     */
    private String reason;
    private Date timestamp;
    /**
     * The same value as in reason, without the prefix.
     */
    private String currData;


    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getCurrData() {
        return currData;
    }

    public void setCurrData(String currData) {
        this.currData = currData;
    }
}
