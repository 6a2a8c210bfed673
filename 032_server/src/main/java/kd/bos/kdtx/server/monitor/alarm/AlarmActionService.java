package kd.bos.kdtx.server.monitor.alarm;

/**
 * Raises an alarm about a transaction the recovery tasks cannot finish.
 */
public interface AlarmActionService {

    /**
     * @param phone   the scene's contact phone (may be empty)
     * @param message the alarm text
     */
    void doAlarm(String phone, String message);
}
