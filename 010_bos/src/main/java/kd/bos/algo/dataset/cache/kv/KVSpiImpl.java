/*
 * Caches a stream of rows in a key-value store and reads slices of it back. Rows are serialized by
 * a RowSerde into pages of hint.getPageSize() rows, each stored under "page" plus its zero-based
 * number. A Java-serialized metadata object goes under "meta", and the timeout and creation time
 * are stored as text. Rows arrive either all at once through save, or through open, any number of
 * append calls, then finish. In both paths full pages go to a background PageWriter thread while
 * the caller keeps serializing, and getMeta and getList find rows again by page number and offset.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.KVStorage;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * One instance holds one write in progress through the appender and pageWriter fields, and
 * rowSerde is built from the first RowMeta seen and reused by every later call on this instance.
 */
public class KVSpiImpl implements DataSetCacheSpi {

	private KVStorage storage;
	private RowSerde rowSerde;
	private Timer timer;
	private Meter meter;
	private Meter errorMeter;
	private Timer timerByName;
	private Meter meterByName;
	private Meter errorByName;
	private Appender appender;

	/**
	 * State of one open/append/finish sequence, replaced by each open; rowCount counts every
	 * appended row, pageId numbers the page being filled.
	 */
	class Appender {

		private RowMeta rowMeta;
		private CacheHint hint;
		private String cacheId;
		private KVStorage.KVWriter writer;
		private int pageSize;
		private int rowCount;
		private int pageId;
		private Page page;
	}

	public KVSpiImpl(KVStorage storage) {
		this.storage = storage;
		timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
		meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
		errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");

		// The suffixed metrics repeat the shared ones per storage name, so each backend is counted
		// apart.
		this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + this.storage.getName());
		this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + this.storage.getName());
		this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + this.storage.getName());
	}

	/**
	 * An id from the hint wins; otherwise a random one is made, prefixed "datasetcache-" with the
	 * UUID's dashes removed.
	 */
	private String getCacheId(CacheHint hint) {
		if (hint.getCacheId() != null) {
			return hint.getCacheId();
		}
		return generateId();
	}

	private String generateId() {
		return "datasetcache-" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Key naming shared by writers and getList, so page 3 is stored and fetched as "page3".
	 */
	public String getPageKey(int page) {
		return "page" + page;
	}

	@Override
	public void open(RowMeta rowMeta, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}

		// Clears a page writer left from an earlier write, so append starts a new thread on its
		// first full page.
		pageWriter = null;
		appender = new Appender();
		appender.rowMeta = rowMeta;
		appender.hint = hint;
		appender.cacheId = getCacheId(hint);
		appender.pageSize = hint.getPageSize();
		try {
			// The storage entry is created before any row is accepted, so a creation failure
			// surfaces at open.
			appender.writer = storage.create(appender.cacheId, hint.getTimeout());
		} catch (IOException e1) {
			errorMeter.mark();
			errorByName.mark();
			throw new AlgoException("can't write page: " + e1.getMessage(), e1);
		}
		// Numbering from 0 matches getList's begin / pageSize arithmetic.
		appender.page = new Page(0);
	}

	@Override
	public void append(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			append(row);
		}
	}

	@Override
	public void append(Row row) {
		appender.page.addRow(appender.rowMeta, row);
		appender.rowCount++;
		// pageSize is the modulo divisor and must be nonzero; with 100, rows 100, 200 and so on
		// close a page, which is queued and replaced by the next numbered empty page.
		if (appender.rowCount % appender.pageSize == 0) {
			// Created lazily, so fewer rows than one page never start a thread.
			if (pageWriter == null) {
				pageWriter = new PageWriter(appender.writer, appender.cacheId, appender.rowMeta, appender.hint);
			}
			pageWriter.addPage(appender.page);
			appender.page = new Page(++appender.pageId);
		}
	}

	@Override
	public DataSetCacheMeta finish() {
		// A partial last page is queued if a thread exists, else written here; when the row count
		// is an exact multiple of the page size the last page is empty and no key is stored for
		// it.
		if (appender.page.rowCount > 0) {
			if (pageWriter != null) {
				pageWriter.addPage(appender.page);
			} else {
				try {
					writePage(appender.writer, appender.rowMeta, appender.page, appender.hint);
				} catch (IOException e1) {
					errorMeter.mark();
					errorByName.mark();
					throw new AlgoException("can't write page: " + e1.getMessage(), e1);
				}
			}
		}
		// end lets the thread exit once its queue drains and waitDone blocks until then, so all
		// pages are written before the metadata, and a failure caught by the thread is rethrown
		// here.
		if (pageWriter != null) {
			pageWriter.end();
			pageWriter.waitDone();
			if (pageWriter.error != null) {
				throw pageWriter.error;
			}
		}

		// getList relies on this row count and page size to locate pages.
		SimpleMetaImpl meta = new SimpleMetaImpl(appender.cacheId, appender.rowMeta, appender.rowCount,
				appender.hint.getPageSize(), appender.hint.getStorageType());

		try {
			writeMeta(appender.writer, meta);

			writeTimeout(appender.writer, appender.hint);

			appender.writer.flush();
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();

			throw new AlgoException("can't write page: " + e.getMessage(), e);
		}

		return meta;
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		// Both timers cover the whole save, including the wait for background page writes, and
		// stop in finally on success or failure.
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();
		final String cacheId = getCacheId(hint);
		KVStorage.KVWriter writer = null;
		try {
			writer = storage.create(cacheId, hint.getTimeout());

			TraceSpan span = Tracer.getCurrentSpan();
			int rowCount = writeRows(span, writer, cacheId, rowMeta, iter, hint);
			// Meters count rows, not pages; the error meters are marked once per IOException.
			meter.mark(rowCount);
			meterByName.mark(rowCount);

			SimpleMetaImpl meta = new SimpleMetaImpl(cacheId, rowMeta, rowCount, hint.getPageSize(),
					hint.getStorageType());

			writeMeta(writer, meta);

			writeTimeout(writer, hint);

			writer.flush();

			return meta;
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();

			throw new AlgoException("can't write page: " + e.getMessage(), e);
		} finally {
			context.stop();
			contextByName.stop();
		}
	}

	/**
	 * Both values are stored as decimal UTF-8 text; createTime is taken after all pages are
	 * written.
	 */
	private void writeTimeout(KVStorage.KVWriter writer, CacheHint hint) throws IOException {
		long timeout = hint.getTimeout();
		long createTime = System.currentTimeMillis();
		writer.put("timeout", ("" + timeout).getBytes(StandardCharsets.UTF_8));
		writer.put("createTime", ("" + createTime).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Java serialization, so getMeta reads it back with ObjectInputStream and the metadata object
	 * must be serializable.
	 */
	private void writeMeta(KVStorage.KVWriter writer, SimpleMetaImpl meta) throws IOException {
		String metaKey = "meta";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(meta);
		oos.flush();
		writer.put(metaKey, out.toByteArray());
	}

	// Writes full pages to the KV store in the background while rows are still being serialized.
	private class PageWriter extends Thread {
		/**
		 * With capacity 4, put blocks the producer while four pages wait, bounding memory held by
		 * unwritten pages.
		 */
		private LinkedBlockingQueue<Page> queue = new LinkedBlockingQueue<Page>(4);
		private boolean started = false;
		private boolean end = false;
		/**
		 * Counted down when run exits, or by addPage on seeing an error; waitDone waits on it.
		 */
		private CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Milliseconds spent in page writes, reported by writeRows as the processRowCost tag.
		 */
		private long cost = 0L;
		private KVStorage.KVWriter writer;
		private RowMeta rowMeta;
		private CacheHint hint;
		private AlgoException error;

		public PageWriter(KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, CacheHint hint) {
			super();
			this.writer = writer;
			this.rowMeta = rowMeta;
			this.hint = hint;
		}

		void end() {
			this.end = true;
		}

		/**
		 * Rethrows the thread's write failure to the producer so it stops serializing; the thread
		 * is started once, after the first page is queued, guarded by started.
		 */
		void addPage(Page page) {
			if (error != null) {
				this.latch.countDown();
				throw error;
			}
			try {
				queue.put(page);
			} catch (InterruptedException e) {
				// On interruption this page is not queued and the interrupt flag is restored.
				Thread.currentThread().interrupt();
			}
			if (!started) {
				start();
				started = true;
			}
		}

		@Override
		public void run() {
			Page page = null;
			try {
				while (true) {
					try {
						// A 10 ms timeout instead of a blocking take lets the loop notice end once
						// the queue is empty.
						page = queue.poll(10, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if (page == null) {
						// Exits when end is set and either a write failed or no pages remain;
						// pages still queued after a failure are not written.
						if ((end && error != null) || (end && queue.isEmpty())) {
							return;
						}
					} else {
						long t1 = System.currentTimeMillis();
						processOne(page);
						cost += (System.currentTimeMillis() - t1);
					}
				}
			} finally {
				this.latch.countDown();
			}
		}

		/**
		 * Keeps the failure, wrapping anything other than AlgoException, and sets end so the loop
		 * stops at the next empty poll.
		 */
		private void processOne(Page page) {
			try {
				writePage(writer, rowMeta, page, hint);
			} catch (AlgoException e) {
				error = e;
				end = true;
			} catch (Exception e) {
				error = new AlgoException(e);
				end = true;
			}
		}

		public void waitDone() {
			try {
				this.latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * One page's rows serialized into memory; rowCount lets finish tell whether the last page
	 * holds anything.
	 */
	private class Page {
		private int pageId;
		private int rowCount;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(baos);

		Page(int pageId) {
			this.pageId = pageId;
		}

		public void addRow(RowMeta rowMeta, Row row) {
			writeRow(rowMeta, row, dout);
			rowCount++;
		}

		/**
		 * Flushes the DataOutputStream first so its buffered bytes reach the array.
		 */
		public byte[] toByteArray() throws IOException {
			dout.flush();
			return baos.toByteArray();
		}
	}

	/**
	 * Shared by save and the append path, which is why both reset it before writing.
	 */
	private PageWriter pageWriter = null;

	private int writeRows(TraceSpan span, KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta,
			Iterator<Row> iter, CacheHint hint) throws IOException {
		// With pageSize 100, 250 rows queue pages 0 and 1 at rows 100 and 200, then page 2 with 50
		// rows after the loop; 50 rows start no thread and page 0 is written directly below;
		// exactly 200 rows leave an empty page 2 that is not written.
		long t1 = System.currentTimeMillis();

		pageWriter = null;
		int rowCount = 0;
		int pageSize = hint.getPageSize();
		int pageId = 0;
		Page page = new Page(pageId);
		while (iter.hasNext()) {
			Row row = iter.next();
			page.addRow(rowMeta, row);
			rowCount++;
			if (rowCount % pageSize == 0) {
				if (pageWriter == null) {
					pageWriter = new PageWriter(writer, cacheId, rowMeta, hint);
				}
				pageWriter.addPage(page);
				page = new Page(++pageId);
			}
		}
		if (rowCount % pageSize > 0) {
			if (pageWriter != null) {
				pageWriter.addPage(page);
			}
		}
		long cost = System.currentTimeMillis() - t1;
		// Covers iterating and serializing, including time blocked on a full queue, but not the
		// final wait for the thread.
		span.addTag("iteratorRowCost", cost + "", true);

		if (pageWriter != null) {
			pageWriter.end();
			pageWriter.waitDone();
			span.addTag("processRowCost", pageWriter.cost + "", true);
			if (pageWriter.error != null) {
				throw pageWriter.error;
			}
		} else if (rowCount % pageSize > 0) {
			writePage(writer, rowMeta, page, hint);
		}
		return rowCount;
	}

	/**
	 * The page's row count is not stored with it; readers rely on the metadata's row count and
	 * page size.
	 */
	private void writePage(KVStorage.KVWriter writer, RowMeta rowMeta, Page page, CacheHint hint) throws IOException {
		String pageKey = getPageKey(page.pageId);
		byte[] bytes = page.toByteArray();

		writer.put(pageKey, bytes);
	}

	private void writeRow(RowMeta rowMeta, Row row, DataOutputStream out) {
		rowSerde.write(rowMeta, row, out);
	}

	private Row readRow(RowMeta rowMeta, DataInputStream in) {
		// Lazy so an instance that only reads can decode rows.
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		return rowSerde.read(rowMeta, in);
	}

	@Override
	public DataSetCacheMeta getMeta(String id) {
		if (id == null) {
			throw new NullPointerException("id is null");
		}
		KVStorage.KVReader reader = null;
		try {
			// Returns null when the storage has no entry or no "meta" key; any other failure, such
			// as an unreadable class, becomes an AlgoException.
			reader = storage.open(id);
			if (reader == null)
				return null;
			byte[] bytes = reader.get("meta");
			if (bytes == null) {
				return null;
			}
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));

			return (DataSetCacheMeta) ois.readObject();
		} catch (Exception e) {
			throw new AlgoException("can't getMeta: " + e.getMessage(), e);
		}
	}

	@Override
	public void delete(DataSetCacheMeta meta) {
		delete(meta.getId());
	}

	@Override
	public void delete(String id) {
		try {
			storage.delete(id);
		} catch (IOException e) {
			throw new AlgoException(e, "error delete: " + e.getMessage());
		}
	}

	@Override
	public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {

		try (TraceSpan span = Tracer.create("DataSet", "Cache.KVSpi.getList")) {
			String id = meta.getId();
			span.addTag("id", id);
			span.addTag("begin", String.valueOf(begin));
			span.addTag("length", String.valueOf(length));

			KVStorage.KVReader reader = null;
			try {
				reader = storage.open(id);
				RowMeta rowMeta = meta.getRowMeta();

				int rowCount = meta.getRowCount();

				if (rowCount == 0) {
					return Collections.emptyList();
				}
				// Clamps length to the rows left: for 300 rows, begin 250 and length 80 it becomes
				// 50, and a begin of 300 or more returns an empty list.
				if (rowCount < begin + length) {
					length = rowCount - begin;
					if (length <= 0) {
						return Collections.emptyList();
					}
				}

				// With pageSize 100 and begin 250, reading starts at page 2 and skips its first 50
				// rows.
				int pageSize = meta.getPageSize();
				int pageId = begin / pageSize;
				int offset = begin % pageSize;

				String pageKey = getPageKey(pageId);
				byte[] bytes = reader.get(pageKey);

				if (bytes == null) {
					throw AlgoException.create("kv cache not exists for id:%s,pageId:%d", id, pageId);
				}

				InputStream in = new ByteArrayInputStream(bytes);

				DataInputStream din = new DataInputStream(in);
				List<Row> result = new ArrayList<>();

				// index counts rows decoded since the start of the first page read, add counts
				// rows returned.
				int index = 0;
				int add = 0;
				while (add < length && begin + add < rowCount) {
					Row row = readRow(rowMeta, din);

					// Skipped rows must still be decoded because a page stores rows back to back
					// with no per-row index.
					if (index < offset) {
						index++;
						continue;
					}
					result.add(row);

					index++;
					add++;

					// index hits a multiple of pageSize exactly at each page end, so the next page
					// is opened; begin 180 with length 50 reads 20 rows from page 1 and 30 from
					// page 2, and no page past the last needed row is fetched.
					if (index % pageSize == 0 && begin + add < rowCount) {
						offset = 0;

						in.close();

						pageId++;
						pageKey = getPageKey(pageId);
						bytes = reader.get(pageKey);
						in = new ByteArrayInputStream(bytes);
						din = new DataInputStream(in);
					}
				}

				return result;
			} catch (IOException e) {
				throw new AlgoException("error when get dataset cache iterator.", e);
			}
		}
	}
}
