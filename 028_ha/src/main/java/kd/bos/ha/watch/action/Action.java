/*
 * Plain bean for one alarm action. WatchServer picks the ActionSpi whose getType equals
 * actionType, and EmailSpi and SmsSpi parse config as JSON into StopServiceSpiConfig.
 */
package kd.bos.ha.watch.action;

import kd.bos.ha.watch.alarm.AlarmState;

/**
 * An alarm's action: its type (an ActionSpi's, e.g. StopService), its settings (JSON), the alarm state it runs on (or always, when sysDefault) and its alarm.
 */
public class Action {
    /**
     * Copied into each AlarmActionHistory row as actionName, so it tells apart the runs of one
     * alarm's different actions.
     */
    private String name;
    private String actionType;
    /**
     * JSON text: EmailSpi reads its mail field and SmsSpi its phone field. If that parse throws,
     * those actions report Error.
     */
    private String config;
    private AlarmState state;
    private boolean sysDefault;
    /**
     * Together with category and metricName, names the owning alarm by the same triple that
     * AlarmData.GetCacheKey joins.
     */
    private String alarmName;
    private String category;
    private String metricName;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public boolean isSysDefault() {
        return sysDefault;
    }

    public void setSysDefault(boolean sysDefault) {
        this.sysDefault = sysDefault;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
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
}
