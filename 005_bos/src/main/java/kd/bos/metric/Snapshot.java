/*
 * An abstract, read-only view of a sample: quantile values, raw values, count, extremes, mean,
 * spread, and a dump to a stream.
 */
package kd.bos.metric;

import java.io.OutputStream;

/**
 * The values of a sample at one moment.
 */
public abstract class Snapshot {
    public abstract double getValue(double quantile);

    public abstract long[] getValues();

    public abstract int size();

    public abstract long getMax();

    public abstract double getMean();

    public abstract long getMin();

    public abstract double getStdDev();

    public abstract void dump(OutputStream output);
}
