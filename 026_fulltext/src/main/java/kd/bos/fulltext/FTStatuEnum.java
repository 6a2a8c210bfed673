package kd.bos.fulltext;

/**
 * State of an indexed property as the monitor records it.
 */
public enum FTStatuEnum {
	ADDED("added"), ADDERROR("adderror"), DELETED("deleted"), DELETEERROR("deleteerror");

	private String des;

	FTStatuEnum(String des) {
		this.des = des;
	}

	@Override
	public String toString() {
		return des;
	}

	/**
	 * The state stored under this text, or null for an unknown one.
	 */
	public static FTStatuEnum getValueOf(String des) {
		for (FTStatuEnum e : values()) {
			if (e.des.equals(des)) {
				return e;
			}
		}
		return null;
	}
}
