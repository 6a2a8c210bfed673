/*
 * Holds one cron task: its id, its expression text, a lazily parsed CronExpression and an optional
 * request context. The parse is cached and only rebuilt through resetExpr, and both paths are
 * synchronized so a reset and a concurrent read share one lock.
 */
package kd.bos.archive.schedule.cron;

import kd.bos.context.RequestContext;

/**
 * Cron定时任务。
 */
public final class CronTask {

  /**
   * ID
   */
  private final long id;

  /**
   * cron表达式
   */
  private String expr;

  private CronExpression cornExpression;

  /**
   * The constructor leaves this null until setRequestContext is called.
   */
  private RequestContext requestContext;

  /**
   * The constructor does no parsing; parsing waits for the first getCornExpression call.
   */
  public CronTask(long id, String expr) {
    this.id = id;
    this.expr = expr;
  }

  /**
   * 获取ID。
   * 
   * @return long
   */
  public long getId() {
    return id;
  }

  /**
   * 获取cron表达式。
   * 
   * @return String
   */
  public String getExpr() {
    return expr;
  }

  /**
   * 重置cron表达式。
   * 
   * @param expr The expr to set.
   */
  public synchronized void resetExpr(String expr) {
    this.expr = expr;
    cornExpression = null;
    // The new expression is reparsed right away instead of on the next read.
    getCornExpression();
  }

  /**
   * 获取corn表达式解析
   * 
   * @return CronExpression
   */
  public synchronized CronExpression getCornExpression() {
    if (cornExpression == null) {
      cornExpression = new CronExpression(this.expr);
    }
    return cornExpression;
  }

  public RequestContext getRequestContext() {
    return requestContext;
  }

  public void setRequestContext(RequestContext requestContext) {
    this.requestContext = requestContext;
  }

  @Override
  public String toString() {
    return "CronTask{" + id + ':' + expr + '}';
  }
}
