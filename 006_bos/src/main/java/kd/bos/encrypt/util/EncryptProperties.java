package kd.bos.encrypt.util;

/**
 * Settings of the encrypt package: a system property, else the environment variable of the same
 * name.
 */
public class EncryptProperties {

	private EncryptProperties() {
	}

	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value;
	}

	public static String getWithEnv(String key, String defaultValue) {
		String value = getWithEnv(key);
		return value == null ? defaultValue : value;
	}

	public static int getInteger(String key, int defaultValue) {
		String value = getWithEnv(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

}
