/*
 * Plain bean for one row of action history. WatchServer writes one row through
 * MetaStore.addAlarmActionHistory for each action it tries. getAlarmActionAllHistory takes
 * actionResult and actionType as parameters when returning such rows.
 */
package kd.bos.ha.watch.data;

import java.util.Date;

/**
 * A run of an alarm's action.
 */
public class AlarmActionHistory {
    private String category;
    private String metricName;
    private String alarmName;
    /**
     * Action.name of the action that ran.
     */
    private String actionName;
    private String actionType;
    /**
     * An ActionResultEnum name, Success or Error. WatchServer also writes Error when no ActionSpi
     * exists for the type.
     */
    private String actionResult;
    /**
     * The spi's message: empty on success, the failure text otherwise, or "no action type ..." for
     * an unknown type.
     */
    private String actionDesc;
    private Date timestamp;
    /**
     * The metric value as text, "null" when the metric could not be read.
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

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionResult() {
        return actionResult;
    }

    public void setActionResult(String actionResult) {
        this.actionResult = actionResult;
    }

    public String getActionDesc() {
        return actionDesc;
    }

    public void setActionDesc(String actionDesc) {
        this.actionDesc = actionDesc;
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
