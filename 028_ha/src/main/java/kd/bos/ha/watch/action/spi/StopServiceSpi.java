/*
 * Runs the "StopService" watch action: it parses the action's JSON config, logs the alarm that
 * triggered it, optionally sends SMS and email notices through SmsSpi and EmailSpi, then asks
 * ServerManagerImpl to stop the server. Config problems and runtime failures become an Error
 * ActionExecResult instead of propagating. The stop happens only after both notices return without
 * throwing.
 */
package kd.bos.ha.watch.action.spi;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.ha.manager.ServerManagerImpl;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class StopServiceSpi implements ActionSpi {
    private static Log logger = LogFactory.getLog(StopServiceSpi.class);

    @Override
    public String getType() {
        return "StopService";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        StopServiceSpiConfig spiConfig = null;
        try
        {
            spiConfig = getSpiConfig(action.getName(), action.getConfig());
        }catch (Exception ex)
        {
            // A config failure returns Error here, before any notice is sent or the server is
            // touched.
            logger.error(ex.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, ex.getMessage());
        }

        try
        {
            String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
            logger.warn("[==HaWatch-StopServiceSpi executed!==] Action: ["
                    + action.getName() + "], AlarmInfo:" + content);
            // The phone and mail fields only decide whether to notify; the Sms and Email spis
            // receive the full action and alarm.
            if (StringUtils.isNotEmpty(spiConfig.getPhone()))
            {
                //send sms
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, Resources.getString("触发StopService，原因：", "StopServiceSpi_0", "bos-ha", new Object[0]));
            }
            if (StringUtils.isNotEmpty(spiConfig.getMail()))
            {
                //send email
                EmailSpi emailSpi = new EmailSpi();
                emailSpi.execute(action, triggerData, alarm, Resources.getString("触发StopService，原因：", "StopServiceSpi_0", "bos-ha", new Object[0]));
            }

            ServerManager serverManager = new ServerManagerImpl();
            // Timeout is configured in seconds and passed in milliseconds, so 30 becomes 30000; an
            // exception from either notice above skips this stop and yields Error.
            serverManager.stopServer(spiConfig.getTimeout() * 1000);

            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        }catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            String msg = "Error exec StopService spi:" + ex.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    /**
     * Throws RuntimeException naming the action when the config is empty or cannot be read as
     * JSON; execute catches it.
     */
    private StopServiceSpiConfig getSpiConfig(String actionName, String configJson)
    {
        StopServiceSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson))
        {
            throw new RuntimeException(Resources.getString("StopServiceSpi-配置文件不能为空,action is ", "StopServiceSpi_1", "bos-ha", new Object[0]) + actionName);
        }
        try
        {
            apiConfig = JSONUtils.cast(configJson, StopServiceSpiConfig.class, true);
        } catch (IOException ex)
        {
           throw new RuntimeException("StopServiceSpi-Error reading json from action config, action is " + actionName, ex);
        }
        return apiConfig;
    }

}
