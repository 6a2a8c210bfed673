/*
 * Sends an alarm notice as an HTTP JSON post to an SMS gateway. execute reads the gateway URL from
 * a system property and takes the phone from the action's JSON settings. It builds the text from
 * SpiUtil with an optional prefix and posts it through HttpClients.postjson.
 */
package kd.bos.ha.watch.action.spi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * Sends an alarm as a short message: posts {phone, content} (JSON) to the SMS gateway at
 * ha.watch.sms.url; the phone is the action's settings' "phone".
 */
public class SmsSpi implements ActionSpi {

    @Override
    public String getType() {
        return "Sms";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        return execute(action, triggerData, alarm, "");
    }

    /**
     * The prefix form lets a caller put text before the alarm description; the ActionSpi form
     * passes an empty one.
     */
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm, String prefix) {
        String url = System.getProperty("ha.watch.sms.url");
        if (url == null) {
            return ActionExecResult.WithResult(ActionResultEnum.Error, "ha.watch.sms.url is not set");
        }
        try {
            StopServiceSpiConfig config = JSONUtils.cast(action.getConfig(), StopServiceSpiConfig.class, true);
            Map<String, String> body = new HashMap<>(2);
            body.put("phone", config.getPhone());
            body.put("content", prefix + SpiUtil.GetAlarmMsgDesc(triggerData, alarm));
            HttpClients.postjson(url, new HashMap<>(), JSONUtils.toString(body), 5000, 10000);
            // Success means only that postjson returned without throwing; the gateway's reply is
            // not examined.
            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        } catch (Exception e) {
            // A failed settings parse or a failed post both come back as Error with the
            // exception's message.
            return ActionExecResult.WithResult(ActionResultEnum.Error, "send sms error: " + e.getMessage());
        }
    }
}
