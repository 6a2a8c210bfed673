package kd.bos.ksql.parser;

/**
 * A token of a KSQL statement: its type, its value (for a quoted identifier the name without its
 * quotes, else the text) and the text as written (getOrgValue).
 */
public class Token {
    public static final int COMMENT = 0;
    public static final int STRING = 1;
    public static final int NUMBER = 2;
    /**
     * Names and keywords, quoted or not ([name], `name`, "name").
     */
    public static final int IDENTIFIER = 3;
    public static final int OPERATOR = 4;
    /**
     * A parameter marker, ?.
     */
    public static final int PARAMETER = 5;
    public static final int EOF = 12;
    public static final int WHITESPACE = 14;

    public final int type;
    public final String value;
    private final String orgValue;

    public Token(int type, String value, String orgValue) {
        this.type = type;
        this.value = value;
        this.orgValue = orgValue;
    }

    public String getOrgValue() {
        return orgValue;
    }

    public boolean is(int type, String value) {
        return this.type == type && this.value.equalsIgnoreCase(value);
    }

    @Override
    public String toString() {
        return orgValue;
    }
}
