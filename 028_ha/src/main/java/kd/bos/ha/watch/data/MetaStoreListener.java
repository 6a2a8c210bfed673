package kd.bos.ha.watch.data;

import java.util.List;

import kd.bos.ha.watch.alarm.Alarm;

/**
 * Hears when the alarms are read again (their settings changed).
 */
public interface MetaStoreListener {

    void afterReloadAlarmList(List<Alarm> alarms);
}
