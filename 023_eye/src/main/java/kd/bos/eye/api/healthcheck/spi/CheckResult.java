package kd.bos.eye.api.healthcheck.spi;

/**
 * One probe's result: the server checked, its type, a message and the level (0 ok, 1 slow, 2 error).
 */
public class CheckResult {
    public static final int LEVEL_OK = 0;
    public static final int LEVEL_WARN = 1;
    public static final int LEVEL_ERROR = 2;

    private String name;
    private String type;
    private String msg;
    private int level;

    public CheckResult() {
    }

    public CheckResult(String name, String type, String msg, int level) {
        this.name = name;
        this.type = type;
        this.msg = msg;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public int getLevel() {
        return level;
    }
}
