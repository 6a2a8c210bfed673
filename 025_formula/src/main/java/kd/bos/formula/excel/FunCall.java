/*
 * A function-call node holding a name, argument subtrees and a form flag. In the METHOD and
 * PROPERTY forms the receiver is stored as params[0]. Evaluation first asks the context for a user
 * function under the name. If one exists, every argument is evaluated eagerly, in order, and the
 * values are passed to it. Otherwise the built-in FunDef under that name receives the unevaluated
 * node and the context, and evaluates arguments itself. Traversal visits the call, then each
 * argument left to right.
 */
package kd.bos.formula.excel;

import kd.bos.util.resource.Resources;

/**
 * 函数调用
 * <p>
 * 支持两种形式的调用：<br>
 * 1.函数名(参数1, 参数2, ...)<br>
 * 2.参数1.函数名(参数2, 参数3, ...)
 * 
 */
public class FunCall extends ExprBase {
	public static final int FUNCTION = 0; // 独立函数
	public static final int METHOD = 1; // 方法
	public static final int PROPERTY = 2; // 属性调用特殊形式

	private String name;
	private Expr[] params;
	private int type;

	FunCall(String name, Expr[] params) {
		this.name = name;
		this.params = params;
		this.type = FUNCTION;
	}

	FunCall(String name, Expr[] params, int type) {
		this.name = name;
		this.params = params;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Expr[] getParams() {
		return params;
	}

	/**
	 * The name is upper-cased before the FunDef lookup. A null name throws NullPointerException.
	 */
	public static boolean isFunCall(String name) {
		return FunDef.contains(name.toUpperCase());
	}

	/**
	 * 获得此表达式的内容 示例：<br>
	 * 1.[key1].[key2].method([key3], [key4])<br>
	 * 2.[key1].method([key3], [key4])<br>
	 * 3.method([key3], [key4])<br>
	 * 4.[key1].[key2].property
	 * 
	 * @return
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case FUNCTION:
			sb.append(name).append("(");
			// Example: FUNCTION named SUM with params a and b prints "SUM(a,b)".
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(params[i].toString());
			}

			sb.append(")");
			break;
		case METHOD:
			sb.append(params[0].toString()).append(".").append(name);
			sb.append("(");

			// The loop starts at 1 because params[0] is the receiver already printed before the
			// dot. Params x, a, b with name m print "x.m(a,b)".
			for (int i = 1; i < params.length; i++) {
				if (i > 1) {
					sb.append(",");
				}

				sb.append(params[i].toString());
			}

			sb.append(")");
			break;
		// PROPERTY prints only the receiver and name, and needs at least one param.
		case PROPERTY:
			sb.append(params[0].toString()).append(".").append(name);
		}

		return sb.toString();
	}

	public Object execute(ExecuteContext context) {

		// A user function shadows a built-in of the same name, because it is looked up first.
		UDFunction udf = context.getUDFunction(name);

		if (udf != null) {
			// A call with no arguments passes a zero-length array to the user function.
			Object[] paramValues = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				paramValues[i] = params[i].execute(context);
			}

			return udf.call(paramValues);
		} else {
			FunDef funDef = FunDef.getFunDef(name);
			if (funDef == null) {
				// An unknown name fails at execution time, not at parse time.
				throw new FormulaException(
						Resources.getString("函数", "FunCall_0", "bos-formula") + name + Resources.getString("不存在.", "FunCall_1", "bos-formula"));
			} else {
				return FunDef.getFunDef(name).execute(this, context);
			}
		}
	}

	public void accept(Visitor visitor) {
		visitor.visit(this);
		for (int i = 0; i < params.length; i++) {
			params[i].accept(visitor);
		}
	}
}
