package kd.bos.algo.dataset.store.heap;

import kd.bos.util.ConfigurationUtil;

/**
 * Makes heap stores that share one global row budget, algo.heap.maxRows (1,000,000 rows unless
 * configured); beyond it stores spill to disk.
 */
public class HeapStoreFactory {

	private static final GlobalMaxRowsLimitPolicy policy = new GlobalMaxRowsLimitPolicy(
			ConfigurationUtil.getInteger("algo.heap.maxRows", 1_000_000));

	private HeapStoreFactory() {
	}

	public static GlobalMaxRowsLimitPolicy getLimitPolicy() {
		return policy;
	}

	public static HeapStore createHeapSequenceStore() {
		return new HeapSequenceStore(policy);
	}

	public static HeapStore createHeapOrderStore(int[] orderIndexes, boolean[] descs) {
		return new HeapOrderStore(policy, orderIndexes, descs);
	}
}
