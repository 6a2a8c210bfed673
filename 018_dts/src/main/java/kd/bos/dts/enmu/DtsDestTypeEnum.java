/*
 * Sync destination types, each pairing a code string with a display name; FULLTEXT and BUSINESSDB
 * load their names through the multi-language bridge when the enum initializes, and MONGODB uses a
 * plain literal.
 */
package kd.bos.dts.enmu;

import kd.bos.bundle.MultiLangEnumBridge;

public enum DtsDestTypeEnum {
    FULLTEXT("fulltext", new MultiLangEnumBridge("bos-dts-log", "DtsDestTypeEnum_0", "全文索引(elasticsearch)", null).loadKDString()),
    MONGODB("mongodb", "mongodb"),
    BUSINESSDB("businessdb", new MultiLangEnumBridge("bos-dts-log", "DtsDestTypeEnum_1", "业务数据库", null).loadKDString()),
    ;

    private String code;
    private String name;

    /**
     * Linear search on code; a code that matches nothing comes back unchanged, e.g. getName("x")
     * returns "x".
     */
    public static String getName(String code){
        for (DtsDestTypeEnum dtsDestTypeEnum : DtsDestTypeEnum.values()){
            if (dtsDestTypeEnum.getCode().equals(code))
                return dtsDestTypeEnum.getName();
        }
        return code;
    }

    DtsDestTypeEnum(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
