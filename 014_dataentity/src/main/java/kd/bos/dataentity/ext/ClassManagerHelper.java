/*
 * Reaches kd.bos.upgrade.ClassManager only by reflection, so this module needs no compile-time
 * reference to it. Each method loads that class by name, looks up a public static method taking
 * one String, invokes it with a null target and returns its result. Failures are rethrown as
 * KDException, with code 0x0002 when loading ClassManager itself fails and 0x0003 for anything
 * else.
 */
package kd.bos.dataentity.ext;

import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ClassManagerHelper
{
  private static final String CLASS_MANAGER = "kd.bos.upgrade.ClassManager";

  private ClassManagerHelper() {}

  public static Class<?> forName(String type)
  {
    Class cls = null;
    String methodname = "forName";
    try {
      cls = Class.forName("kd.bos.upgrade.ClassManager");
      if (cls == null) {
        throw new KDException(new ErrorCode("0x0001", "kd.bos.upgrade.ClassManager Class is Null."), new Object[0]);
      }

      Method forName = cls.getMethod(methodname, new Class[] { String.class });

      // The result is cast to Class. An exception thrown inside ClassManager arrives as
      // InvocationTargetException and is handled by the general catch.
      return (Class)forName.invoke(null, new Object[] { type });
    } catch (ClassNotFoundException e1) {
      // Only Class.forName above throws ClassNotFoundException here; a not-found error raised
      // inside the invoked method arrives wrapped and goes to the general catch instead.
      throw new KDException(e1, new ErrorCode("0x0002", new StringBuilder().append("type = ").append(type).append(System.getProperty("line.separator")).append(e1.getCause() != null ? e1.getCause().getMessage() : e1.getMessage()).toString()), new Object[0]);
    } catch (Exception e) {
      // The message is "type = " and the name, a line separator, then the cause's message when
      // there is a cause, else the exception's own. For InvocationTargetException the cause is the
      // error raised inside ClassManager.
      throw new KDException(e, new ErrorCode("0x0003", new StringBuilder().append("type = ").append(type).append(System.getProperty("line.separator")).append(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()).toString()), new Object[0]);
    }
  }

  public static Object getSingleton(String className) {
    Class cls = null;
    String methodname = "getSingleton";
    try {
      cls = Class.forName("kd.bos.upgrade.ClassManager");
      if (cls == null) {
        throw new KDException(new ErrorCode("0x0001", "kd.bos.upgrade.ClassManager Class is Null."), new Object[0]);
      }

      Method getSingletonMethod = cls.getMethod(methodname, new Class[] { String.class });

      // Same lookup-and-invoke steps as forName, but the invoked method's result is returned as a
      // plain Object without a cast.
      return getSingletonMethod.invoke(null, new Object[] { className });
    } catch (ClassNotFoundException e1) {
      throw new KDException(e1, new ErrorCode("0x0002", new StringBuilder().append("className = ").append(className).append(System.getProperty("line.separator")).append(e1.getCause() != null ? e1.getCause().getMessage() : e1.getMessage()).toString()), new Object[0]);
    } catch (Exception e) {
      throw new KDException(e, new ErrorCode("0x0003", new StringBuilder().append("className = ").append(className).append(System.getProperty("line.separator")).append(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()).toString()), new Object[0]);
    }
  }
}
