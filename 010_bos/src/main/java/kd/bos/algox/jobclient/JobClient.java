/*
 * Contract for running a job: commit waits and throws when the commit or running timeout passes,
 * asyncCommit reports back through a callback, and getJobProgress asks by job instance id.
 */
package kd.bos.algox.jobclient;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;

public interface JobClient {


	void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit) throws CommitTimeoutException, RunningTimeoutException;

	String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callBack);

	int getJobProgress(String jobInstanceId);

}
