/*
 * commit and asyncCommit each register a job id with progress 0 and submit run to one shared
 * daemon pool. commit blocks the caller up to the running timeout; asyncCommit submits a second
 * pool task that waits the same way and reports through the callback. run turns each registered
 * output's DataSetX into a DataSet, writes it, and raises the job's entry in the shared progress
 * map.
 */
package kd.bos.algox.jobclient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.util.Tuple2;
import kd.bos.algo.util.concurrent.AlgoExecutors;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelRowOutput;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Runs jobs in this JVM on the dataset engine: each output's DataSetX is turned into DataSets
 * (LocalPlan) and written. A job's progress is the share of its outputs written. Jobs that
 * disabled the local model need an AlgoX cluster, which this client has not.
 */
public class LocalJobClient implements JobClient {

	/**
	 * One pool for every job in the JVM: 2 core threads and up to 1000. asyncCommit takes two
	 * threads per job, one to run it and one to wait for it.
	 */
	private static final ExecutorService pool = AlgoExecutors.newCachedThreadPool(2, 1000, "AlgoX-Job");

	private final Map<String, Integer> progress = new ConcurrentHashMap<>();

	@Override
	public void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		String jobId = newJobId(context);
		Future<?> future = pool.submit(ThreadLifeCycleManager.wrapRunnable(() -> run(jobId, context)));
		try {
			future.get(runningTimeout, timeUnit);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the thread running the job; the job stops only where its
			// code reacts to the interrupt.
			future.cancel(true);
			throw new RunningTimeoutException("Job " + context.getJobName() + " not finished in " + runningTimeout + " " + timeUnit);
		} catch (ExecutionException e) {
			// The cause is whatever run threw.
			throw failure(context, e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw new AlgoXException("Interrupted while waiting for job " + context.getJobName());
		}
	}

	@Override
	public String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callBack) {
		String jobId = newJobId(context);
		Future<?> future = pool.submit(ThreadLifeCycleManager.wrapRunnable(() -> run(jobId, context)));
		// The waiting task holds a pool thread for up to the running timeout, and the callback
		// runs on that thread.
		pool.execute(ThreadLifeCycleManager.wrapRunnable(() -> {
			try {
				future.get(runningTimeout, timeUnit);
				callBack.onFinished();
			} catch (TimeoutException e) {
				future.cancel(true);
				callBack.onFailed(new RunningTimeoutException("Job " + context.getJobName() + " not finished in " + runningTimeout
						+ " " + timeUnit));
			} catch (ExecutionException e) {
				callBack.onFailed(failure(context, e.getCause()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				callBack.onFailed(e);
			}
		}));
		// Returned before the job finishes; getJobProgress reads its percentage with it.
		return jobId;
	}

	@Override
	public int getJobProgress(String jobInstanceId) {
		// An unknown id reads as 0.
		return progress.getOrDefault(jobInstanceId, 0);
	}

	private String newJobId(JobContext context) {
		// Checked before an id exists, so a cluster job fails in the caller's thread and leaves no
		// progress entry.
		if (!context.isLocalModel()) {
			throw new AlgoXException("Job " + context.getJobName() + " asks for an AlgoX cluster, none is configured.");
		}
		String jobId = UUID.randomUUID().toString();
		progress.put(jobId, 0);
		return jobId;
	}

	private static AlgoXException failure(JobContext context, Throwable cause) {
		return cause instanceof AlgoXException ? (AlgoXException) cause
				: new AlgoXException("Job " + context.getJobName() + " failed: " + cause.getMessage(), cause);
	}

	private void run(String jobId, JobContext context) {
		Algo algo = Algo.create("algox." + context.getJobName());
		try {
			int done = 0;
			for (Tuple2<DataSetX, Output> out : context.getOutputs()) {
				write(LocalPlan.toDataSet(out.t1, algo), out.t2);
				// Integer percent after each output: with 3 outputs progress goes 33, 66, then
				// 100. With no outputs the loop is skipped and the next line alone sets 100.
				progress.put(jobId, ++done * 100 / context.getOutputs().size());
			}
			progress.put(jobId, 100);
		} finally {
			// Runs whether or not a write failed, on the pool thread that ran the job.
			ThreadContext.getCurrent().closeStores();
		}
	}

	private static void write(DataSet ds, Output output) {
		try {
			// The output is opened with the row meta before any write. It is closed only when
			// writing succeeds, while the DataSet is closed in every case.
			output.open(ds.getRowMeta());
			if (output instanceof ChannelDataSetOutput) {
				((ChannelDataSetOutput) output).write(ds);
			} else if (output instanceof ChannelRowOutput) {
				// Rows are written one at a time while the DataSet is iterated.
				for (Row row : ds) {
					((ChannelRowOutput) output).write(row);
				}
			} else {
				throw new AlgoXException("Not supported output: " + output.getClass().getName());
			}
			output.close();
		} finally {
			ds.close();
		}
	}
}
