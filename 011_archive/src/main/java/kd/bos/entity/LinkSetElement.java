// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): an entity's link set (its tracker and snapshot tables).
package kd.bos.entity;

import java.util.ArrayList;

/**
 * The tracker and snapshot tables of an entity's link set.
 */
public class LinkSetElement {
    private String trackerTable;
    private String wbSnapTable;
    private final ArrayList<Object> items = new ArrayList<>();

    public LinkSetElement(String trackerTable, String wbSnapTable) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }

    /** The link items of the set (ShardConfigEntity adds tracker tables only when there are some). */
    public ArrayList<Object> getItems() {
        return items;
    }
}
