/*
 * Holds alarm and action metadata in memory, parsed from the ha.watch.alarmlist and
 * ha.watch.actionlist system properties, and keeps per-alarm runtime data in a Guava cache. The
 * constructor registers change observers for both keys before the first load; each change reruns
 * the load and passes the resulting alarm list to every registered listener. Lookups scan the
 * current list linearly by category, metric and name, while state updates mutate the Alarm objects
 * in place. History entries are only written to the log.
 */
package kd.bos.ha.watch.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ZKMetaStore implements MetaStore {
    private static final String CONFIGKEY_ALARMS = "ha.watch.alarmlist";
    private static final String CONFIGKEY_ACTIONS = "ha.watch.actionlist";
    private static Log logger = LogFactory.getLog(ZKMetaStore.class);
    /**
     * A HashSet, so adding the same listener twice registers it once and it is notified once per
     * reload.
     */
    private Set<MetaStoreListener> listenerList = new HashSet<>();
    /**
     * Replaced wholesale on each successful load, never cleared; getAlarms hands out this same
     * list, so a caller keeps the old list after a reload.
     */
    private List<Alarm> alarmList = new ArrayList<>();
    /**
     * Entries expire an hour after their last read or write, so AlarmData untouched for 3600
     * seconds is dropped and the next getAlarmData starts from a fresh object.
     */
    private Cache<String, AlarmData> alarmDataCache =  CacheBuilder.newBuilder().expireAfterAccess(3600L,
            TimeUnit.SECONDS).build();

    public ZKMetaStore()
    {
        initAlarmConfigListener();
        loadMetaData();
    }

    @Override
    public void addListener(MetaStoreListener listener) {
        listenerList.add(listener);
    }

    @Override
    public void removeListener(MetaStoreListener listener) {
        listenerList.remove(listener);
    }

    @Override
    public void reloadMetaData() {
        loadMetaData();
        for (MetaStoreListener l : listenerList)
        {
            l.afterReloadAlarmList(alarmList);
        }
    }

    private void loadMetaData() {
        List<Alarm> alarms = getAlarmsFromJson();
        // Null means the property was empty or parsing failed, so the last good alarm list stays
        // in effect.
        if (alarms != null)
        {
            alarmList = alarms;
        }
    }

    @Override
    public boolean getAlarmEnabled(String category, String metricName) {

        // Matches on category and metric only; any alarm for that pair counts, whatever its name
        // or state.
        return alarmList.stream().filter(
                s-> (s.getCategory().equals(category) &&
                        s.getMetricName().equals(metricName))
        ).count() > 0;
    }

    @Override
    public List<Alarm> getAlarms() {
        return alarmList;
    }

    @Override
    public Alarm getAlarm(String category, String metricName, String alarmName) {
        // Returns the first alarm matching all three keys, or null when none does.
        Optional<Alarm> alarm = alarmList.stream().filter(
                s -> (s.getCategory().equals(category) && s.getMetricName().equals(metricName)
                && s.getName().equals(alarmName))
        ).findFirst();
        if (alarm.isPresent())
        {
            return alarm.get();
        }
        return null;
    }

    @Override
    public Action getAlarmAction(Alarm alarm, String actionName) {
        // A null alarm, a missing action list and an unknown action name all give null.
        if (alarm != null && alarm.getActions() != null)
        {
            Optional<Action> action =
                    alarm.getActions().stream().filter(s -> s.getName().equals(actionName)).findFirst();
            if (action.isPresent())
            {
                return action.get();
            }
            return null;
        }
        return null;
    }

    @Override
    public List<Action> getAlarmActions(Alarm alarm) {
        if (alarm != null && alarm.getActions() != null)
        {
            return alarm.getActions();
        }
        return null;
    }

    @Override
    public List<Action> getAlarmActionsByState(Alarm alarm, AlarmState state) {
        List<Action> lstActions = getAlarmActions(alarm);
        // Builds a new list holding the actions for the requested state plus every system default
        // action; a null action list passes through as null.
        if (lstActions != null)
        {
            lstActions = lstActions.stream().filter(
                    s-> s.getState() == state || s.isSysDefault()).collect(Collectors.toList());
        }
        return lstActions;
    }

    @Override
    public boolean updateAlarmState(String category, String metricName, String name, AlarmState state,
                                    Date stateUpdatedTimestamp) {
        // The state is written onto the Alarm held in alarmList; a later reload replaces it with a
        // freshly parsed object, so the update does not survive a config change.
        Alarm alarm = getAlarm(category, metricName, name);
        if (alarm != null)
        {
            alarm.setState(state);
            alarm.setStateUpdatedTimestamp(stateUpdatedTimestamp);
            return true;
        }
        return false;
    }

    @Override
    public AlarmData getAlarmData(String category, String metricName, String alarmName) {

        String cacheKey = AlarmData.GetCacheKey(category, metricName, alarmName);
        AlarmData alarmData = alarmDataCache.getIfPresent(cacheKey);
        // A miss returns a new AlarmData without caching it; it is stored only when passed to
        // saveAlarmActionTime or saveAlarmStateTime.
        if (alarmData == null)
        {
            alarmData = new AlarmData(category, metricName, alarmName);
        }

        return alarmData;
    }

    private void initAlarmConfigListener()
    {
        // Both keys trigger the same full reload, so changing either list re-reads both; the
        // callback ignores the new value and reads the system properties again.
        ConfigurationUtil.observeChange(CONFIGKEY_ALARMS,
                (key, newValue) -> reloadMetaData());
        ConfigurationUtil.observeChange(CONFIGKEY_ACTIONS,
                (key, newValue) -> reloadMetaData());
    }

    @Override
    public void saveAlarmActionTime(AlarmData alarmData) {
        putAlarmDataToCache(alarmData);
    }

    @Override
    public void saveAlarmStateTime(AlarmData alarmData) {
        putAlarmDataToCache(alarmData);
    }

    @Override
    public void addAlarmStateHistory(String category, String metricName, String name,
                                     String state, String reason, Date timestamp, String currData) {
        // Only logs; the reason and timestamp arguments are not written.
        logger.info("HaWatch--Add AlarmStateHistory-category:" + category
                + ",metric:" + metricName + ",alarmName:" + name
                +",state:" + state
                + ",currData:" + currData);
    }

    @Override
    public void addAlarmActionHistory(String category, String metricName, String alarmName,
                                      String actionName, String actionType, String actionResult,
                                      String actionDesc, Date timestamp, String currData) {
        // Only logs; actionResult and timestamp are not included.
        logger.info("HaWatch--Add AlarmActionHistory-category:" + category
                + ",metric:" + metricName
                + ",alarmName:" + alarmName
                + ",actionName:" + actionName
                + ",actionType:" + actionType
                + ",currData:" + currData
                + ",actionDesc:" + actionDesc);
    }

    @Override
    public List<AlarmStateHistory> getAlarmStateAllHistory(String category, String metricName, String alarmName, String state) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AlarmActionHistory> getAlarmActionAllHistory(String category, String metricName, String alarmName, String actionResult, String actionType) {
        throw new UnsupportedOperationException();
    }

    private List<Alarm> getAlarmsFromJson()
    {
        String alarmJson = System.getProperty(CONFIGKEY_ALARMS);
        // An empty alarm property yields null, and the actions property is then never read.
        if (StringUtils.isEmpty(alarmJson))
        {
            return null;
        }
        try
        {
            List<Action> lstActionRef = null;
            String actionJson = System.getProperty(CONFIGKEY_ACTIONS);
            if (!StringUtils.isEmpty(actionJson)) {
                // lstActionRef is used below only to decide whether any ref can resolve at all.
                lstActionRef = (List) JSONUtils.cast(actionJson, true,
                        List.class, new Class[]{Action.class});
            }

            //Replace slientPeriod => silentPeriod,仅保持对旧版配置文件的兼容
            String newAlarmJson = getCompatibleAlarmList(alarmJson);

            //Load alarm list
            List<Alarm> lstAlarms = (List) JSONUtils.cast(newAlarmJson, true,
                    List.class, new Class[]{Alarm.class});
            // An unresolved ref throws, and the exception is caught below, so one bad ref discards
            // the whole list and the previous alarms stay loaded.
            for (Alarm alarm : lstAlarms)
            {
              // Alarms without inline actions get an empty list so that referenced actions can be
              // appended.
              if (alarm.getActions() == null) {
                  alarm.setActions(new ArrayList<>());
              }
              if (alarm.getActionRefs() != null)
              {
                for (String actionRefName : alarm.getActionRefs())
                {
                    // Refs are matched by action type, not by name, and the first match wins. The
                    // action list is parsed again per ref, so each alarm gets its own Action object.
                    Action action = getActionRefByActionType(lstActionRef == null ? null
                            : (List) JSONUtils.cast(actionJson, true, List.class, new Class[]{Action.class}),
                            actionRefName);
                    if (action == null)
                    {
                        throw new RuntimeException("Cannot found action:"
                                + actionRefName + " in actionlist");
                    }

                    alarm.getActions().add(action);
                }
              }
              for (Action action : alarm.getActions())
              {
                  // This stamps each action with its owning alarm.
                  action.setAlarmName(alarm.getName());
                  action.setCategory(alarm.getCategory());
                  action.setMetricName(alarm.getMetricName());
              }
            }

            return lstAlarms;
        }catch (Exception e)
        {
            // Logs the raw alarm JSON with the exception and falls through to return null.
            logger.error("HaWatch--Get Alarm data from json have an exception,"
                    + "json: " + alarmJson, e);
        }

        return null;
    }
    private Action getActionRefByActionType(List<Action> lstActionRef,String actionType)
    {
        // A null or empty list returns null, which the caller turns into a "Cannot found action"
        // error.
        if (lstActionRef == null || lstActionRef.size() == 0)
        {
            return null;
        }
        for (Action action : lstActionRef)
        {
            if (actionType.equals(action.getActionType()))
            {
                return action;
            }
        }
        return null;
    }

    private String getCompatibleAlarmList(String json)
    {
        //仅为了对旧版的兼容
        return json.replace("slientPeriod", "silentPeriod");
    }

    private void putAlarmDataToCache(AlarmData alarmData)
    {
        // Builds the same key as getAlarmData, so a saved object is what later reads return;
        // saving again for the same alarm replaces the earlier entry.
        String cacheKey = AlarmData.GetCacheKey(alarmData.getCategory(), alarmData.getMetricName(),
                alarmData.getAlarmName());
        alarmDataCache.put(cacheKey, alarmData);
    }
}
