/*
 * Enumerates what started a transaction step (the normal flow, manual compensation or a scheduled
 * task) and maps each code back to its constant through a map built at class load.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 *  事务处理触发类型
 */
public enum TriggerType {

    /**
     * Names are read from BosRes once, when each constant is created, and stored, so getName does
     * not look them up again.
     */
    NORMAL(1, BosRes.get(Text.PROJECT_NAME, "TriggerTypeNormal", "正常流程")),
    MANUALLY(2, BosRes.get(Text.PROJECT_NAME, "TriggerTypeManually", "人工补偿")),
    TASK(3, BosRes.get(Text.PROJECT_NAME, "TriggerTypeTask", "定时任务"));

    private int code;
    private String name;
    private static final Map<Integer, TriggerType> MAP;

    static {
        MAP = new HashMap<>(values().length);

        for (TriggerType enumVal : values()) {
            MAP.put(enumVal.code, enumVal);
        }
    }

    TriggerType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static TriggerType get(int code) {
        TriggerType enumVal = MAP.get(code);
        if (enumVal == null) {
            // Codes other than 1, 2 or 3 throw IllegalArgumentException.
            throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
        }
        return enumVal;
    }


}
