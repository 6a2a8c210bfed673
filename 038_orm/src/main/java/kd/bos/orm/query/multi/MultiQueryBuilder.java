package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterValue;
import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * Builds the MultiQuery of a query parameter: one SQL joining the main entity's table with the
 * tables of the entries and references its fields, filters and order reach.
 */
public class MultiQueryBuilder {

    private final MultiQueryParameter mp;

    public MultiQueryBuilder(MultiQueryParameter mp) {
        this.mp = mp;
    }

    public MultiQuery build() {
        SingleQuery query = new SingleQuery(mp, null, null);
        query.addSubQueryNodes(existsNodes(query));
        return new MultiQuery(new SingleQuery[] { query }, query.getSelectFields(), mp.optimization, query.getCtx());
    }

    /**
     * A sub-query node for each exists/not exists filter on a reference with a filter on the
     * referenced object: it selects the keys of the referenced rows the filter matches, in the
     * referenced entity's database (QueryUtils turns them into an in/not in on the reference).
     */
    private List<QueryTreeNode> existsNodes(SingleQuery query) {
        List<QueryTreeNode> nodes = new ArrayList<>();
        QFilter where = query.getWhereFilter();
        if (where == null) {
            return nodes;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(where);
        for (QFilter.QFilterNest nest : where.getNests(true)) {
            filters.add(nest.getFilter());
        }
        String root = query.getFullObjName();
        for (QFilter f : filters) {
            if (f.getValue() instanceof QFilterValue) {
                IDataEntityType ref = ((IComplexProperty) QueryUtils.getPropertyType(null, f, query.getCtx(), root, root)).getComplexType();
                MultiQueryParameter cmp = new MultiQueryParameter(DBRoute.of(ref.getDBRouteKey()), ref, ref.getPrimaryKey().getName(), false,
                        new QFilter[] { ((QFilterValue) f.getValue()).getValue() }, null, null, null, 0, -1, -1, mp.entityTypeCache,
                        mp.ormHint, mp.optimization, null);
                SingleQuery child = new SingleQuery(cmp, null, null);
                child.existsQFilter = f;
                nodes.add(new QueryTreeNode(child));
            }
        }
        return nodes;
    }
}
