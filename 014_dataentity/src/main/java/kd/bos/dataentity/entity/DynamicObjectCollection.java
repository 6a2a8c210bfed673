/*
 * Keeps the rows of one entry as DynamicObject items of a single row type, and tracks which rows
 * are new, changed or removed so they can be saved. Each add checks the row's type name and extend
 * name against the collection's type. A collection built with no type instead takes its type and
 * parent from the first row added. Removing a row that was loaded from the database records it in
 * deleteRows and flags the root entity as having removed items. Paging values (start index, page
 * size, row count) live in the parent's DataEntityState under the type name, so paging calls need
 * a DataEntityBase parent. fetchEntryRows sets isInitializing around the reader call, and clear()
 * records no deletions while that flag is set.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.annotations.KSMethod;

public class DynamicObjectCollection
        extends DataEntityCollection<DynamicObject>
        implements Serializable {
    private static final long serialVersionUID = 6104399182398478008L;
    private static final String ERROR_CODE = "??????";
    private static final String BOS_DATAENTITY = "bos-dataentity";
    /**
     * Created on first use by getDeleteRows; holds only rows whose state says they came from the
     * database and were removed through remove or clear.
     */
    private List<DynamicObject> deleteRows;
    /**
     * Null only after the no-argument constructor, until the first add(int, item) adopts the row's
     * type.
     */
    private DynamicObjectType dt;
    /**
     * True only while fetchEntryRows runs; clear() checks it to skip recording deletions.
     */
    private boolean isInitializing = false;

    /**
     * Static, so one reader is shared by every collection; it is created lazily by geEntryReader.
     */
    private static IEntryReader entryReader;

    /**
     * Leaves type and parent unset; the first add(int, item) fills both from the row.
     */
    public DynamicObjectCollection() {

    }

    /**
     * Rejects a null row type, so typed collections always have dt set.
     */
    public DynamicObjectCollection(DynamicObjectType dt, Object parent) {
        super(parent);
        if (dt == null)
            throw new ORMArgInvalidException(
                    ERROR_CODE,
                    ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！", "DynamicObjectCollection_0", BOS_DATAENTITY));
        this.dt = dt;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent, List<DynamicObject> list) {
        super(parent, list);
        if (dynamicItemPropertyType == null) {
            throw new ORMArgInvalidException(
                    ERROR_CODE,
                    ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！", "DynamicObjectCollection_0", BOS_DATAENTITY));
        }
        this.dt = dynamicItemPropertyType;
    }

    /**
     * @deprecated 请用getDynamicObjectType()代替
     */
    @Deprecated
    public final DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getDynamicObjectType();
    }

    @KSMethod
    public final DynamicObjectType getDynamicObjectType() {
        return this.dt;
    }

    @KSMethod
    public DynamicObject addNew() {
        // The row is built from dt, so it matches the type check; this needs dt to be non-null.
        DynamicObject item = (DynamicObject) this.dt.createInstance();
        super.add(item);
        return item;
    }

    @KSMethod
    public void add(int index, DynamicObject item) {
        if (this.dt != null) {
            // The limit compares the estimated row length times the row count before this row is
            // added against 2^30; e.g. 1024 times 1048576 rows equals 2^30 and still passes.
            long rowLen = this.dt.getEstimatedRowLen();
            if (rowLen * size() > 1073741824L)
                throw new OrmException("bos-exception", "DynamicObjectCollection exceed max memory limit");
            // Both name and extend name must match, so a row of the same name but another
            // extension is rejected.
            if ((!this.dt.getName().equals(item.getDynamicObjectType().getName())) ||
                    (!this.dt.getExtendName().equals(item.getDynamicObjectType().getExtendName()))) {
                throw new ORMArgInvalidException(
                        "??????",
                        ResManager.loadKDString("添加行到DynamicObjectCollection失败，数据行类型与集合类型不匹配！", "DynamicObjectCollection_1", "bos-dataentity"));
            }
        } else {
            // An untyped collection adopts the first row's type and parent; later adds are then
            // checked against that type.
            this.dt = item.getDynamicObjectType();
            this.parent = item.getParent();
        }
        super.add(index, item);
    }

    /**
     * Never returns null; callers append to the returned list directly.
     */
    public final List<DynamicObject> getDeleteRows() {
        if (this.deleteRows == null) {
            this.deleteRows = new ArrayList();
        }
        return this.deleteRows;
    }

    /**
     * A row counts as inserted whenever it did not come from the database, dirty or not.
     */
    public final List<DynamicObject> getInsertRows() {
        List<DynamicObject> rows = new ArrayList();
        for (DynamicObject o : this) {
            if (!o.getDataEntityState().getFromDatabase()) {
                rows.add(o);
            }
        }
        return rows;
    }

    /**
     * Only database rows that are also dirty are returned; unchanged database rows are left out.
     */
    public final List<DynamicObject> getUpdateRows() {
        List<DynamicObject> rows = new ArrayList();
        for (DynamicObject o : this) {
            if ((o.getDataEntityState().getFromDatabase()) && (o.getDataEntityState().getDataEntityDirty())) {
                rows.add(o);
            }
        }
        return rows;
    }

    /**
     * Rows not loaded from the database are simply dropped and not recorded for deletion. The
     * stored row count is lowered before the row is removed.
     */
    public DynamicObject remove(int index) {
        DynamicObject o = get(index);
        if (o.getDataEntityState().getFromDatabase()) {
            getDeleteRows().add(o);
            DynamicObject root = getRootEntity();
            if (root != null) {
                root.getDataEntityState().setRemovedItems(true);
            }
        }
        reduceRowCount();
        return super.remove(index);
    }

    /**
     * Climbs at most two levels: it returns the parent's parent if there is one, otherwise the
     * parent, and null when there is no parent.
     */
    public DynamicObject getRootEntity() {
        DynamicObject parent = (DynamicObject) getParent();
        if (parent == null) {
            return null;
        }
        DynamicObject grandpa = (DynamicObject) parent.getParent();
        if (grandpa != null) {
            return grandpa;
        }
        return parent;
    }

    /**
     * Same two-level rule as getRootEntity, applied to the row type's parent types.
     */
    public DynamicObjectType getRootEntityType() {
        DynamicObjectType parent = (DynamicObjectType) getDynamicObjectType().getParent();
        if (parent == null) {
            return null;
        }
        DynamicObjectType grandpa = (DynamicObjectType) parent.getParent();
        if (grandpa != null) {
            return grandpa;
        }
        return parent;
    }

    /**
     * obj is cast to DynamicObject, so it must be one.
     */
    public boolean remove(Object obj) {
        DynamicObject o = (DynamicObject) obj;
        if (o.getDataEntityState().getFromDatabase()) {
            getDeleteRows().add(o);

            // the collection may have no parent, so the root entity can be null
            DynamicObject root = getRootEntity();
            if (root != null) {
                root.getDataEntityState().setRemovedItems(true);
            }
        }
        reduceRowCount();
        return super.remove(o);
    }

    public void clear() {
        if (!this.isInitializing) {
            for (DynamicObject o : this) {
                if (o.getDataEntityState().getFromDatabase()) {
                    getDeleteRows().add(o);
                }
            }
            // The size test also counts rows recorded by earlier removes, not only rows found in
            // this clear.
            if ((getDeleteRows().size() > 0) && (recordRemovedItems())) {
                DynamicObject root = getRootEntity();
                if (root != null) {
                    root.getDataEntityState().setRemovedItems(true);
                }
            }
        }
        super.clear();
    }

    /**
     * Subclasses can return false to keep clear() from flagging the root; only clear() consults
     * this.
     */
    protected boolean recordRemovedItems() {
        return true;
    }

    protected boolean isInitializing() {
        return this.isInitializing;
    }

    /**
     * Stored in the parent's state under the row type name; the parent must be a DataEntityBase.
     */
    public void setStartRowIndex(int rowIndex) {
        ((DataEntityBase) getParent()).getDataEntityState().setEntryStartRowIndex(this.dt.getName(), rowIndex);
    }

    public int getStartRowIndex() {
        return ((DataEntityBase) getParent()).getDataEntityState().getEntryStartRowIndex(this.dt.getName());
    }

    public void setRowCount(int rowCount) {
        ((DataEntityBase) getParent()).getDataEntityState().setEntryRowCount(this.dt.getName(), rowCount);
    }

    /**
     * Does nothing when there is no parent or no stored count; otherwise it lowers the stored
     * count by one.
     */
    private void reduceRowCount() {
        if (getParent() == null) {
            return;
        }
        Integer rowCount = ((DataEntityBase) getParent()).getDataEntityState().getEntryRowCount(this.dt.getName());
        if (rowCount != null) {
            rowCount = Integer.valueOf(rowCount.intValue() - 1);
            setRowCount(rowCount.intValue());
        }
    }

    /**
     * With no stored count, the number of rows now in memory is used.
     */
    public int getRowCount() {
        Integer rowCount = ((DataEntityBase) getParent()).getDataEntityState().getEntryRowCount(this.dt.getName());
        if (rowCount == null) {
            return size();
        }
        return rowCount.intValue();
    }

    /**
     * Rounds up: 25 rows with a page size of 10 give 3.
     */
    public int getPageCount() {
        return (getRowCount() + getPageSize() - 1) / getPageSize();
    }

    /**
     * One-based: a start index of 20 with a page size of 10 gives page 3.
     */
    public int getPageIndex() {
        return getStartRowIndex() / getPageSize() + 1;
    }

    public int getPageSize() {
        return ((DataEntityBase) getParent()).getDataEntityState().getEntryPageSize(this.dt.getName());
    }

    /**
     * The reader is created by class name on first use and then reused by all collections.
     */
    private IEntryReader geEntryReader() {
        if (entryReader == null) {
            entryReader = (IEntryReader) TypesContainer.createInstance("kd.bos.orm.dataentity.EntryReader");
        }
        return entryReader;
    }

    public void fetchEntryRows(int pageIndex) {
        this.isInitializing = true;
        try {
            // pageIndex is one-based: page 3 with a page size of 10 starts at row 20.
            int startRows = (pageIndex - 1) * getPageSize();
            geEntryReader().fetchEntryRows(this, startRows, getPageSize());
        } finally {
            this.isInitializing = false;
        }
    }

    /**
     * The page size is stored in the parent's state first, so getPageSize here and later paging
     * calls use the new value.
     */
    public void fetchEntryRows(int stratRowIndex, int pageSize) {
        this.isInitializing = true;
        try {
            ((DataEntityBase) getParent()).getDataEntityState().setEntryPageSize(this.dt.getName(), pageSize);
            geEntryReader().fetchEntryRows(this, stratRowIndex, getPageSize());
        } finally {
            this.isInitializing = false;
        }
    }
}
