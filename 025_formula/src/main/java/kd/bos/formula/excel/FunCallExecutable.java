/*
 * Callback shape for a built-in function body, which gets the unevaluated call node and the
 * context.
 */
package kd.bos.formula.excel;

@FunctionalInterface
public interface FunCallExecutable {
	public Object execute(FunCall funcall, ExecuteContext context);
}
