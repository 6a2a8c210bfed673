package kd.bos.script.jsengine.def.typemap;

/**
 * The script type names the engine converts Java values to and from: Rhino's own classes (Array,
 * ArrayBuffer, Boolean, Date, Number, String) and the engine's built-in script classes.
 */
enum JSEngineInnerType {
	Array, ArrayBuffer, Boolean, Date, Number, String, BigDecimal, Iterator, ListIterator, Collection, ArrayList,
	LinkedList, HashSet, TreeSet, HashMap, TreeMap, MapEntry
}
