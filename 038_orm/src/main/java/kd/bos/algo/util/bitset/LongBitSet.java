package kd.bos.algo.util.bitset;

/**
 * A set of long values, one bit each.
 */
public interface LongBitSet {

    void set(Long value);

    boolean get(Long value);
}
