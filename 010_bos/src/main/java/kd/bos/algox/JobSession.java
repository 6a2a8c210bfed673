package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.jobclient.JobClientFactory;

/**
 * 创建DataSetX和提交作业
 */
public class JobSession {

  /**
   * One context per session. Every DataSetX created from this session shares it, so they all
   * belong to the same job.
   */
  private JobContext context = new JobContext();

  JobSession() {
  }

  JobSession(String jobName) {
    this.context.setJobName(jobName);
  }

  JobSession(String jobName, String title) {
    this.context.setJobName(jobName);
    this.context.setTitle(title);
  }

  /**
   * 作业调用计算引擎以集群方式运行
   */
  public void disableLocalModel() {
    this.context.disableLocalModel();
  }

  public DataSetX fromInput(Input input) {
    return new DataSourceX(this.context, input);
  }

  public DataSetX fromInput(Input... inputs) {
    // An empty varargs call is rejected here. A null array would instead fail with
    // NullPointerException on length.
    if (inputs.length == 0) {
      throw new AlgoXException("Inputs is empty.");
    }
    
    return new DataSourceX(this.context, inputs);
  }

  /**
   * 提交作业并同步等待计算完成
   * @param timeout 等待超时时间
   * @param timeUnit 等待超时单位-时、分、秒
   * @throws CommitTimeoutException 提交超时异常
   * @throws RunningTimeoutException 计算超时异常
   */
  public void commit(int timeout, TimeUnit timeUnit) throws CommitTimeoutException, RunningTimeoutException {
    // One value serves as both timeouts. For example, commit(10, TimeUnit.MINUTES) allows 10
    // minutes to submit and 10 minutes to run.
    commit(timeout, timeout, timeUnit);
  }

  /**
   * 提交作业并同步等待计算完成
   * @param commitTimeout 提交等待超时时间
   * @param runningTimeout 计算等待超时时间
   * @param timeUnit 等待超时单位-时、分、秒
   * @throws CommitTimeoutException 提交超时异常
   * @throws RunningTimeoutException 计算超时异常
   */
  public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit)
      throws CommitTimeoutException, RunningTimeoutException {
    JobClientFactory.get().commit(this.context, commitTimeout, runningTimeout, timeUnit);
  }

  /**
   * 提交作业并异步等待计算完成
   * @param timeout 等待超时时间
   * @param timeUnit 等待超时单位-时、分、秒
   * @param callback 异步回调
   * @return jobId
   */
  public String asyncCommit(int timeout, TimeUnit timeUnit, AlgoXCallBack callback) {
    // As with commit, the single timeout is reused for both the submit phase and the run phase.
    return asyncCommit(timeout, timeout, timeUnit, callback);
  }

  /**
   * 提交作业并异步等待计算完成
   * @param commitTimeout 提交等待超时时间
   * @param runningTimeout 计算等待超时时间
   * @param timeUnit 等待超时单位-时、分、秒
   * @param callback 异步回调
   * @return jobID
   */
  public String asyncCommit(int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callback) {
    return JobClientFactory.get().asyncCommit(this.context, commitTimeout, runningTimeout, timeUnit, callback);
  }

  /**
   * 获取作业数据进度
   * @param jobId 作业ID
   * @return 进度百分比
   */
  public static int getJobProgress(String jobId) {
    // Static, because progress is looked up by job id alone and does not depend on any session or
    // context.
    return JobClientFactory.get().getJobProgress(jobId);
  }
  
  public JobContext getContext() {
    return this.context;
  }
  
  /**
   * 从分布式存储中获取数据源
   * @param id 数据ID
   * @return DataSet
   */
  public DataSet readDataSet(String id) {
    // Always reads from the "algox" channel, whatever region was set on this session.
    return DataChannels.readDataSet("algox", id);
  }
  
  /**
   * 生成DataSet数据到分布式存储中的key
   * @param id DataSetX的 Id
   * @return cacheId
   */
  public String toDataSetCacheId(String id) {
    return DataChannels.toDataSetCacheId(id);
  }
  
  public void setTitle(String title) {
    context.setTitle(title);
  }
  
  public void setRegion(String region) {
    context.setRegion(region);
  }
}
