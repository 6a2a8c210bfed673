/*
 * Lookup surface an expression uses while running: values by name, presence checks, and user
 * functions by name.
 */
package kd.bos.formula.excel;

/**
 * 公式执行时的上下文
 * 
 */
public interface ExecuteContext {

	public Object getValue(String name);

	public boolean contains(String name);

	public UDFunction getUDFunction(String name);
}
