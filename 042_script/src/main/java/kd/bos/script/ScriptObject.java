/*
 * Optional hooks a script-visible object may override; by default none is releasable and undefined
 * lookups yield null.
 */
package kd.bos.script;

public interface ScriptObject {

    default void __release() {

    }

    default boolean __isReleaseable() {
        return false;
    }

    default Object __getUndefinedProperty(String propertyName) {
        return null;
    }

    default Object __getUndefinedElement(Object element) {
        return null;
    }

}
