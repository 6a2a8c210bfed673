package kd.bos.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java class that scripts use as a script class: its script name (default the simple
 * class name), namespace (default the package), description and whether it is listed to users.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KSObject {

	String name() default "";

	String namespace() default "";

	String description() default "";

	boolean publishing() default true;
}
