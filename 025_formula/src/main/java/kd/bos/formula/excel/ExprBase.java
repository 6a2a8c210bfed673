/*
 * Base for formula nodes that answers false to every kind query, so subclasses override only the
 * kinds that apply.
 */
package kd.bos.formula.excel;

abstract public class ExprBase implements Expr {

	public boolean isLogic() {
		return false;
	}

	public boolean isCalculate() {
		return false;
	}

	@Override
	public boolean isFuncall() {
		return false;
	}

	@Override
	public boolean isSymbol() {
		return false;
	}

}
