/*
 * Keeps one BitSet per block number value >> 30, indexed by the low 30 bits; a block is made on
 * its first set.
 */
package kd.bos.algo.util.bitset;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes bit sets of long values: one java.util.BitSet per block of 2^30 values.
 */
public class BitSetFactory {

    public static LongBitSet createLong() {
        return new LongBitSet() {
            private final Map<Long, BitSet> blocks = new HashMap<>();

            @Override
            public void set(Long value) {
                // So 2^30 + 5 sets bit 5 of block 1, and -1 sets bit 2^30 - 1 of block -1, since
                // the shift keeps the sign.
                blocks.computeIfAbsent(value >> 30, k -> new BitSet()).set((int) (value & 0x3FFFFFFFL));
            }

            @Override
            public boolean get(Long value) {
                BitSet b = blocks.get(value >> 30);
                return b != null && b.get((int) (value & 0x3FFFFFFFL));
            }
        };
    }
}
