package kd.bos.kdtx.server.monitor.alarm;

import kd.bos.kdtx.common.exception.ExceptionLogger;

/**
 * The alarm service of the recovery tasks: the alarm goes to the error log with the scene's
 * contact phone.
 */
public class AlarmActionServiceFactory {

    private static final AlarmActionService ALARM_SERVICE = (phone, message) ->
            ExceptionLogger.error(AlarmActionServiceFactory.class, "kdtx alarm [phone: " + phone + "] " + message);

    public static AlarmActionService getAlarmService() {
        return ALARM_SERVICE;
    }
}
