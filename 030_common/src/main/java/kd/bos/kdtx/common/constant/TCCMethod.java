/*
 * Enumerates the three TCC phases with codes 1 to 3 and a method name for each, and maps a code
 * back to its constant through a map built at class load.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * tcc 方法定义
 */
public enum TCCMethod {

    TRY(1, "doTry"),
    CONFIRM(2, "doConfirm"),
    CANCEL(3, "doCancel");
    private int code;
    private String name;
    private static final Map<Integer, TCCMethod> MAP;

    static {
        MAP = new HashMap<>(values().length);

        for (TCCMethod enumVal : values()) {
            MAP.put(enumVal.code, enumVal);
        }
    }

    TCCMethod(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static TCCMethod get(int code) {
        TCCMethod enumVal = MAP.get(code);
        if (enumVal == null) {
            // Any code other than 1, 2 or 3 throws IllegalArgumentException.
            throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
        }
        return enumVal;
    }
}
