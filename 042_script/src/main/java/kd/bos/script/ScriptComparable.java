/*
 * Declares one comparison method that returns an int for any other object.
 */
package kd.bos.script;

public interface ScriptComparable {

	int scriptCompareTo(Object other);
}
