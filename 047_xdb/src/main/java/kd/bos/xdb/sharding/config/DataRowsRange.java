package kd.bos.xdb.sharding.config;

/**
 * How many rows a sharded table is expected to hold, in units of 100,000 (sizes its PK table).
 */
public enum DataRowsRange {
	less10, less100, less1000, more1000
}
