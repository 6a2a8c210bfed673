/*
 * Plain holder pairing a field name with its data type code, formula text and parsed expression.
 */
package kd.bos.formula.excel;

public class CalculatedField {

	public String name;

	public int type; // 数据类型
	public Expr expr;

	public String text;

	public CalculatedField(String name, int type, String text, Expr expr) {
		this.name = name;
		this.expr = expr;
		this.type = type;
		this.text = text;
	}

}
