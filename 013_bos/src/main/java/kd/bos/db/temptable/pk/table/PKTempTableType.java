package kd.bos.db.temptable.pk.table;

/**
 * The kinds of PK temp table (long, string, big string keys) and how their names start:
 * TEMP_A, TEMP_B or TEMP_C followed by an id.
 */
public enum PKTempTableType {
    PK_LONG('A'), PK_STRING('B'), PK_BIGSTRING('C');

    private final char code;

    PKTempTableType(char code) {
        this.code = code;
    }

    public String genTableName(String id) {
        return "TEMP_" + code + id.toUpperCase();
    }
}
