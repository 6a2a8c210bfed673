/*
 * Wraps a Dropwizard Metrics histogram, passing recorded values and count reads straight to it.
 */
package kd.bos.metric;

import kd.bos.metric.core.SnapshotWrapper;

/**
 * 直方图
 *
 */
public class Histogram implements Metric, Sampling, Counting{

    private com.codahale.metrics.Histogram inner;

    public Histogram(com.codahale.metrics.Histogram inner) {
        this.inner = inner;
    }

    /**
     * 记录事件的值
     * @param value
     */
    public void update(int value) {
        inner.update(value);
    }

    /**
     * 获取已记录的总事件数
     * @return
     */
    @Override
    public long getCount(){
        return inner.getCount();
    }

    /**
     * 获取Snapshot
     * @return
     */
    @Override
    public Snapshot getSnapshot() {
        // A new SnapshotWrapper is built on every call, over the inner histogram's snapshot at
        // that moment.
        return new SnapshotWrapper(inner.getSnapshot());
    }
}
