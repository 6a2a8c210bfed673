/*
 * Runs a subclass's doTask over and over on one daemon thread named after the service, started at
 * most once. The thread first waits getDelayStartMillis, then loops: run the task, sleep out the
 * rest of pauseMillis, and on failure log, wait a second and retry. An InterruptedException from
 * the delay, the task or a sleep ends the thread.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.pktemptable.utils.TimerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPKTempTableDaemonService implements PKTempTableDaemonService {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected final Thread mainThread;

    protected final String threadName;

    protected final AtomicBoolean serviceStart = new AtomicBoolean(false);

    protected void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public AbstractPKTempTableDaemonService(String threadName) {
        this.threadName = threadName;
        Runnable runnable = new PKTempTableRequestContextRunnable(() -> {
            // A zero or negative delay starts the loop at once.
            if (getDelayStartMillis() > 0) {
                try {
                    sleep(getDelayStartMillis());
                } catch (InterruptedException e) {
                    log.warn("PKTempTableTask:{} delay start has interrupted.", threadName);
                    return;
                }
            }
            while (true) {
                try {
                    final TimerUtil.Timer timer = TimerUtil.newTimer();
                    try {
                        doTask();
                    } finally {
                        // Example: a 1000 ms pause and a task taking 300 ms sleep 700 ms, so runs
                        // start about once a second; a task taking 1500 ms sleeps just 1 ms.
                        final long cost = timer.cost(), pause = pauseMillis();
                        if (cost < pause) {
                            sleep(pause - cost);
                        } else {
                            //Pause at least one millisecond.
                            sleep(1);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("PKTempTableTask:{} execute exception,msg: {}", threadName, ex.getMessage(), ex);
                    // An interrupt during the pause sleep in the finally block also lands here, so
                    // interrupting the thread stops the service.
                    if (ex instanceof InterruptedException) {
                        return;
                    }
                    try {
                        sleep(1000);
                    } catch (Exception exception) {
                        DiscardUtil.discard();
                    }
                }
            }
        });
        mainThread = new Thread(runnable);
        mainThread.setDaemon(true);
        mainThread.setName(threadName);
    }

    @Override
    public void start() {
        final TimerUtil.Timer timer = TimerUtil.newTimer();
        // The CAS keeps a second start from calling Thread.start again, which would throw
        // IllegalThreadStateException.
        if (serviceStart.compareAndSet(false, true)) {
            mainThread.start();
            log.info("PKTempTableTask:{} start cost:{}ms", threadName, timer.cost());
        }
    }

    protected abstract void doTask() throws InterruptedException;

    protected abstract long pauseMillis();

    protected abstract long getDelayStartMillis();
}
