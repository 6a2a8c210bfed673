package kd.bos.script.jsengine.mate;

import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.script.jsengine.mate.KContextEnv.ContextEnv;

import org.mozilla.javascript.ClassShutter;

/**
 * Decides which Java classes and namespaces scripts may see, from the thread's script environment:
 * a name matching an exclude pattern never; in safe mode only a name matching an allow pattern.
 */
public class KClassShutter implements ClassShutter {

	public static final KClassShutter INSTANCE = new KClassShutter();

	private KClassShutter() {
	}

	public void setSafeModel(boolean safeModel) {
		KContextEnv.getContextEnv().classShutter_safeModel = safeModel;
	}

	/**
	 * Adds a pattern (a regular expression over the whole name) to those allowed in safe mode, once.
	 */
	public void setAllow(String regex) {
		Set<Pattern> allowSet = KContextEnv.getContextEnv().classShutter_allowSet;
		for (Pattern p : allowSet) {
			if (p.pattern().equals(regex)) {
				return;
			}
		}
		allowSet.add(Pattern.compile(regex));
	}

	@Override
	public boolean visibleToScripts(String fullClassName) {
		ContextEnv env = KContextEnv.getContextEnv();
		if (matches(env.classShutter_excludeSet, fullClassName)) {
			return false;
		}
		return !env.classShutter_safeModel || matches(env.classShutter_allowSet, fullClassName);
	}

	private static boolean matches(Set<Pattern> patterns, String name) {
		for (Pattern p : patterns) {
			if (p.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
