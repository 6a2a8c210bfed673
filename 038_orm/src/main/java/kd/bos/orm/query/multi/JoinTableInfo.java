package kd.bos.orm.query.multi;

import kd.bos.orm.query.EntityItem;

/**
 * A table a query joins: its entity item, table alias, join kind and ON condition.
 */
public class JoinTableInfo {

    private final EntityItem entityItem;
    private final String tableAlias;
    private final String join;
    private final String onCondition;

    public JoinTableInfo(EntityItem entityItem, String tableAlias, String join, String onCondition) {
        this.entityItem = entityItem;
        this.tableAlias = tableAlias;
        this.join = join;
        this.onCondition = onCondition;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    public String getJoin() {
        return join;
    }

    /**
     * " LEFT JOIN t_x B ON B.fid = A.fxid"
     */
    public String toSql() {
        return " " + join + " " + entityItem.getTableName() + " " + tableAlias + " ON " + onCondition;
    }
}
