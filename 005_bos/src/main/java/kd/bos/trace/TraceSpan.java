package kd.bos.trace;

import kd.bos.trace.core.InnerSpan;

/**
 * span接口
 *
 */
public interface TraceSpan extends AutoCloseable {

    /**
     * span关闭方法，一般采用try- resources语法糖方式调用
     */
    @Override
    void close();

    /**
     * 添加字符串tag
     *
     * @param key   关键名
     * @param value 值
     * @return This <code>TraceSpan</code> for chaining capabilities
     */
    default TraceSpan addTag(String key, String value) {
        // The plain form never forces output.
        return addTag(key, value, false);
    }

    /**
     * 添加字符串tag，支持设置是否强输出
     *
     * @param key     关键名
     * @param value   值
     * @param isForce <code>true</code> 强输出
     * @return This <code>TraceSpan</code> for chaining capabilities
     */
    TraceSpan addTag(String key, String value, boolean isForce);

    /**
     * 添加事件
     *
     * @param event 事件
     * @return This <code>TraceSpan</code> for chaining capabilities
     */
    TraceSpan logEvent(String event);

    String getType();

    String getName();

    /**
     * JdbcTrace treats this value as milliseconds when comparing it to the slow threshold and
     * writing its slow log.
     */
    int getCost();

    InnerSpan getInnerSpan();

    long getStartTime();

    void methodInstrumentForThreaddump();
}
