/*
 * Contract for every parsed formula node: kind queries, evaluation against a context, and visitor
 * traversal.
 */
package kd.bos.formula.excel;

public interface Expr {

	public boolean isLogic();

	public boolean isCalculate();

	public boolean isFuncall();

	public boolean isSymbol();

	/**
	 * 执行表达式，获得执行结果
	 * 
	 * @param context
	 *            执行时的上下文
	 * @return 结果
	 */
	public Object execute(ExecuteContext context);

	public void accept(Visitor visitor);

}
