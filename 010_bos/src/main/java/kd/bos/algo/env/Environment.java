package kd.bos.algo.env;

/**
 * Where a DataSet runs; the DataSets built from one another share it.
 */
public interface Environment {

	String getName();
}
