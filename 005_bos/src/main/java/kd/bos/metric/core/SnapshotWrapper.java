/*
 * Adapts a codahale Snapshot to the kd.bos.metric Snapshot type. Every statistic, quantile lookup
 * and dump is forwarded unchanged to the wrapped snapshot, which the constructor receives.
 */
package kd.bos.metric.core;

import java.io.OutputStream;

import kd.bos.metric.Snapshot;

public class SnapshotWrapper extends Snapshot {
  
  private com.codahale.metrics.Snapshot inner;

  public SnapshotWrapper(com.codahale.metrics.Snapshot inner){
    this.inner = inner;
  }

  @Override
  public double getValue(double quantile) {
    // The quantile is passed through as is, so any range rules are those of the wrapped snapshot.
    return inner.getValue(quantile);
  }

  @Override
  public long[] getValues() {
    return inner.getValues();
  }

  @Override
  public int size() {
    return inner.size();
  }

  @Override
  public long getMax() {
    return inner.getMax();
  }

  @Override
  public double getMean() {
    return inner.getMean();
  }

  @Override
  public long getMin() {
    return inner.getMin();
  }

  @Override
  public double getStdDev() {
    return inner.getStdDev();
  }

  @Override
  public void dump(OutputStream output) {
    inner.dump(output);
  }
}
