/*
 * Serializes rows with RowSerde into a buffered file stream and counts them. Each iterator()
 * flushes the writer, opens its own input stream and reads exactly as many rows as were written
 * when it was made. Open input streams are tracked, so close() can shut them together with the
 * writer before the file is deleted.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

/**
 * Rows appended to a temporary file and read back in write order, by as many readers as wanted;
 * close() deletes the file.
 */
public class SpillWriter implements Iterable<Row> {

	private final RowMeta rowMeta;
	private final File file;
	private final RowSerde serde;
	private final List<DataInputStream> readers = new ArrayList<>();
	private DataOutputStream out;
	/**
	 * Count of rows written so far; each iterator takes a snapshot of it as its end.
	 */
	private int size;
	private boolean closed;

	public SpillWriter(RowMeta rowMeta, File file) throws IOException {
		this.rowMeta = rowMeta;
		this.file = file;
		this.serde = RowSerde.Factory.get(rowMeta);
		this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 65536));
	}

	public void writeRow(Row row) {
		serde.write(rowMeta, row, out);
		size++;
	}

	public void writeRowIter(Iterator<Row> iter) {
		while (iter.hasNext()) {
			writeRow(iter.next());
		}
	}

	public int size() {
		return size;
	}

	@Override
	public Iterator<Row> iterator() {
		// Rows appended after this iterator is created are not read by it, because it stops after
		// count rows.
		final int count = size;
		final DataInputStream in;
		try {
			// Flushing pushes the buffered bytes to the file, so the new input stream can read
			// every counted row.
			out.flush();
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
		} catch (IOException e) {
			throw new AlgoException("Can't read spill file " + file + ": " + e.getMessage(), e);
		}
		synchronized (readers) {
			readers.add(in);
		}
		return new Iterator<Row>() {
			private int read;

			@Override
			public boolean hasNext() {
				if (read < count) {
					return true;
				}
				// Reaching the end closes this reader's stream at once. The stream stays in
				// readers, and close() later closes it again, which has no effect.
				closeQuietly(in);
				return false;
			}

			@Override
			public Row next() {
				if (read >= count) {
					throw new NoSuchElementException();
				}
				read++;
				// Rows come back in write order, because each stream reads the file from its
				// start.
				return serde.read(rowMeta, in);
			}
		};
	}

	public void close() {
		// A second call returns at once, so close may be called more than once.
		if (closed) {
			return;
		}
		closed = true;
		closeQuietly(out);
		synchronized (readers) {
			for (DataInputStream in : readers) {
				closeQuietly(in);
			}
		}
		// The writer and all the readers are closed before the file is deleted.
		file.delete();
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			kd.bos.util.DisCardUtil.discard();
		}
	}
}
