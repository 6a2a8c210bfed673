/*
 * Builds AlgoX jobs in a fresh session over emp and dept inputs, writes their results to memory
 * channels named after the job, commits, and reads the channels back as datasets for text
 * comparison. Each session call appends two sources to the caller's list, so later sessions'
 * inputs sit at higher indices. In the second test, the emp inputs of the four sessions are at
 * indices 0, 2, 4 and 6. Covers join, map, groupBy reduce, coGroup, a sorted left join,
 * asynchronous commit with progress, a timeout, disabled local mode and a failing job.
 */
package kd.bos.algox;

import static kd.bos.algo.DataSetJobsTest.DEPT;
import static kd.bos.algo.DataSetJobsTest.EMP;
import static kd.bos.algo.DataSetJobsTest.row;
import static kd.bos.algo.DataSetJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algox.datachannel.mem.MemChannelOutput;
import kd.bos.algox.datachannel.mem.MemChannelRowOutput;

import org.junit.jupiter.api.Test;

/**
 * AlgoX jobs run locally: session, inputs, join / map / groupBy / coGroup, commit, read back.
 */
class AlgoXLocalJobTest {
	static final RowMeta COUNTS = new RowMeta(new String[] { "dname", "n" }, new DataType[] { DataType.StringType, DataType.IntegerType });

	static JobSession session(List<DataSetX> sources) {
		// A random job name keeps channel names from colliding. emp (four rows, without al) is
		// appended before dept.
		JobSession session = AlgoX.createSession("job-" + UUID.randomUUID(), "test job");
		sources.add(session.fromInput(new CollectionInput(EMP, List.of(row(1, "ann", 10, "5.5"), row(2, "bob", 20, "12"),
				row(3, "amy", 10, "20"), row(4, "cid", 30, null)))));
		sources.add(session.fromInput(new CollectionInput(DEPT, List.of(row(10, "sales"), row(20, "dev"), row(40, "hr")))));
		return session;
	}

	static MapFunction upperName(RowMeta meta) {
		return new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return meta;
			}

			@Override
			public RowX map(RowX row) {
				// Upper-cases the first field and passes the other two through, keeping the three
				// columns of the joined meta.
				return new RowX(new Object[] { row.get(0).toString().toUpperCase(), row.get(1), row.get(2) });
			}
		};
	}

	@Test
	void localJob() throws Exception {
		List<DataSetX> src = new java.util.ArrayList<>();
		JobSession session = session(src);
		// right.dname brings the dept name from the right side under the alias dept. cid (dept 30)
		// has no match and drops out.
		DataSetX joined = src.get(0).join(src.get(1)).on("dept", "did").select("name", "amount", "right.dname dept");
		joined.map(upperName(joined.getRowMeta())).groupBy("dept").reduceGroup(new GroupReduceFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return new RowMeta(new String[] { "dept", "total" }, new DataType[] { DataType.StringType, DataType.BigDecimalType });
			}

			@Override
			public void reduce(Iterable<RowX> values, Collector out) {
				RowX total = new RowX(new Object[] { null, BigDecimal.ZERO });
				for (RowX v : values) {
					// Every row of a group rewrites field 0, so the last row decides it. The first
					// letter of the upper-cased name is appended, so sales ends as sales:A (ANN,
					// then AMY).
					total.set(0, v.get(2) + ":" + v.get(0).toString().charAt(0));
					// Amounts add up from zero, so sales is 5.5 + 20 = 25.5.
					total.set(1, ((BigDecimal) total.get(1)).add((BigDecimal) v.get(1)));
				}
				out.collect(total);
			}
		})
				.output(new MemChannelRowOutput("totals-" + session.getContext().getJobName()));
		// Groups dept (left) with emp (right) on did = dept, counts each group's employees, and
		// emits one row for each dept row. hr gets 0 from an empty right group, while dept 30 has
		// no left row and emits nothing.
		src.get(1).coGroup(src.get(0), new CoGroupFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return COUNTS;
			}

			@Override
			public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector out) {
				int n = 0;
				for (RowX r : right) {
					n++;
				}
				for (RowX l : left) {
					out.collect(new RowX(new Object[] { l.get(1), n }));
				}
			}
		}).on("did", "dept").output(new MemChannelOutput("counts-" + session.getContext().getJobName()));
		// Both outputs exist only after commit has run the job.
		session.commit(30, TimeUnit.SECONDS);
		assertEquals(List.of("[dev:B, 12]", "[sales:A, 25.5]"), rows(session.readDataSet("totals-" + session.getContext().getJobName())));
		assertEquals(List.of("[sales, 2]", "[dev, 1]", "[hr, 0]"), rows(session.readDataSet("counts-" + session.getContext().getJobName())));
	}

	@Test
	void asyncCommitTimeoutsAndErrors() throws Exception {
		List<DataSetX> src = new java.util.ArrayList<>();
		JobSession session = session(src);
		src.get(1).leftJoin(src.get(0)).on("did", "dept").select("dname", "name").orderBy("dname", "name")
				.output(new MemChannelRowOutput("left-" + session.getContext().getJobName()));
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Both callbacks count down the latch, so the await also returns on failure, and
		// failure.get() tells the two outcomes apart.
		String jobId = session.asyncCommit(30, TimeUnit.SECONDS, new AlgoXCallBack() {
			public void onFinished() {
				done.countDown();
			}

			public void onFailed(Exception e) {
				failure.set(e);
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(null, failure.get());
		// Progress reads 100 once the job has finished.
		assertEquals(100, JobSession.getJobProgress(jobId));
		// The left join keeps hr with a null name. Sorting by dname and then name puts amy before
		// ann.
		assertEquals(List.of("[dev, bob]", "[hr, null]", "[sales, amy]", "[sales, ann]"),
				rows(session.readDataSet("left-" + session.getContext().getJobName())));

		JobSession slow = session(src);
		src.get(2).map(new MapFunction() {
			public RowMeta getResultRowMeta() {
				return EMP;
			}

			public RowX map(RowX row) {
				try {
					// Each row sleeps 2 s, well past the 200 ms commit timeout, so commit must
					// throw RunningTimeoutException.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return row;
			}
		}).output(new MemChannelRowOutput("slow-" + slow.getContext().getJobName()));
		assertThrows(RunningTimeoutException.class, () -> slow.commit(200, TimeUnit.MILLISECONDS));

		JobSession cluster = session(src);
		// With local mode disabled, commit must fail with AlgoXException, and so must fromInput
		// called with no inputs.
		cluster.disableLocalModel();
		assertThrows(AlgoXException.class, () -> cluster.commit(1, TimeUnit.SECONDS));
		assertThrows(AlgoXException.class, () -> cluster.fromInput());
		JobSession failing = session(src);
		// Index 6 is the failing session's emp input. The unknown field surfaces only at commit,
		// as an AlgoXException that carries the engine's message.
		src.get(6).filter("nope > 1").output(new MemChannelRowOutput("x"));
		AlgoXException e = assertThrows(AlgoXException.class, () -> failing.commit(10, TimeUnit.SECONDS));
		assertTrue(e.getMessage().contains("field nope not found"), e.getMessage());
	}
}
