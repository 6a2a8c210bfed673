package kd.bos.script.jsengine.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on each generated KDyWrapper subclass: the Java class it wraps.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KDyWrapperInfo {

	Class<?> wrappedCls();
}
