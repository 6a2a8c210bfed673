package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Makes the long ids of one worker: 41 bits of milliseconds since EPOCH, 10 bits of worker id and
 * a 12-bit sequence within the millisecond, so ids of one worker rise and those of workers with
 * different ids never meet. A clock that goes back by no more than the session timeout is waited
 * out; further back is refused.
 */
class IDGenner {

    static final long EPOCH = 1420070400000L; // 2015-01-01T00:00:00Z
    static final int WORKER_BITS = 10;
    static final int SEQUENCE_BITS = 12;
    static final int MAX_WORKER_COUNT = 1 << WORKER_BITS;
    private static final int TIME_SHIFT = WORKER_BITS + SEQUENCE_BITS;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private final int workerId;
    private final long maxBackWait;
    private final String startupDesc;
    private final long startTime = System.currentTimeMillis();
    private long lastTimestamp = -1;
    private long sequence;

    IDGenner(int workerId, long maxBackWait, String startupDesc) {
        if (workerId < 0 || workerId >= MAX_WORKER_COUNT) {
            throw new KDException(BosErrorCode.bosId, "workerId " + workerId + " out of [0, " + MAX_WORKER_COUNT + ")");
        }
        this.workerId = workerId;
        this.maxBackWait = maxBackWait;
        this.startupDesc = startupDesc;
    }

    synchronized long nextId() {
        long now = System.currentTimeMillis();
        if (now < lastTimestamp) {
            long offset = lastTimestamp - now;
            if (offset > maxBackWait) {
                throw new KDException(BosErrorCode.bosId, "Clock moved back " + offset + "ms, worker " + workerId + " refuses to make ids.");
            }
            now = waitUntilAfter(lastTimestamp - 1);
        }
        if (now == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                now = waitUntilAfter(lastTimestamp);
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = now;
        return ((now - EPOCH) << TIME_SHIFT) | ((long) workerId << SEQUENCE_BITS) | sequence;
    }

    private static long waitUntilAfter(long timestamp) {
        long now = System.currentTimeMillis();
        while (now <= timestamp) {
            try {
                Thread.sleep(Math.max(0, timestamp - now) + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDException(e, BosErrorCode.bosId, e.getMessage());
            }
            now = System.currentTimeMillis();
        }
        return now;
    }

    Date getCreateTime(long id) {
        return new Date((id >>> TIME_SHIFT) + EPOCH);
    }

    /**
     * From the first id of the date's day (local time) to the last one before the next day.
     */
    IDRange getIDRangeOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long from = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        long to = c.getTimeInMillis();
        return new IDRange((from - EPOCH) << TIME_SHIFT, ((to - EPOCH) << TIME_SHIFT) - 1);
    }

    synchronized String getDescription() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return "workerId=" + workerId + ", startTime=" + sdf.format(new Date(startTime)) + ", lastTimestamp="
                + (lastTimestamp < 0 ? "-" : sdf.format(new Date(lastTimestamp))) + " " + startupDesc;
    }
}
