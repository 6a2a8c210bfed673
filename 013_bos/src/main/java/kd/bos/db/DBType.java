/*
 * Lists the supported database types, each with a fixed integer code returned by getValue.
 */
package kd.bos.db;

/**
 * 系统支持的数据库类型集合
 */
public enum DBType {

    Oracle(2),
    SQLServer(3),
    PostgreSQL(5),
    MySQL(6),
    DM(11),
    GS(12),
    GS100(13),
    ;

    private int v;

    DBType(int v) {
        this.v = v;
    }

    public int getValue() {
        return v;
    }
}
