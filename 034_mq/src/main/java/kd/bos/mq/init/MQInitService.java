package kd.bos.mq.init;

import kd.bos.framework.lifecycle.Service;

/**
 * The lifecycle service that runs MQInit when the node starts: the queues of mqqueueconfig.xml
 * with their consumers, the broadcast consumer, the sequential queues' elections.
 */
public class MQInitService implements Service {
    private boolean started;

    @Override
    public String getName() {
        return "MQInitService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        MQInit.init();
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }
}
