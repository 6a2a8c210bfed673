/*
 * Two transaction types, each with a numeric code (TCC 0, EC 1) and a lowercase name, with no
 * lookup by code.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务类型：TCC 与 最终一致(EC)，码值存于 ftx_type
 */
public enum DtxType {

    TCC(0, "tcc"),
    EC(1, "ec");

    private int code;

    private String name;

    DtxType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
