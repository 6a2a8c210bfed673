package kd.bos.session;

/**
 * Settings a tenant may set for itself: TENANTkey overrides key when not blank.
 */
public class SystemPropertyUtils {

	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String tenantAlias) {
		String value = System.getProperty(tenantAlias + key);
		if (value == null || value.trim().length() == 0) {
			value = System.getProperty(key);
		}
		return value;
	}
}
