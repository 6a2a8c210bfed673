/*
 * Plain bean whose four string fields are read and written unchanged. roleResource holds the
 * permission ids as JSON text rather than a parsed list, and EyeAuther hands it out as that text,
 * or as [] when it is null.
 */
package kd.bos.eye.api.permission.entity;

/**
 * A role of the eye console: its name and the permission ids it grants (JSON list).
 */
public class Role {
    private String id;
    private String roleName;
    private String roleResource;
    private String roleDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleResource() {
        return roleResource;
    }

    public void setRoleResource(String roleResource) {
        this.roleResource = roleResource;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }
}
