package kd.bos.dataentity.resource;

/**
 * A subsystem's code, the project under which its texts are translated (e.g. bos-dataentity).
 */
public final class SubSystemType {
    private final String code;

    public SubSystemType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
