/*
 * Walks an expression and collects, without duplicates, the first part of each compound identifier
 * the context contains. It sets found when the right operand of any "/" references such a name.
 * The divisor is checked with a fresh visitor over that subtree, so a name nested anywhere inside
 * it counts. Once set, the flag stays set.
 */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class JudgeMeasureVistor implements Visitor {
	private ExecuteContext ctx;
	private boolean found;
	private ArrayList<String> depends = new ArrayList<String>();

	public JudgeMeasureVistor(ExecuteContext ctx) {
		this.ctx = ctx;
	}

	public boolean isFound() {
		return found;
	}

	public List<String> getDepends() {
		return depends;
	}

	public void visit(Expr expr) {
		if (expr instanceof CompoundId) {
			CompoundId id = (CompoundId) expr;

			String[] parts = id.toStringArray();
			// Only the leading part is checked: for [a].[b] the key is "a".
			String key = parts[0];
			if (ctx.contains(key)) {
				if (!depends.contains(key)) {
					depends.add(key);
				}
			}
		}

		if (!found) {
			if (expr instanceof BinaryExpr) {
				BinaryExpr b = (BinaryExpr) expr;

				// The match is on the operator's name, so only division, and only its divisor, can
				// set the flag.
				if ("/".equals(b.getOperator().getName())) {
					Expr right = b.getRight();
					if (checkRight(right)) {
						found = true;
					}
				}
			}
		}
	}

	private boolean checkRight(Expr right) {
		JudgeMeasureVistor vistor = new JudgeMeasureVistor(this.ctx);
		right.accept(vistor);

		return !vistor.depends.isEmpty();
	}
}
