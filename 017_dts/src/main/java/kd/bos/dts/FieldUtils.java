package kd.bos.dts;

import java.lang.reflect.Field;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

/**
 * Sets a field of an object (of its class or a superclass) by name from text, converted to the
 * field's type (String, int, long, boolean).
 */
public class FieldUtils {

    public static void setFiledValue(String name, Object target, String value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (t == int.class || t == Integer.class) {
                    f.set(target, Integer.valueOf(value));
                } else if (t == long.class || t == Long.class) {
                    f.set(target, Long.valueOf(value));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(target, Boolean.valueOf(value));
                } else {
                    f.set(target, value);
                }
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new KDException(e, DtsErrorCode.unsupport, new Object[] { "can't set field " + name });
            }
        }
        throw new KDException(DtsErrorCode.unsupport, new Object[] { "no field " + name + " in " + target.getClass().getName() });
    }
}
