package kd.bos.ha.watch.action;

import kd.bos.ha.watch.alarm.Alarm;

/**
 * An action type of the watch (listed in META-INF/services/kd.bos.ha.watch.action.ActionSpi).
 */
public interface ActionSpi {

    String getType();

    ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm);
}
