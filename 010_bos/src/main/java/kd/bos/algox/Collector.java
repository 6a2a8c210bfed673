package kd.bos.algox;

/**
 * Takes the rows a function puts out.
 */
public interface Collector {

	void collect(RowX row);
}
