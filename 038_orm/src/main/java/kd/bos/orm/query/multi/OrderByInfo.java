package kd.bos.orm.query.multi;

import kd.bos.orm.query.QContext;

/**
 * One item of an order by: a property expression and its direction.
 */
public class OrderByInfo {

    private final PropertyField field;
    private final boolean desc;

    public OrderByInfo(PropertyField field, boolean desc) {
        this.field = field;
        this.desc = desc;
    }

    /**
     * The items of an order by text ("entry.qty desc, number").
     */
    public static java.util.List<OrderByInfo> parse(String orderBy, String rootObjName) {
        java.util.List<OrderByInfo> list = new java.util.ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        for (String item : kd.bos.orm.query.oql.g.expr.SelectFields.splitTopLevel(orderBy)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            boolean desc = false;
            String lower = item.toLowerCase();
            if (lower.endsWith(" desc")) {
                desc = true;
                item = item.substring(0, item.length() - 5).trim();
            } else if (lower.endsWith(" asc")) {
                item = item.substring(0, item.length() - 4).trim();
            }
            PropertyField pf = kd.bos.orm.query.oql.g.expr.SelectFields.parseFrom(item).createPropertyFields(rootObjName).get(0);
            list.add(new OrderByInfo(pf, desc));
        }
        return list;
    }

    public PropertyField getField() {
        return field;
    }

    public boolean isDesc() {
        return desc;
    }

    public PropertySegExpress getPropertySegExpress() {
        return field.getPropertySegExpress();
    }

    /**
     * The order now on the one given property (a reference's id column moved to its owner).
     */
    public void replaceWhenOneProperty(PropertyField pf) {
        field.getPropertySegExpress().replaceWhenOneProperty(pf);
    }

    public String toSql(QContext ctx) {
        return field.toSelectField(false, ctx) + (desc ? " DESC" : "");
    }
}
