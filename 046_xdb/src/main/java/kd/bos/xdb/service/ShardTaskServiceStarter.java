package kd.bos.xdb.service;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.framework.lifecycle.Service;

/**
 * Lifecycle service that starts and stops the node's ShardTaskService (the sharding move task
 * loop, which runs only with sharding enabled on nodes deploying xdb.mvtask.running.appid).
 */
public class ShardTaskServiceStarter implements Service {

    private final AtomicBoolean started = new AtomicBoolean();

    @Override
    public String getName() {
        return ShardTaskServiceStarter.class.getSimpleName();
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            ShardTaskService.get().start();
        }
    }

    @Override
    public void stop() {
        if (started.compareAndSet(true, false)) {
            ShardTaskService.get().stop();
        }
    }
}
