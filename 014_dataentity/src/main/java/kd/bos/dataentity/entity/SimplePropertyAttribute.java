/*
 * Runtime-retained annotation placed on methods to describe a simple property's storage: name and
 * alias, key and encryption flags, column size, scale and type, table group, sync mode, database
 * exclusion and nullability. Unset members default to empty strings, 0, false or AutoSync.Never.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SimplePropertyAttribute
{
  String name() default "";
  
  String displayName() default "";
  
  String alias() default "";
  
  boolean isPrimaryKey() default false;

  boolean isEncrypt() default false;
  
  int size() default 0;
  
  byte scale() default 0;

  int dbType() default 0;
  
  String tableGroup() default "";
   
  AutoSync autoSync() default AutoSync.Never;

  boolean isDbIgnore() default false;
  
  boolean isEnableNull() default false;
}
