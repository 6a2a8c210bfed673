package kd.bos.kdtx.common;

import java.io.Serializable;

/**
 * 分布式事务参数定义
 */
public interface Param extends Serializable {
}
