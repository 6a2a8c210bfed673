package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.PropertyField;

/**
 * The context of one query: its main entity, the entity items its property paths reach (each
 * given a table alias A, B, C... in the order they are first used), and the joins that follow.
 * putPerformJoinField resolves a property field to its table alias and column.
 */
public class QContext {

    private final EntityItem mainEntityItem;
    private final Map<String, IDataEntityType> entityTypeCache;
    private final ORMHint ormHint;
    private final Map<String, EntityItem> entityItems = new LinkedHashMap<>();
    private final Map<String, String> simpleEntityAliasMap = new LinkedHashMap<>();
    private final Set<String> innerJoinEntityItems = new HashSet<>();
    private boolean allAndQFilter = true;

    public QContext(IDataEntityType mainType, Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint) {
        this.mainEntityItem = new EntityItem(mainType.getName(), mainType, null);
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint == null ? new ORMHint() : ormHint;
        entityItems.put(mainEntityItem.getFullObjectName(), mainEntityItem);
        simpleEntityAliasMap.put(mainEntityItem.getFullObjectName(), "A");
    }

    public EntityItem getMainEntityItem() {
        return mainEntityItem;
    }

    public Map<String, IDataEntityType> getEntityTypeCache() {
        return entityTypeCache;
    }

    public ORMHint getORMHint() {
        return ormHint;
    }

    /**
     * The entity item of a full object name (main entity name first, any case), resolved through
     * entries and references, or an entity of that name joined by a join filter; null if none.
     */
    public EntityItem getEntityItem(String fullObjectName) {
        if (fullObjectName == null) {
            return null;
        }
        String key = fullObjectName.toLowerCase();
        EntityItem ei = entityItems.get(key);
        if (ei != null) {
            return ei;
        }
        int dot = key.lastIndexOf('.');
        if (dot == -1) {
            return null;
        }
        EntityItem parent = getEntityItem(key.substring(0, dot));
        String name = key.substring(dot + 1);
        if (parent == null) {
            return null;
        }
        EntityItemProperty pi = parent.getPropertyItem(name);
        IDataEntityProperty p = pi == null ? null : pi.getPropertyType();
        if (p instanceof ICollectionProperty) {
            ei = new EntityItem(key, ((ICollectionProperty) p).getItemType(), pi);
            pi.setParent(parent, parent.entityType.getPrimaryKey());
        } else if (p instanceof IComplexProperty) {
            ei = new EntityItem(key, ((IComplexProperty) p).getComplexType(), pi);
            pi.setParent(parent, parent.entityType.getProperties().get(((IComplexProperty) p).getRefIdPropName()));
        } else if (p == null && parent == mainEntityItem) {
            IDataEntityType joined;
            try {
                joined = ORMConfiguration.innerGetDataEntityType(name, entityTypeCache);
            } catch (RuntimeException e) {
                return null;
            }
            ei = new EntityItem(key, joined, null);
        } else {
            return null;
        }
        entityItems.put(key, ei);
        return ei;
    }

    /**
     * The table alias of an entity item (by full object name), given on first use.
     */
    public String getSimpleEntityAlias(String fullObjectName) {
        String key = fullObjectName.toLowerCase();
        String alias = simpleEntityAliasMap.get(key);
        if (alias == null) {
            EntityItem ei = getEntityItem(key);
            if (ei != null && ei.getParent() != null) {
                getSimpleEntityAlias(ei.getParent().getFullObjectName());
            }
            alias = aliasOf(simpleEntityAliasMap.size());
            simpleEntityAliasMap.put(key, alias);
        }
        return alias;
    }

    private static String aliasOf(int i) {
        return i < 26 ? String.valueOf((char) ('A' + i)) : "T" + i;
    }

    /**
     * The table aliases by full object name, in the order given.
     */
    public Map<String, String> getSimpleEntityAliasMap() {
        return simpleEntityAliasMap;
    }

    /**
     * Resolves a field (a property path, or an expression over several) against the entities of
     * this query: its entity, property, column and table alias. Null when its path reaches no
     * entity or property.
     */
    public PropertyField putPerformJoinField(PropertyField pf) {
        if (pf.isExpress()) {
            String root = mainEntityItem.getFullObjectName();
            for (String p : pf.getPropertySegExpress().getFullPropertyNames()) {
                PropertyField sub = putPerformJoinField(new PropertyField(root + '.' + p));
                if (sub == null) {
                    return null;
                }
                pf.getPropertySegExpress().putFieldMap(root + '.' + p, sub);
            }
            pf.setEntityAlias(root);
            return pf;
        }
        EntityItem ei = getEntityItem(pf.getFullObjectName());
        if (ei == null) {
            return null;
        }
        EntityItemProperty pi = ei.getPropertyItem(pf.getName());
        if (pi == null) {
            return null;
        }
        IDataEntityProperty p = pi.getPropertyType();
        if (p instanceof ICollectionProperty) {
            ei = getEntityItem(ei.getFullObjectName() + '.' + p.getName());
            pf.setField(ORMConfiguration.getColumnName(ei.entityType.getPrimaryKey()));
            p = ei.entityType.getPrimaryKey();
            pi = ei.getPropertyItem(p.getName());
        } else if (p instanceof IComplexProperty) {
            pf.setField(ORMConfiguration.getColumnName(
                    ei.entityType.getProperties().get(((IComplexProperty) p).getRefIdPropName())));
        } else {
            pf.setField(ORMConfiguration.getColumnName(p));
        }
        pf.setPeropertyType(p);
        pf.setPropertyItem(pi);
        pf.setEntityType(ei.entityType);
        pf.setEntityAlias(ei.getFullObjectName());
        getSimpleEntityAlias(ei.getFullObjectName());
        if (pf.getPropertySegExpress() != null) {
            pf.getPropertySegExpress().putFieldMap(pf.getFullName(), pf);
        }
        return pf;
    }

    /**
     * As putPerformJoinField(pf); an inner join filter makes the entity it reaches an inner join.
     */
    public PropertyField putPerformJoinField(PropertyField pf, QFilter joinFilter, String joinValue) {
        PropertyField ret = putPerformJoinField(pf);
        if (ret != null && joinFilter != null && joinFilter.getJoinHint() == ORMHint.JoinHint.INNER) {
            EntityItem ei = getEntityItem(ret.getEntityAlias());
            if (ei != null && ei != mainEntityItem) {
                innerJoinEntityItems.add(ei.getFullObjectName());
            }
        }
        return ret;
    }

    public boolean isInnerJoinEntityItem(EntityItem ei) {
        return ei != null && innerJoinEntityItems.contains(ei.getFullObjectName());
    }

    public boolean isAllAndQFilter() {
        return allAndQFilter;
    }

    public void setAllAndQFilter(boolean allAndQFilter) {
        this.allAndQFilter = allAndQFilter;
    }

    /**
     * The joins of the entity items used, in alias order: an entry on its owner's key, a reference
     * on its id property, an entity joined by a join filter on the filter (in the WHERE).
     */
    public List<JoinTableInfo> getJoinTableList() {
        List<JoinTableInfo> list = new ArrayList<>();
        for (Map.Entry<String, String> e : simpleEntityAliasMap.entrySet()) {
            EntityItem ei = entityItems.get(e.getKey());
            if (ei == null || ei == mainEntityItem) {
                continue;
            }
            String alias = e.getValue();
            if (ei.joinProperty == null) {
                list.add(new JoinTableInfo(ei, alias, ORMHint.JoinHint.INNER.getJoin(), "1=1"));
                continue;
            }
            EntityItem parent = ei.getParent();
            String parentAlias = getSimpleEntityAlias(parent.getFullObjectName());
            IDataEntityProperty link = ei.joinProperty.getPropertyType();
            String on;
            if (link instanceof ICollectionProperty) {
                String fk = ORMConfiguration.getColumnName(parent.entityType.getPrimaryKey());
                on = alias + '.' + fk + " = " + parentAlias + '.' + fk;
            } else {
                on = alias + '.' + ORMConfiguration.getColumnName(ei.entityType.getPrimaryKey()) + " = " + parentAlias + '.'
                        + ORMConfiguration.getColumnName(ei.joinProperty.getParentOriginProperty());
            }
            ORMHint.JoinHint hint = isInnerJoinEntityItem(ei) ? ORMHint.JoinHint.INNER
                    : ormHint.joinHint(ei.getFullObjectName());
            list.add(new JoinTableInfo(ei, alias, hint.getJoin(), on));
        }
        return list;
    }
}
