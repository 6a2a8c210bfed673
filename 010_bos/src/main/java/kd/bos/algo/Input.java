package kd.bos.algo;

import java.io.Serializable;

/**
 * A source of rows for a DataSet; an InputExecutor reads it (InputExecutorFactory picks one).
 */
public interface Input extends Serializable {

	RowMeta getRowMeta();
}
