package kd.bos.xdb.sharding.sql;

/**
 * The comparison of a condition on a sharding field; getCP is its SQL operator.
 */
public enum FilterType {
	eq("="), not_eq("!="), gt(">"), ge(">="), lt("<"), le("<="), between_and(" between "),
	not_between_and(" not between "), in_range(" in "), not_in_range(" not in "), like(" like "),
	not_like(" not like "), other(" ? ");

	private final String cp;

	FilterType(String cp) {
		this.cp = cp;
	}

	public String getCP() {
		return cp;
	}
}
