/*
 * A mutable holder for one archive entry's route key, name and description, with a no-argument
 * constructor and setters beside the full constructor.
 */
package kd.bos.db.archive;

/**
 * An entry of a route's archives: its route key, name and description.
 */
public class ArchiveInfo {
    private String key;
    private String name;
    private String desc;

    public ArchiveInfo() {
    }

    public ArchiveInfo(String key, String name, String desc) {
        this.key = key;
        this.name = name;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Prints the key followed by the name in parentheses; for example, key k1 and name N give
     * k1(N).
     */
    @Override
    public String toString() {
        return key + '(' + name + ')';
    }
}
