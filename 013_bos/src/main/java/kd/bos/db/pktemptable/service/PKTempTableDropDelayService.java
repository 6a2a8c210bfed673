/*
 * Retries failed drops. After a one-minute start delay, doTask runs every minute and tries each
 * queued request once. A request that fails again goes back to the tail until its creation time is
 * older than the configured retry timeout; then it is logged and no longer tried.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * Tries the failed drops again every minute, each for up to db.temptable.drop_retry_timeout_minute
 * after it was asked; a table given up stays in the meta table for the clear service.
 */
public class PKTempTableDropDelayService extends AbstractPKTempTableDaemonService {
    private static final PKTempTableDropDelayService INSTANCE = new PKTempTableDropDelayService();

    private final ConcurrentLinkedQueue<PKTempTableDropRequest> queue = new ConcurrentLinkedQueue<>();

    private PKTempTableDropDelayService() {
        super("PKTempTableDropDelayService");
    }

    static PKTempTableDropDelayService getInstance() {
        return INSTANCE;
    }

    void offer(PKTempTableDropRequest request) {
        queue.offer(request);
    }

    @Override
    protected void doTask() {
        // Cutoff time: with a 30-minute timeout, a request created more than 30 minutes before
        // this run is given up on its next failure.
        long giveUp = System.currentTimeMillis() - PKTempTableConfig.getDropRetryTimeoutMinute() * 60_000L;
        // Only the requests present when the pass starts are processed, so a request re-offered
        // during this pass waits for the next run instead of looping.
        for (int n = queue.size(); n > 0; n--) {
            PKTempTableDropRequest request = queue.poll();
            if (request == null) {
                return;
            }
            try {
                request.drop();
            } catch (Exception e) {
                if (request.getCreateTime() > giveUp) {
                    queue.offer(request);
                } else {
                    log.warn("PKTempTable drop {} given up: {}", request, e.getMessage());
                }
            }
        }
    }

    @Override
    protected long pauseMillis() {
        return 60_000L;
    }

    @Override
    protected long getDelayStartMillis() {
        return 60_000L;
    }
}
