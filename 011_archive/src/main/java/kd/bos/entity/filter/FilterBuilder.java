// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): turns a saved filter into an ORM filter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The ORM filter of a saved filter on an entity: its rows joined with and.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (entityType.getProperties().get(row.getFieldName()) == null) {
                throw new IllegalArgumentException("no field " + row.getFieldName() + " in " + entityType.getName());
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
