package kd.bos.algox;

/**
 * Factory for sessions. JobSession constructors are package-private, so code outside this package
 * must start every job here.
 */
public class AlgoX {
  /**
   * 创建一个计算会话
   * @param name 执行作业名称
   * @return JobSession
   */
  public static JobSession createSession(String name) {
    return new JobSession(name);
  }

  /**
   * 创建一个计算会话
   * @param name 执行作业名称
   * @param title 作业描述
   * @return JobSession
   */
  public static JobSession createSession(String name, String title) {
    return new JobSession(name, title);
  }
}
