package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What an entity knows about itself apart from its values: whether it was loaded from the
 * database, which properties changed since (by ordinal), whether rows of its entries were removed,
 * the paging of its entries (by entry type name) and its primary key snapshot.
 */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = -4591683547391547447L;

    private boolean fromDatabase;
    private final BitSet dirtyFlags = new BitSet();
    private boolean removedItems;
    private Map<String, EntryInfo> entryInfos;
    private PkSnapshotSet pkSnapshotSet;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /**
     * True when any property changed.
     */
    public boolean getDataEntityDirty() {
        return !dirtyFlags.isEmpty();
    }

    public boolean isDirty(int ordinal) {
        return dirtyFlags.get(ordinal);
    }

    public void setDirty(int ordinal, boolean dirty) {
        dirtyFlags.set(ordinal, dirty);
    }

    public void clearDirty() {
        dirtyFlags.clear();
    }

    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    private EntryInfo entryInfo(String entryName) {
        if (entryInfos == null) {
            entryInfos = new HashMap<>();
        }
        return entryInfos.computeIfAbsent(entryName, k -> new EntryInfo());
    }

    public int getEntryStartRowIndex(String entryName) {
        return entryInfo(entryName).getStartRowIndex();
    }

    public void setEntryStartRowIndex(String entryName, int startRowIndex) {
        entryInfo(entryName).setStartRowIndex(startRowIndex);
    }

    /**
     * The entry's total row count, null when none was stored.
     */
    public Integer getEntryRowCount(String entryName) {
        return entryInfos == null || !entryInfos.containsKey(entryName) ? null : entryInfos.get(entryName).getRowCount();
    }

    public void setEntryRowCount(String entryName, int rowCount) {
        entryInfo(entryName).setRowCount(rowCount);
    }

    public int getEntryPageSize(String entryName) {
        return entryInfo(entryName).getPageSize();
    }

    public void setEntryPageSize(String entryName, int pageSize) {
        entryInfo(entryName).setPageSize(pageSize);
    }
}
