/*
 * Holds the global debug switch. It is kept in step with the script.debug.enable setting and can
 * be set directly. checkDebugEnabled throws when debugging is off.
 */
package kd.bos.script.debug;

import kd.bos.script.BosServerScriptConstant;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;

public class DebugConfig {

	public static final String debug_enable = "script.debug.enable";

	private static boolean enable = false;

	static {
		ConfigurationUtil.observeBoolean(debug_enable, enable, b -> enable = b);
	}

	public static boolean isDebugEnabled() {
		return enable;
	}

	public static void setDebugEnabled(boolean enabled) {
		// Writes the system property as well as the field, so code reading the property sees the
		// new value.
		System.setProperty(debug_enable, String.valueOf(enabled));
		enable = enabled;
	}

	public static void checkDebugEnabled() {
		if (!isDebugEnabled())
			throw new IllegalStateException(Resources.getString("系统当前禁止使用调试模式。", "DebugConfig_0", BosServerScriptConstant.PROJECT_NAME, new Object[] {}));
	}

}
