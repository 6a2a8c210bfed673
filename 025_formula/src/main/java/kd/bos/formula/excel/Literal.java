package kd.bos.formula.excel;

/**
 * A constant of the formula text: a string, or a number (an integer literal is an Integer when it
 * fits, else a Long; a decimal one a Double).
 */
public class Literal extends ExprBase {

	private final Object value;

	private Literal(Object value) {
		this.value = value;
	}

	public static Literal createString(String s) {
		return new Literal(s);
	}

	public static Literal create(Double d) {
		return new Literal(d);
	}

	public static Literal create(Long l) {
		if (l.longValue() == l.intValue()) {
			return new Literal(l.intValue());
		}
		return new Literal(l);
	}

	public Object getValue() {
		return value;
	}

	public Object execute(ExecuteContext context) {
		return value;
	}

	public String toString() {
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\"", "\"\"") + "\"";
		}
		return String.valueOf(value);
	}

	public void accept(Visitor visitor) {
		visitor.visit(this);
	}
}
