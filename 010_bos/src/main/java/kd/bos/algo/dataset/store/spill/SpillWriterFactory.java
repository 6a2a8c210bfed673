/*
 * Resolves the spill directory from the comma-separated setting and creates it when it is missing.
 * Any I/O failure is wrapped in an AlgoException.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.File;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;

/**
 * Makes spill writers on a new file in the first of the algo.io.tmp.dirs.
 */
public class SpillWriterFactory {

	private SpillWriterFactory() {
	}

	public static SpillWriter createSpill(RowMeta rowMeta) {
		File dir = new File(AlgoConfiguration.IO_TMP_DIRS.getString().split(",")[0].trim());
		try {
			// The last isDirectory check covers the case where another thread or process creates
			// the directory between the first check and mkdirs.
			if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
				throw new IOException("can't create directory " + dir);
			}
			return new SpillWriter(rowMeta, File.createTempFile("spill-", ".dat", dir));
		} catch (IOException e) {
			throw new AlgoException("Can't create spill file: " + e.getMessage(), e);
		}
	}
}
