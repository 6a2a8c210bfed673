package kd.bos.db.pktemptable;

/**
 * The kinds of PK temp table of the new version: long, string (up to 32 chars) and big string
 * keys.
 */
public enum PKTempTableType {
    LONG('A'), STRING('B'), BIG_STRING('C');

    private final char code;

    PKTempTableType(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
