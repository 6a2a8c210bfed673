/*
 * Typed single-argument counterpart of UDFunction, where call maps one T to an R.
 */
package kd.bos.formula.excel;

public interface UDFunction1<T, R> {

    /**
     * 获取用户自定义函数名
     */
    String getName();

    /**
     * 函数实现
     */
    R call(T args);
}
