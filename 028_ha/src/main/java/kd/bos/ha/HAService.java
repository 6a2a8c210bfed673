/*
 * Registers the HA HTTP handlers and the eye monitor handlers, then starts the watch server only
 * when the ha.watch.monitor system property enables it. start and stop each re-read that property,
 * and the volatile flag records whether the watch server is running, so repeated start or stop
 * calls return early.
 */
package kd.bos.ha;

import java.io.StringReader;
import java.util.Properties;

import kd.bos.framework.lifecycle.Service;
import kd.bos.ha.http.service.HAHttpRegisty;
import kd.bos.ha.http.service.api.HAEyeHttpRegister;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HAService  implements Service {


    private static Log logger = LogFactory.getLog(HAService.class);
    private static final String CONFIG_KEY_MONITOR = "ha.watch.monitor";


    /**
     * Set only after the watch server starts and cleared only after it stops; volatile so
     * isStarted sees the latest value from any thread.
     */
    private volatile boolean isStartedFlag = false;

    public String getName(){
        return "HAService";
    }

    public boolean isStarted(){
        return isStartedFlag;
    }

    public void start(){
        if(isStartedFlag){
            return;
        }
        // Both registrations run before the enable check, so the HTTP handlers are installed even
        // when watching is off.
        HAHttpRegisty.register();
        // register apis to EyeServer
        HAEyeHttpRegister.register();
        // watch
        if(this.getWatchIsEnabled()){
            WatchServer.getInstance().start();
            isStartedFlag = true;
            logger.info("HaWatchService Started successfully");
        }
    }

    public void stop() {
        if(!isStartedFlag) {
            return;
        }
        // watch
        if(this.getWatchIsEnabled()){
            WatchServer.getInstance().stop();
            isStartedFlag = false;
            logger.info("HaWatchService Stopped");
        }
    }

    private boolean getWatchIsEnabled(){
        String config = System.getProperty(CONFIG_KEY_MONITOR);
        try {
            if(config == null){
                return false;
            }
            Properties props = new Properties();
            // The property value is parsed as properties text, so "enable=true" gives true. A
            // missing property, a missing enable key or any value other than true gives false, and
            // a load failure is logged and also gives false.
            props.load(new StringReader(config));
            return Boolean.parseBoolean(props.getProperty("enable", "false"));
        } catch (Exception ex) {
            logger.error("HaWatchService-ha.watch.monitor configure error:" + ex.getMessage(), ex);
            return false;
        }
    }
}
