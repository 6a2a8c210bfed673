package kd.bos.algo;

import java.io.Serializable;

/**
 * Where a job writes its result: opened with the result's row meta, closed when all is written.
 */
public interface Output extends Serializable {

	void open(RowMeta rowMeta);

	void close();
}
