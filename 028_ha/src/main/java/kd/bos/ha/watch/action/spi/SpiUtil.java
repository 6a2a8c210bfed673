/*
 * Builds the one-line alarm description that EmailSpi and SmsSpi send.
 */
package kd.bos.ha.watch.action.spi;

import java.text.SimpleDateFormat;

import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.instance.Instance;

/**
 * Texts of the actions' notices.
 */
public class SpiUtil {

    /**
     * The alarm and what set it off: node, alarm, metric, statistic, value against the threshold, state and time.
     */
    public static String GetAlarmMsgDesc(ActionTriggerData triggerData, Alarm alarm) {
        StringBuilder sb = new StringBuilder();
        // A null statistic leaves an empty slot, so the text then has two spaces before the value.
        sb.append("[").append(Instance.getAppName()).append("/").append(Instance.getInstanceId()).append("] alarm ")
                .append(alarm.getName()).append(": ").append(alarm.getCategory()).append(".")
                .append(alarm.getMetricName()).append(" ")
                .append(alarm.getStatistic() == null ? "" : alarm.getStatistic().getDesc()).append(" ");
        // Without trigger data the text ends after the statistic. Otherwise it adds, for example,
        // "95.0 > 90.0, state ALARM"; the NaN that WatchServer passes when there is no data prints
        // as NaN.
        if (triggerData != null) {
            sb.append(triggerData.getValue()).append(" ").append(alarm.getComparison()).append(" ")
                    .append(alarm.getThreshold()).append(", state ").append(triggerData.getState());
            if (triggerData.getTimestamp() != null) {
                // A new format per call avoids sharing SimpleDateFormat, which is not thread-safe;
                // the JVM's default time zone applies.
                sb.append(", at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(triggerData.getTimestamp()));
            }
        }
        return sb.toString();
    }
}
