/*
 * Supplies the key names for debug cache entries. Each is built from the shared _inner_ prefix,
 * e.g. context becomes _inner_context. The single instance is reached through DebugCache.names().
 */
package kd.bos.script.debug;

public class DebugPropertyNames {

	public static final DebugPropertyNames instance = new DebugPropertyNames();

	public static final String _inner_prefix = "_inner_";

	public static final String context = _inner_prefix + "context";

	public static final String debug_main_thread = _inner_prefix + "debug_main_thread";

	public static final String debug_cmd_thread = _inner_prefix + "debug_cmd_thread";

	public static final String debug_step_back = _inner_prefix + "debug_step_back";

	public static final String formservice_formview = _inner_prefix + "formservice_formview";

	public static final String formservice_results = _inner_prefix + "formservice_results";

	private DebugPropertyNames() {
	}
}
