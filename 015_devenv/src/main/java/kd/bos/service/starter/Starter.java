package kd.bos.service.starter;

import java.util.concurrent.CountDownLatch;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.framework.lifecycle.services.ConfigurationService;

/**
 * The service node of a development start (no web server): loads the cluster's settings, starts
 * the lifecycle services, then tells the caller. The process keeps running until it is ended,
 * which stops the services.
 */
public class Starter {
    private static final CountDownLatch end = new CountDownLatch(1);
    private static boolean started;

    private Starter() {
    }

    public static synchronized void start(Runnable onStarted) {
        new ConfigurationService().start();
        LifecycleManager.start();
        if (!started) {
            started = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                LifecycleManager.stop();
                end.countDown();
            }, "mservice-stop"));
            new Thread(() -> {
                try {
                    end.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "mservice-keepalive").start();
        }
        onStarted.run();
    }
}
