package kd.bos.metric;

/**
 * 埋点数据结构
 *
 */
public interface Metric {

}
