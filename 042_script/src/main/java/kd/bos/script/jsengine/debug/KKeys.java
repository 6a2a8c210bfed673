package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.List;

/**
 * Names the script engine reserves.
 */
public final class KKeys {

	/**
	 * The JavaScript built-in classes and global objects; user script classes may not take these
	 * names, and the debugger does not list them as variables.
	 */
	public static final List<String> js_reserved_class_names = Arrays.asList("Object", "Function", "Array",
			"String", "Boolean", "Number", "Date", "Math", "RegExp", "Error", "EvalError", "RangeError",
			"ReferenceError", "SyntaxError", "TypeError", "URIError", "InternalError", "JavaException", "JSON",
			"Symbol", "Iterator", "StopIteration", "Continuation", "With", "Call", "Script", "XML", "XMLList",
			"Namespace", "QName", "ArrayBuffer", "DataView", "Int8Array", "Uint8Array", "Uint8ClampedArray",
			"Int16Array", "Uint16Array", "Int32Array", "Uint32Array", "Float32Array", "Float64Array", "Packages",
			"JavaAdapter", "JavaImporter", "java", "javax", "org", "com", "edu", "net", "getClass");

	private KKeys() {
	}
}
