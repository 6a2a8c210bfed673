package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * ORM helpers: dirty flags over an entity and its entries, joining the rows of split SQLs, the
 * db-ignore checks of properties, dumping a DataSet.
 */
public class ORMUtil {

    private static final Log log = LogFactory.getLog(ORMUtil.class);

    /**
     * Marks the entity's simple properties (and its entries' rows) dirty or clean.
     */
    public static void setDirty(DynamicObject obj, boolean dirty) {
        obj.getDataEntityType().setDirty(obj, dirty);
        for (ICollectionProperty cp : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            Object rows = cp.getValue(obj);
            if (rows instanceof DynamicObjectCollection) {
                setDirty((DynamicObjectCollection) rows, dirty);
            }
        }
    }

    public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
        for (DynamicObject row : cc) {
            setDirty(row, dirty);
        }
    }

    /**
     * Joins the rows of the children SQLs to the parent's (left join of the parent's link column to
     * the child's key), keeping the parent's fields and the children's.
     */
    public static DataSet hashJoins(DataSet ds, SingleQuery query, String[] selectFieldAlias, List<DataSet> childrenDS,
            List<SingleQuery> childrenQuery) {
        DataSet ret = ds;
        List<String> left = new ArrayList<>(java.util.Arrays.asList(selectFieldAlias));
        for (int i = 0; i < childrenDS.size(); i++) {
            SingleQuery child = childrenQuery.get(i);
            String childPK = child.getSelectFields()[0].getAlias();
            String parentFK = child.getParentFK() == null ? childPK : child.getParentFK();
            List<String> right = new ArrayList<>();
            for (String a : child.getSelectFieldAlias()) {
                if (!left.contains(a)) {
                    right.add(a);
                }
            }
            ret = ret.join(childrenDS.get(i), child.isInnerJoin() ? JoinType.INNER : JoinType.LEFT).on(parentFK, childPK)
                    .select(left.toArray(new String[0]), right.toArray(new String[0])).finish();
            left.addAll(right);
        }
        return ret;
    }

    /**
     * A property kept out of the database.
     */
    public static boolean isDbIgnore(IDataEntityProperty dp) {
        return dp != null && dp.isDbIgnore();
    }

    /**
     * A db-ignored property of a reference (base data) type: a field of the referenced data that
     * the referencing table does not hold.
     */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        if (!isDbIgnore(dp) || dp.getParent() == null) {
            return false;
        }
        for (IComplexProperty cp : dp.getParent().getProperties().getComplexProperties(false)) {
            if (dp.getName().equalsIgnoreCase(cp.getRefIdPropName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the rows of a DataSet (read to the end).
     */
    public static void dumpDataSet(DataSet ds) {
        RowMeta rm = ds.getRowMeta();
        StringBuilder s = new StringBuilder(rm.toString());
        for (Row row : ds) {
            s.append('\n');
            for (int i = 0; i < rm.getFieldCount(); i++) {
                s.append(i > 0 ? ", " : "").append(row.get(i));
            }
        }
        log.info(s.toString());
    }
}
