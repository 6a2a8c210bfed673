/*
 * Plain bean holding one alarm definition plus its current state. WatchServer builds the JMX
 * object name from category and metricName and picks the attribute from statistic. It feeds
 * comparison and threshold to WatchServer.exceeds and uses silentPeriod for repeat runs; MetaStore
 * resolves the action lists.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;
import java.util.List;

import kd.bos.ha.watch.action.Action;

/**
 * An alarm on a metric: the metric's statistic compared (comparison &gt;, &gt;=, &lt;, &lt;=) with the threshold; its state, its actions (own ones and those of ha.watch.actionlist named by actionRefs), and the silent period (seconds) between two runs of its actions.
 */
public class Alarm {
    private String name;
    private String category;
    private String metricName;
    /**
     * Null is read as Count by WatchServer.readMetric and prints as an empty slot in SpiUtil's
     * text.
     */
    private Statistic statistic;
    /**
     * Trimmed before matching; null or any text other than >=, < and <= is treated as >.
     */
    private String comparison;
    private double threshold;
    /**
     * Zero or below turns off repeat runs, so actions then run only on a state change. With 300,
     * ALARM actions run again at the first check at least 300 seconds after the last run, for as
     * long as the alarm holds.
     */
    private int silentPeriod;
    /**
     * Starts at OK, so on an alarm whose state was never set, a first check finding ALARM or
     * INSUFFICIENT_DATA counts as a change.
     */
    private AlarmState state = AlarmState.OK;
    private Date stateUpdatedTimestamp;
    private List<Action> actions;
    /**
     * Names of actions defined elsewhere; MetaStore joins them with the alarm's own actions.
     */
    private List<String> actionRefs;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public Statistic getStatistic() {
        return statistic;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public int getSilentPeriod() {
        return silentPeriod;
    }

    public void setSilentPeriod(int silentPeriod) {
        this.silentPeriod = silentPeriod;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public Date getStateUpdatedTimestamp() {
        return stateUpdatedTimestamp;
    }

    public void setStateUpdatedTimestamp(Date stateUpdatedTimestamp) {
        this.stateUpdatedTimestamp = stateUpdatedTimestamp;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public List<String> getActionRefs() {
        return actionRefs;
    }

    public void setActionRefs(List<String> actionRefs) {
        this.actionRefs = actionRefs;
    }
}
