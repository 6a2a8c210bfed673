/*
 * Stores transaction parameters in one map: put and putAll fill it, and the typed getters turn the
 * stored value into text and parse that text, so 5L and "5" both read back as 5.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 分布式事务参数定义
 */
public class CommonParam implements Param{

    private static final long serialVersionUID = -8995502581900686681L;

    private HashMap fieldMap = new HashMap();

    /**
     * 方法说明：设置事务参数，参数filed：事务参数名，参数value：事务参数值;
     */
    public void put(Object filed, Object value) {
        fieldMap.put(filed, value);
    }

    /**
     * 方法说明：获取事务参数对象;
     */
    public Object get(Object field) {
        return fieldMap.get(field);
    }

    /**
     * 方法说明：获取字符类型事务参数;
     */
    public String getString(Object field) {
        // A missing key or a null value gives the text "null", so getLong and getInt then throw
        // NumberFormatException.
        return String.valueOf(get(field));
    }

    /**
     * 方法说明：获取long 类型参数;
     */
    public long getLong(Object field) {
        return Long.parseLong(getString(field));
    }

    /**
     * 方法说明：获取int 类型参数;
     */
    public int getInt(Object field) {
        return Integer.parseInt(getString(field));
    }

    public void putAll(Map map) {
        fieldMap.putAll(map);
    }

    public Map getAll() {
        return fieldMap;
    }
}
