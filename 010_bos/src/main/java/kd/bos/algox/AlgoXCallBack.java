/*
 * Callback passed to asynchronous job commits to report success or failure.
 */
package kd.bos.algox;

public interface AlgoXCallBack {
  /**
   * 作业计算完成回调
   */
  void onFinished();

  /**
   * 作业计算失败回调
   */
  void onFailed(Exception e);
}
