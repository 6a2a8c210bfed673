/*
 * Adapts a codahale Sampling to the kd.bos.metric Sampling interface. Each getSnapshot call wraps
 * a fresh inner snapshot.
 */
package kd.bos.metric.core;

import kd.bos.metric.Sampling;
import kd.bos.metric.Snapshot;

public class SamplingWrapper implements Sampling {
    private com.codahale.metrics.Sampling sampling;
    public SamplingWrapper(com.codahale.metrics.Sampling sampling){
        this.sampling = sampling;
    }

    @Override
    public Snapshot getSnapshot() {
        return new SnapshotWrapper(sampling.getSnapshot());
    }
}
