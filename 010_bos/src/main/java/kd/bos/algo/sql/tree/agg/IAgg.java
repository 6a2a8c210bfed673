package kd.bos.algo.sql.tree.agg;

import kd.bos.algo.DataType;

/**
 * An aggregate expression; compiled it gives the per-row value the aggregate takes in.
 */
public interface IAgg {

	DataType getDataType();
}
