/*
 * Sets a named field on an object by reflection. The search covers the object's class and then
 * each superclass below Object. A found Field is cached under the class name plus the field name.
 * A null target, or a field found nowhere, leaves the object unchanged.
 */
package org.apache.curator.x.discovery.details;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 修改变量工具类
 *
 */
public class FieldUtils {

    /**缓存field，变量名*/
    private static Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();

    /**
     *通过反射，设置变量值
     * @param fieldName
     * @param target
     * @param filedValue
     */
    public static void setFiledValue(String fieldName,Object target,Object filedValue){
        if(null == target){
            return;
        }
        Field field;
        String filedNamePrex = target.getClass().getName();
        // The two names are joined with no separator, so class a.B with field c gives the key
        // a.Bc.
        String filedKey = filedNamePrex + fieldName;
        field = fieldMap.get(filedKey);
        if(field == null){
            // The search runs under the class lock, but the map is not checked again inside it.
            // Concurrent misses each search and store the same Field.
            synchronized (FieldUtils.class){
                Class<?> clazz = target.getClass();
                // The walk stops before Object. The first class that declares the name wins, so a
                // subclass field hides a superclass field of the same name.
                while (clazz != Object.class) {
                    try {
                        field = clazz.getDeclaredField(fieldName);
                        break;
                    }catch (Exception e){
                    }
                    clazz = clazz.getSuperclass();
                }
                // Misses are not cached, so a missing field is searched again on every call.
                if (field != null)
                    fieldMap.put(filedKey,field);
            }
        }
        if (field == null)
            return;
        field.setAccessible(true);
        try {
            field.set(target, filedValue);
        }catch (Exception e) {
            // Wraps a failed set, such as a value of the wrong type, with the cause's text in the
            // message.
            throw new KDException(BosErrorCode.openFeign,"set filed exception :"+e);
        }

    }
}
