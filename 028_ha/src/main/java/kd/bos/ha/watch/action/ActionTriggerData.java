package kd.bos.ha.watch.action;

import java.util.Date;

import kd.bos.ha.watch.alarm.AlarmState;

/**
 * What set an action off: the metric's value, the alarm's new state and when.
 */
public class ActionTriggerData {
    private double value;
    private AlarmState state;
    private Date timestamp;


    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
