package kd.bos.ha.watch.alarm;

/**
 * An alarm's state: OK, ALARM (its condition holds) or INSUFFICIENT_DATA (no value of its metric).
 */
public enum AlarmState {
    OK, ALARM, INSUFFICIENT_DATA
}
