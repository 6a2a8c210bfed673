/*
 * Lets EnumUtils join the codes of any status enum without knowing its type.
 */
package kd.bos.kdtx.common.constant;

/**
 * 状态定义的公共接口：全局事务状态与分支事务状态都以数字码存库、以名称展示
 */
public interface Status {

    int getCode();

    String getName();
}
