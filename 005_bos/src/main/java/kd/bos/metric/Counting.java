package kd.bos.metric;

/**
 * A metric that counts.
 */
public interface Counting {
    long getCount();
}
