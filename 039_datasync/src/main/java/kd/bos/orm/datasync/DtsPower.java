package kd.bos.orm.datasync;

/**
 * Which data sync business types run: all, but a type whose setting dts.&lt;type&gt;.enable is false.
 */
public class DtsPower {

	private DtsPower() {
	}

	public static boolean isBusinessTypeEnable(String businessType) {
		return !"false".equalsIgnoreCase(System.getProperty("dts." + businessType + ".enable"));
	}
}
