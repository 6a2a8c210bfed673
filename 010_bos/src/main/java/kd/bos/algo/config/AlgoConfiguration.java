/*
 * Declares the engine's tunable settings as typed items, each with a configuration key, a default
 * and a description. They cover thread pools for input, sort and OLAP work, parallel input,
 * sort-merge buffering, join choice, memory buffer sizes, async input, union merging and temporary
 * directories. The class holds no state of its own; callers read a current value through the
 * ConfigurationItem getter that matches the item's type.
 */
package kd.bos.algo.config;

public class AlgoConfiguration {

	public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_CORESIZE = new ConfigurationItem<>("algo.input.parallel.threadpool.coresize", 8, "Input threadpool(cached) core size.");
	public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_MAXSIZE = new ConfigurationItem<>("algo.input.parallel.threadpool.maxsize", 1000, "Input threadpool(cached) max size.");
	/**
	 * Key and description keep the spelling "parrallelism" and "parrel"; the key string must match
	 * it exactly to be picked up.
	 */
	public static final ConfigurationItem<Integer> PARALLELINPUT_PARRALLELISM = new ConfigurationItem<>("algo.input.parallel.parrallelism", 32, "Input parrel parrallelism.");
	public static final ConfigurationItem<Integer> PARALLELINPUT_BUFFERSIZE = new ConfigurationItem<>("algo.input.parallel.buffersize", 4000, "Input parrel buffersize.");
	public static final ConfigurationItem<Integer> SORT_THREADPOOL_CORESIZE = new ConfigurationItem<>("algo.sort.threadpool.coresize", 8, "Sort threadpool(cached) core size.");
	public static final ConfigurationItem<Integer> SORT_THREADPOOL_MAXSIZE = new ConfigurationItem<>("algo.sort.threadpool.maxsize", 1000, "Sort threadpool(cached) max size.");
	/**
	 * Measured in rows, not bytes, unlike the memory buffer sizes below.
	 */
	public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_SIZE = new ConfigurationItem<>("algo.sort.sortmerge.buffer.size", 100000, "Sort merge buffer size(row count).");
	public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_NUMBER = new ConfigurationItem<>("algo.sort.sortmerge.buffer.number", 3, "Sort merge buffer number.");
	
	public static final ConfigurationItem<Integer> JOIN_NESTLOOP_TRESHOLD = new ConfigurationItem<>("algo.join.nestloop.treshold", 100000, "Use IndexedNestLoop join operator when nest table size less then treshold value.");
	/**
	 * Read with getString; the description names "smart" and "memory" as the two values.
	 */
	public static final ConfigurationItem<String> HASHJOIN_POLICY = new ConfigurationItem<>("algo.hashjoin.policy", "smart", "hashjoin policy, smart or memory.");
	/**
	 * A row count, only relevant together with HASHJOIN_POLICY.
	 */
	public static final ConfigurationItem<Integer> HASHJOIN_MAXMEMROWCOUNT = new ConfigurationItem<>("algo.hashjoin.maxMemRowCount", 500000, "Hash join max memory row count when using smart policy.");
	
	public static final ConfigurationItem<Integer> MEMORY_BUFFER_PAGESIZE = new ConfigurationItem<>("algo.memory.buffer.pagesize", 16384, "Memory buffer page size, default 16k.");
	/**
	 * Byte sizes: 8_388_608 is 8 MiB, and 1_048_576 below is 1 MiB, next to the 16384-byte (16
	 * KiB) page size above.
	 */
	public static final ConfigurationItem<Integer> MEMORY_SORT_BUFFER_SIZE = new ConfigurationItem<>("algo.memory.sort.buffer.size", 8_388_608, "Memory buffer size for sort.");
	public static final ConfigurationItem<Integer> MEMORY_SPILL_BUFFER_SIZE = new ConfigurationItem<>("algo.memory.spill.buffer.size", 1_048_576, "Memory buffer size for spill.");
	public static final ConfigurationItem<Integer> MEMORY_JOIN_BUFFER_SIZE = new ConfigurationItem<>("algo.memory.join.buffer.size", 8_388_608, "Memory buffer size for join.");
	
	public static final ConfigurationItem<Integer> OLAP_THREADPOOL_CORESIZE = new ConfigurationItem<>("algo.olap.threadpool.coresize", 8, "Olap threadpool(cached) core size.");
	public static final ConfigurationItem<Integer> OLAP_THREADPOOL_MAXSIZE = new ConfigurationItem<>("algo.olap.threadpool.maxsize", 1000, "Olap threadpool(cached) max size.");
	/**
	 * Boolean items must be read with getBoolean, since the default is cast to Boolean.
	 */
	public static final ConfigurationItem<Boolean> INPUT_ASYNC = new ConfigurationItem<>("algo.input.async", Boolean.TRUE, "Execute input in async thread.");
	
	public static final ConfigurationItem<Boolean> SMART_UNION = new ConfigurationItem<>("algo.union.smart", Boolean.TRUE, "Conbine multiple unions together.");
	
	/**
	 * The default is fixed when the class loads, by appending "/algo" to java.io.tmpdir; a tmpdir
	 * of "/tmp" gives "/tmp/algo", and one ending in a slash gives a doubled slash.
	 */
	public static final ConfigurationItem<String> IO_TMP_DIRS = new ConfigurationItem<>("algo.io.tmp.dirs", System.getProperty("java.io.tmpdir")+"/algo", "algo/algox io tmp dirs.");
	
}
