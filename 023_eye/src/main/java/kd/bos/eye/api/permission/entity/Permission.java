/*
 * A tree node with an id, a name and child nodes of the same type. A new node starts with an empty
 * ArrayList, not null, while setChildren replaces that list with whatever it is given, null
 * included.
 */
package kd.bos.eye.api.permission.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission of permission.json, with its child permissions.
 */
public class Permission {
    private String id;
    private String name;
    private List<Permission> children = new ArrayList<>();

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

    public List<Permission> getChildren() {
        return children;
    }

    public void setChildren(List<Permission> children) {
        this.children = children;
    }
}
