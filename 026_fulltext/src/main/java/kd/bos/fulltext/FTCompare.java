/*
 * Comparison operators for full-text filters. Each one carries lowercase text that toString emits
 * and getValueOf maps back, and unknown text gives null.
 */
package kd.bos.fulltext;

/**
 * 比较方式
 * 
 *
 */
public enum FTCompare {
	LIKE("like"), IN("in"), MATCH("match"), EQ("eq"), GT("gt"), LT("lt"), NOTNULL("notnull");
	private String des;

	FTCompare(String des) {
		this.des = des;
	}

	@Override
	public String toString() {
		return des;
	}

	public static FTCompare getValueOf(String des) {
		FTCompare[] enumArr = FTCompare.values();
		for (FTCompare tempenum : enumArr) {
			if (tempenum.des.equals(des)) {
				return tempenum;
			}
		}
		return null;
	}
}
