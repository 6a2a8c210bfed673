package kd.bos.script;

/**
 * A named class loader for classes generated from scripts.
 */
public class ScriptClassLoader extends ClassLoader {

	public ScriptClassLoader(ClassLoader parent, String name) {
		super(name, parent);
	}
}
