package kd.bos.tenant;

/**
 * A tenant of this environment: its id (the tenant number, under which its settings are kept)
 * and name.
 */
public class TenantInfo {
    private String id;
    private String name;

    public TenantInfo() {
    }

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id + '(' + name + ')';
    }
}
