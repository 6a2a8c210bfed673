/*
 * Contract for a named user function that takes any number of arguments.
 */
package kd.bos.formula.excel;

public interface UDFunction {

    /**
     * 获取用户自定义函数名
     */
    String getName();

    /**
     * 函数实现
     */
    Object call(Object... args);
}
