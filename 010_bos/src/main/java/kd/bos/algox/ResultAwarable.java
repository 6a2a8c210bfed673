package kd.bos.algox;

import kd.bos.algo.RowMeta;

/**
 * A function that states the row meta of the rows it puts out.
 */
public interface ResultAwarable {

	RowMeta getResultRowMeta();
}
