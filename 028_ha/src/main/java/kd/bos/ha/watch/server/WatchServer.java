/*
 * Runs the alarm loop on one daemon thread. start builds the ZKMetaStore and schedules checkAll,
 * which copies the alarm list and calls check for each alarm. check reads the metric, decides the
 * state with exceeds and records a change. It then runs the matching actions through the ActionSpi
 * map and records each run.
 */
package kd.bos.ha.watch.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.action.spi.EmailSpi;
import kd.bos.ha.watch.action.spi.SmsSpi;
import kd.bos.ha.watch.action.spi.StopServiceSpi;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.Statistic;
import kd.bos.ha.watch.data.MetaStore;
import kd.bos.ha.watch.data.ZKMetaStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JmxUtils;

/**
 * The HA watch: every "interval" seconds of ha.watch.monitor (30) checks each alarm of
 * ha.watch.alarmlist against its metric, read over JMX from
 * {@code <category>:name=<category>.<metricName>} (Count for Count and Sum, Mean for Average, Max, Min;
 * else Value). When an alarm's state changes its actions for that state run; while it stays in
 * ALARM they run again once its silent period (seconds) has passed.
 */
public class WatchServer {
    private static final Log logger = LogFactory.getLog(WatchServer.class);
    private static final WatchServer INSTANCE = new WatchServer();

    private ScheduledExecutorService executor;
    private MetaStore metaStore;
    private final Map<String, ActionSpi> spis = new HashMap<>();

    private WatchServer() {
        for (ActionSpi spi : new ActionSpi[] { new StopServiceSpi(), new SmsSpi(), new EmailSpi() }) {
            spis.put(spi.getType(), spi);
        }
        // ServiceLoader entries are put after the built-ins, so a loaded spi with the same type as
        // a built-in replaces it.
        ServiceLoader.load(ActionSpi.class).forEach(spi -> spis.put(spi.getType(), spi));
    }

    public static WatchServer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        metaStore = new ZKMetaStore();
        // Daemon thread, so the watch does not keep the JVM alive on its own.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ha-watch");
            t.setDaemon(true);
            return t;
        });
        long interval = getInterval();
        // The first pass comes one interval after start. The fixed delay counts from the end of a
        // pass, so passes do not overlap. scheduleWithFixedDelay rejects an interval of 0 or below
        // with IllegalArgumentException.
        executor.scheduleWithFixedDelay(this::checkAll, interval, interval, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a pass in progress; clearing the field lets a later start
            // build a fresh store and executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    private static long getInterval() {
        try {
            Properties props = new Properties();
            // An unset property reads as empty text, so the interval falls to 30; an unparsable
            // number is caught and also gives 30.
            props.load(new StringReader(System.getProperty("ha.watch.monitor", "")));
            return Long.parseLong(props.getProperty("interval", "30"));
        } catch (Exception e) {
            return 30L;
        }
    }

    /**
     * Checks every alarm once.
     */
    public void checkAll() {
        List<Alarm> alarms;
        try {
            // The loop runs over a copy, so changes to the store's list during the pass don't
            // affect it. If start never ran, the null metaStore throws here and the exception is
            // logged.
            alarms = new ArrayList<>(metaStore.getAlarms());
        } catch (Exception e) {
            logger.error("HaWatch--load alarms error", e);
            return;
        }
        for (Alarm alarm : alarms) {
            try {
                check(alarm);
            } catch (Exception e) {
                logger.error("HaWatch--check alarm " + alarm.getName() + " error", e);
            }
        }
    }

    private void check(Alarm alarm) {
        Double value = readMetric(alarm);
        // No readable value gives INSUFFICIENT_DATA. Otherwise, for example, 95 with ">" and
        // threshold 90 gives ALARM, while 85 gives OK.
        AlarmState state = value == null ? AlarmState.INSUFFICIENT_DATA
                : (exceeds(value, alarm.getComparison(), alarm.getThreshold()) ? AlarmState.ALARM : AlarmState.OK);
        Date now = new Date();
        AlarmData data = metaStore.getAlarmData(alarm.getCategory(), alarm.getMetricName(), alarm.getName());
        // Compared with the state carried by the Alarm from the store. A change records the new
        // state, a history row and the state time before any action runs.
        boolean changed = state != alarm.getState();
        if (changed) {
            metaStore.updateAlarmState(alarm.getCategory(), alarm.getMetricName(), alarm.getName(), state, now);
            metaStore.addAlarmStateHistory(alarm.getCategory(), alarm.getMetricName(), alarm.getName(),
                    state.name(), "value " + value, now, String.valueOf(value));
            data.setLastStateTime(now.getTime());
            metaStore.saveAlarmStateTime(data);
        }
        // Example: silent period 60 and last run at 1,000,000 ms. A check at 1,059,999 waits,
        // while one at 1,060,000 reruns.
        boolean silentOver = state == AlarmState.ALARM && alarm.getSilentPeriod() > 0
                && now.getTime() - data.getLastActionTime() >= alarm.getSilentPeriod() * 1000L;
        if (!changed && !silentOver) {
            return;
        }
        // Actions are picked for the new state, so a change back to OK or to INSUFFICIENT_DATA
        // runs that state's actions too.
        List<Action> actions = metaStore.getAlarmActionsByState(alarm, state);
        if (actions == null || actions.isEmpty()) {
            return;
        }
        ActionTriggerData trigger = new ActionTriggerData();
        trigger.setValue(value == null ? Double.NaN : value);
        trigger.setState(state);
        trigger.setTimestamp(now);
        for (Action action : actions) {
            // Actions run one after another on the watch thread. A missing type is recorded as
            // Error without stopping the loop.
            ActionSpi spi = spis.get(action.getActionType());
            String result;
            String desc;
            if (spi == null) {
                result = "Error";
                desc = "no action type " + action.getActionType();
            } else {
                ActionExecResult r = spi.execute(action, trigger, alarm);
                result = r.getResult().name();
                desc = r.getMessage();
            }
            metaStore.addAlarmActionHistory(alarm.getCategory(), alarm.getMetricName(), alarm.getName(),
                    action.getName(), action.getActionType(), result, desc, now, String.valueOf(value));
        }
        // Set after all actions whatever their results, which restarts the silent period. It is
        // not touched when no action was found.
        data.setLastActionTime(now.getTime());
        metaStore.saveAlarmActionTime(data);
    }

    private static Double readMetric(Alarm alarm) {
        // Example: category jvm and metric heap give "jvm:name=jvm.heap".
        String objectName = alarm.getCategory() + ":name=" + alarm.getCategory() + "." + alarm.getMetricName();
        Statistic statistic = alarm.getStatistic() == null ? Statistic.Count : alarm.getStatistic();
        String attribute;
        switch (statistic) {
            case Average:
                attribute = "Mean";
                break;
            case Max:
                attribute = "Max";
                break;
            case Min:
                attribute = "Min";
                break;
            default:
                attribute = "Count";
        }
        Object v = JmxUtils.getAtt(objectName, attribute);
        // If the chosen attribute gives no Number, the plain Value attribute is tried. If neither
        // gives one, the result is null, which check turns into INSUFFICIENT_DATA.
        if (!(v instanceof Number)) {
            v = JmxUtils.getAtt(objectName, "Value");
        }
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    static boolean exceeds(double value, String comparison, double threshold) {
        if (comparison == null) {
            return value > threshold;
        }
        // Trimmed, so " >= " matches. Unknown text falls to >, so "=" with 90 against 90 gives
        // false.
        switch (comparison.trim()) {
            case ">=":
                return value >= threshold;
            case "<":
                return value < threshold;
            case "<=":
                return value <= threshold;
            default:
                return value > threshold;
        }
    }
}
