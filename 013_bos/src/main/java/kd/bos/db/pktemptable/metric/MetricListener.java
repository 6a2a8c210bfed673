package kd.bos.db.pktemptable.metric;

/**
 * A metric that records only while started (db.temptable.metric).
 */
public interface MetricListener {

    void start();

    void stop();
}
