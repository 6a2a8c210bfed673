package kd.bos.script.jsengine.debug;

import org.mozilla.javascript.Scriptable;

/**
 * Gives DIM the scope to evaluate in when no script frame is paused.
 */
public interface KScopeProvider {

	Scriptable getScope();
}
