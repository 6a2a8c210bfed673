/*
 * Prints a debugging summary of one object to IO.out: its class and superclass, whether
 * KJsType.js2java returns a different object, and if so that converted object and its classes.
 * Lines are collected first and printed in insertion order.
 */
package kd.bos.script.jsengine;

import java.util.LinkedList;
import java.util.List;

import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.io.IO;

public class KDumpper {

	private static class DumpItem {

		static class Item {
			private String key;
			private Object value;
		}

		private List<Item> list = new LinkedList<Item>();

		public void add(String key, Object value) {
			Item item = new Item();
			item.key = key;
			item.value = value;
			list.add(item);
		}

		public void dump() {
			for (Item item : list) {
				// Each line prints as "key:  \tvalue".
				IO.out.println(item.key + ":  \t" + item.value);
			}
		}
	}

	public static void dump(Object obj) {
		if (obj == null) {
			IO.out.println("[NULL Object]");
			return;
		}

		DumpItem di = new DumpItem();
		di.add("Object", obj);
		di.add("Class", obj.getClass().getName());
		Class<?> superclass = obj.getClass().getSuperclass();
		// getSuperclass is null for Object, interfaces and primitive types, printed as null.
		di.add("Superclass", superclass != null ? superclass.getName() : null);

		Object javaObj = KJsType.js2java(obj);
		// True when conversion yields a different reference, taken here as the object being a
		// JavaScript wrapper.
		di.add("JSObject", javaObj != obj);
		if (javaObj != obj) {
			di.add("Java Object", javaObj);
			if (javaObj != null) {
				di.add("Java Class", javaObj.getClass().getName());
				di.add("Java Superclass", javaObj.getClass().getSuperclass().getName());
			}
		}
		di.dump();
	}

}
