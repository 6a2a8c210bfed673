/*
 * Rewrites a QFilter tree in place when its OR-joined conditions reach entities whose data sources
 * cannot be shared, so that the main query can still run in one database. isExistsCrossDBOR
 * collects the entity names used by the root filter and its nests, resolves each one to a set of
 * DBConfig, and reports whether any pair of configs cannot share. The filled configs map is then
 * read by groupQFilterByFullObjectName, which keeps only conditions on sub-entities in another
 * database. queryInDB runs each kept condition as its own SQL on that entity's route and replaces
 * it with an "in" list of the keys it finds, climbing one level per recursion for multi-level
 * paths. Full-text conditions are converted by handFtlike and then re-enter queryInDB.
 */
package kd.bos.orm.query.crossdb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.util.ConfigurationUtil;

/**
 * 处理跨库OR类
 */
public class CrossDBORQuery {

    /**
     * The class is loaded by name and used only in getField to test property classes. If the class
     * cannot be found, static initialization throws, and every use of CrossDBORQuery then fails.
     */
    private static final Class<?> entryProp;
    static {
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared zero-length result that parseIds returns when no rows come back. queryInDB treats a
     * zero-length result as "nothing matches".
     */
    private static final Object[] emptyIds = new Object[0];
    private static final Log logger = LogFactory.getLog(CrossDBORQuery.class);
    /**
     * Read once at class load, defaulting to true. When it is false, isExistsCrossDBOR returns
     * false straight away and no filter is rewritten.
     */
    private static final boolean ENALBE_CROSSDB_OR = ConfigurationUtil.getBoolean("orm.enable.crossdbor",true);

    /**
     * Works in two phases on the same filter object, which is changed in place. Any exception
     * during detection is logged and leaves the filter untouched, but exceptions during the
     * rewrite propagate to the caller. Detection must run first because it fills configs, which
     * grouping then reads.
     */
    public static void tranferFilterForCrossDBOR(QContext ctx, String rootObjName, QFilter filter) {
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        boolean existsCrossDBOR = false;
        try {
            existsCrossDBOR = isExistsCrossDBOR(ctx, rootObjName, filter, configs);
        } catch (Exception e) {
            logger.error("judge cross db or error", e);
            return;
        }
        if (existsCrossDBOR) {
            logger.info("跨库or的QFilter为:"+filter.toSerializedString());
            Map<String, List<QFilter>> groupFilter = groupQFilterByFullObjectName(rootObjName, filter, configs);
            queryInDB(ctx, groupFilter);
        }
    }

    /**
     * Each key has the form "root.L2". The entity type is resolved from that key, and every filter
     * in its list is turned into an "in" condition on the reference property of the level above.
     * Filters whose new property still contains a dot are queued again one level higher.
     */
    private static void queryInDB(QContext ctx, Map<String, List<QFilter>> groupFilter) {
        // 重构 filter
        if (groupFilter == null || groupFilter.isEmpty()) {
            return;
        }

        for (Iterator<Map.Entry<String, List<QFilter>>> iterator = groupFilter.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, List<QFilter>> next = iterator.next();
            String fullObjectName = next.getKey();
            List<QFilter> filters = next.getValue();
            IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
            IDataEntityType billRootDT = dt;
            // Entry entities carry no route of their own here, so the route key is taken from the
            // nearest non-entry ancestor.
            while (ORMConfiguration.isEntryEntityType(billRootDT)) {
                billRootDT = billRootDT.getParent();
            }
            DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                // 全文搜索单独处理
                if ("ftlike".equals(filter.getCP()) || "match".equals(filter.getCP())) {
                    handFtlike(ctx, filter);
                    continue;
                }
                // Only the last segment is looked up on dt; for example, "L2.billstatus" gives
                // "billstatus".
                String filterProperty = filter.getProperty();
                int index = filterProperty.lastIndexOf(".") + 1;
                String property = filterProperty.substring(index);
                IDataEntityProperty dp = dt.getProperties().get(property);
                String field = getField(dp);
                // For entry types this is the parent's key alias, so the query returns ids of the
                // owning row.
                String pk = getPrimaryKey(dt);
                // An "=" or "in" condition on the key column already holds key values, so the last
                // segment is dropped without a query: "L2.id" becomes "L2" with "in". The property
                // must contain a dot here.
                if (field.equals(pk) && ("=".equals(filter.getCP()) || "in".equals(filter.getCP()))) { // 如果是主键不用查库
                    filter.__setProperty(filterProperty.substring(0, index - 1));
                    filter.__setCP("in");
                    continue;
                }
                Object[] result;
                // When single-language mode is on, a GL-type multi-language property is read from
                // its main table like an ordinary field. Every other multi-language property goes
                // through the language table.
                if (ORMConfiguration.isMultiLangPropertyType(dp)) {
                    if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, property)) {
                        result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
                    } else {
                        result = getResultLang(dt, filter, property, pk, field, ctx);
                    }
                } else {
                    result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
                }
                // The group key "root.L2" becomes the property "L2", so the filter now reads "L2
                // in (ids)". A key without a dot has indexOf -1, so substring(0) keeps the whole
                // name.
                int propertyIndex = fullObjectName.indexOf("."); // L2.billstatus 截取之后为billstatus , 如果只有主表L2 可以看到有可能没有点
                String newProperty = fullObjectName.substring(propertyIndex + 1);
                filter.__setProperty(newProperty); // 过滤之后直接把具体值放到原来的qfilter中
                filter.__setCP("in");
                // When no ids are found, the condition is replaced by the constant comparison "1
                // != 1", which never holds. This removes this OR branch without removing the
                // filter object.
                if (result == null || result.length <= 0) {
                    filter.__setValue(1); // 为了消除此条filter,转换成别人认识的
                    filter.__setProperty("1");
                    filter.__setCP("!=");
                } else {
                    filter.__setValue(result);
                    // Example: with newProperty "L2.L3", the prefix "L2" is checked first. Unless
                    // it resolves to an entry type, the filter is queued under "root.L2", because
                    // "root.L2.L3" loses its last segment. The next pass selects L2 keys WHERE the
                    // L3 column is in the ids found here, and then rewrites the property to "L2".
                    int dotIndex = newProperty.lastIndexOf(".");
                    if (dotIndex > -1) {
                        // 这里主要处理主子或者多级下的OR条件，递归调用查询
                        EntityItem entityItem = ctx.getEntityItem(ctx.getMainEntityItem().getFullObjectName() + "." + newProperty.substring(0, dotIndex)); // 判断前部分是不是分录,如果是不需要处理
                        if (entityItem == null || !"kd.bos.entity.EntryType".equals(entityItem.entityType.getClass().getName())) {
                            int lastDotIndex = fullObjectName.lastIndexOf(".");
                            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                            List<QFilter> list = new ArrayList<>();
                            list.add(filter);
                            // A dot in newProperty means fullObjectName has at least two dots, so
                            // lastDotIndex is never -1 here.
                            newgroupFilter.put(fullObjectName.substring(0, lastDotIndex), list);
                            queryInDB(ctx, newgroupFilter);// 递归查询
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds "SELECT pk FROM table WHERE condition" against the property's own table, with any
     * table-group suffix, on the given route. Ids come back as Long unless the entity's primary
     * key type is String.
     */
    private static Object[] getResult(String pk, String field, IDataEntityProperty dp, QFilter filter, QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        final StringBuilder sql = new StringBuilder(128);
        sql.append("/*ORM*/ ").append("SELECT ").append(pk)
                .append(" FROM ").append(getTable(dp))
                .append(" WHERE ");
        final List<Object> plist = new LinkedList<>();

        // An empty-value filter renders its own parameterised SQL. The alias before the first dot
        // is stripped from that SQL so the condition fits the unaliased FROM clause, and its
        // parameters are copied in order.
        if (filter.getValue() instanceof QEmptyValue) {
            QParameter qParameter = filter.toQParameter(ctx);
            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();
            int index = parameterSql.indexOf(".");
            String alias = parameterSql.substring(0, index).substring(1).trim();
            parameterSql = parameterSql.replaceAll(alias + ".", "");
            sql.append(parameterSql);
            for (int i = 0; i < parameters.length; i++) {
                plist.add(parameters[i]);
            }
        } else {
            sql.append(field).append(" ").append(filter.getCP());
            joinQuestionMark(sql, filter.getValue(), plist, filter);
        }
        return DB.query(dbRoute, sql.toString(), plist.toArray(), rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * The language table is filtered by locale, and the locale is always the first bound
     * parameter. For a GL property, the main table is left-joined to the language table, and the
     * localized value falls back to the main column when it is NULL, '' or a single space. Any
     * other property searches only the language table, selecting pk through alias B.
     */
    private static Object[] getResultLang(IDataEntityType dt, QFilter filter, String propertyName, String pk, String field, QContext ctx) {
        String mainTable = dt.getAlias();
        //先取出主表和字表的表名
        ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get("multilanguagetext");
        String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias();

        // 获取主表和子表的表名
        String langTable = localeProperty.getItemType().getAlias();

        //处理tableGroup
        String tableGroup = localeProperty.getTableGroup();
        // The same table-group suffix is added to both table names, so the main table and the
        // language table stay paired.
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable += '_' + tableGroup;
            langTable += '_' + tableGroup;
        }

        final StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();
        final String mainTableAlias = "A";
        final String langTableAlias = "B";

        final String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        final String langTableWithAlias = langTable + " " + langTableAlias + " ";

        // left join
        String joinField = dt.getPrimaryKey().getAlias();

        String glField = mainTableAlias + "." + field;
        String langField = langTableAlias + "." + field;

        StringBuilder tempSb = new StringBuilder();
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)) {

            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(pk)
                    .append(" FROM ").append(mainTableWithAlias)
                    .append(" LEFT JOIN ").append(langTableWithAlias).append(" ON ").append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias).append('.').append(joinField).append(" AND ").append(langTableAlias).append('.').append(localeField).append(" =? ")
                    .append(" WHERE ").append(" (");
            tempSb.append("CASE WHEN ").append(langField).append(" IS NULL THEN ").append(glField).append(" WHEN ").append(langField).append(" = '' THEN ").append(glField).append(" WHEN ").append(langField).append(" = ' ' THEN ").append(glField).append(" ELSE ").append(langField).append(" END");
            field = tempSb.toString();
        } else {
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.').append(pk)
                    .append(" FROM ").append(langTableWithAlias)
                    .append(" WHERE (").append(langTableAlias).append('.').append(localeField).append(" =? ").append(" AND ");
            field = langField;
        }
        // This must be added before any value parameter, because the locale "?" appears earlier in
        // the SQL than the WHERE placeholders in both shapes.
        plist.add(ctx.getORMHint().getLang().toString());

        if (filter.getValue() instanceof QEmptyValue) {
            // An empty-value "=" matches NULL, '' or the bound single space on the language
            // column. Any other operator matches values that are non-null and differ from a single
            // space. The single space added after this binds that last "?".
            if ("=".equals(filter.getCP())) {
                // =空值过滤时, 意味着过滤出 NULL 和空字符串
                sql.append(langField).append(" IS NULL OR ").append(langField).append("='' OR ").append(langField).append("=?");
            } else {
                sql.append(field).append(" ");
                sql.append("is not null and ").append(field).append("!=").append("?");
            }
            sql.append(")");
            plist.add(" ");
        } else {
            sql.append(field).append(" ");
            sql.append(filter.getCP());
            joinQuestionMark(sql, filter.getValue(), plist, filter);
            sql.append(" )");
        }
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(), rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * Appends " (?,?,...)" with one placeholder per value and adds the values to plist in the same
     * order. For example, the list [3,5,7] gives " (?,?,? )" plus three parameters. Collections
     * and arrays are expanded, and any other value gets one placeholder. "is null" and "is not
     * null" add nothing.
     */
    private static void joinQuestionMark(final StringBuilder sql, Object value, List<Object> plist, QFilter filter) {
        String cp = filter.getCP();
        if ("is not null".equals(cp) || "is null".equals(cp)) { // is not null, is null 不用处理
            return;
        }
        sql.append(" (");
        final Object[] params;
        if (value instanceof Collection) {
            params = ((Collection<?>) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else {
            params = new Object[]{value};
        }
        for (int i = 0; i < params.length; i++) {
            if (params.length == 1 || i >= params.length - 1) {
                sql.append("?");
            } else {
                sql.append("?,");
            }
            plist.add(params[i]);
        }
        sql.append(" )");
    }

    /**
     * The property "L2.billstatus" adds "L2" to both sets. A property with no dot, or with its
     * only dot at position 0, adds the root name to the filter set only, because the caller has
     * already put the root into the all-names set.
     */
    private static void addFullObjectName(QFilter filter, Set<String> allFullOjbectNames, Set<String> filterFullOjbectNames, String rootObjectName) {
        String filterProperty = filter.getProperty(); // L2.billstatus
        int filterDotIndex = filterProperty.lastIndexOf(".");
        if (filterDotIndex > 0) { // 过滤属性为L2.billstatus的形式
            String filterFullObjectName = filterProperty.substring(0, filterDotIndex);
            allFullOjbectNames.add(filterFullObjectName);
            filterFullOjbectNames.add(filterFullObjectName);
        } else { // 过滤属性为billstatus的形式,这里代表主表
            filterFullOjbectNames.add(rootObjectName);
        }
    }

    /**
     * 判断QFilter中是否存在跨库OR
     */
    private static boolean isExistsCrossDBOR(QContext ctx, String rootObjectName, QFilter filter, Map<String, Set<DBConfig>> configs) {
        if (!ENALBE_CROSSDB_OR) {
            logger.info("cross db or not open ,if want to support ,please config the parameter 'orm.enable.crossdbor=true'");
            return false;
        }

        Set<String> allFullOjbectNames = new HashSet<>();// 所有出现的过滤的实体全名
        Set<String> filterFullOjbectNames = new HashSet<>();// 出现在OR中的属性的实体全名
        allFullOjbectNames.add(rootObjectName);
        addFullObjectName(filter, allFullOjbectNames, filterFullOjbectNames, rootObjectName);// 处理第一个filter,只有一个filter的情况
        // Every nested condition is registered too. A single nest that is not AND-joined is enough
        // to count as an OR.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        boolean existsOR = false; // 是否存在非AND的or
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFi = nest.getFilter();
            addFullObjectName(nestFi, allFullOjbectNames, filterFullOjbectNames, rootObjectName);
            if (!nest.isAnd()) {
                existsOR = true;
            }
        }
        if (!existsOR) { // 不含非AND的fltrt,直接返回false
            return false;
        }
        // Example: "billstatus OR L2.amount" gives {root, L2}, which has size 2 and goes on to the
        // database check. "L2.a OR L2.b" gives {L2} and stops here.
        if (filterFullOjbectNames.size() <= 1) { // 只有单个实体,不存在跨实体,直接返回false
            return false;
        }
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        // Each name is tried first as "root.L2" and then as given. Whichever key resolves is the
        // one stored in configs, which is why isSameDB looks up both forms. If neither resolves,
        // an IllegalArgumentException is thrown, and the caller logs it.
        for (String fullObjectName : allFullOjbectNames) {
            String oldFullObjectName = fullObjectName;
            if (!fullObjectName.equals(rootObjectName)) {
                fullObjectName = rootObjectName + "." + fullObjectName;
            }
            String talbe;
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            if (entityItem != null) {
                talbe = entityItem.entityType.getAlias();
            } else { // 如果找不到具体实体,转而找一下原来的
                entityItem = ctx.getEntityItem(oldFullObjectName);
                if (entityItem == null) {
                    throw new IllegalArgumentException(rootObjectName + "." + oldFullObjectName + " not exists entity");
                }
                talbe = entityItem.entityType.getAlias();
                fullObjectName = oldFullObjectName;
            }
            IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            // Data source configs for this entity's table under the current tenant and account.
            Set<DBConfig> dbConfigs = DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId, new String[]{talbe});
            configs.put(fullObjectName, dbConfigs);
        }

        // Compares every ordered pair of entries, including an entry with itself. The first pair
        // of configs that cannot share makes the method return true.
        for (Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Set<DBConfig>> next = iterator.next();
            String entityName = next.getKey();
            Set<DBConfig> entityConfigs = next.getValue();
            for (Iterator<Map.Entry<String, Set<DBConfig>>> otherIterator = configs.entrySet().iterator(); otherIterator.hasNext(); ) {
                Map.Entry<String, Set<DBConfig>> otherNext = otherIterator.next();
                String otherEntityName = otherNext.getKey();
                Set<DBConfig> otherEntityConfigs = otherNext.getValue();
                for (DBConfig config : entityConfigs) {
                    for (DBConfig otherConfig : otherEntityConfigs) {
                        if (!config.canSharing(otherConfig)) {
                            if (ENALBE_CROSSDB_OR) {
                                return true;
                            }
                            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "CrossDBORQuery_0", "实体{0}与实体{1}存在跨库or，由于开关没有打开,暂不支持跨库or。如要支持，请打开开关(orm.enable.crossdbor=true)。请注意: 打开后，性能可能受到较大影响,请慎用!!!", entityName, otherEntityName));
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Groups are keyed "root.L2". Configs must hold the root name and the "root.<prefix>" key (or
     * the bare "<prefix>" key) that isSameDB looks up.
     */
    private static Map<String, List<QFilter>> groupQFilterByFullObjectName(String rootObjectName, QFilter filter, Map<String, Set<DBConfig>> configs) {
        // The root filter is checked before its nests. Conditions on the root entity, or on
        // entities sharing a database with it, are left out so they stay in the main SQL. Example:
        // "L2.billstatus" and "L2.amount" in another database both land in the list under
        // "root.L2".
        Map<String, List<QFilter>> map = new HashMap<>();
        String filterProperty = filter.getProperty();
        if (!isPropertyOfMainEntity(filterProperty) && !isSameDB(filterProperty, rootObjectName, configs)) {
            List<QFilter> mapFilters = new ArrayList<>();
            mapFilters.add(filter);
            int index = filterProperty.lastIndexOf(".");
            map.put(rootObjectName + "." + filterProperty.substring(0, index), mapFilters);
        }

        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = nestFilter.getProperty();
            if (isPropertyOfMainEntity(nestFilterProperty) || isSameDB(nestFilterProperty, rootObjectName, configs)) {
                continue;
            }

            int index = nestFilterProperty.lastIndexOf(".");
            String nestFilterFullObjectName = rootObjectName + "." + nestFilterProperty.substring(0, index);
            List<QFilter> filters = map.get(nestFilterFullObjectName);
            if (filters == null) {
                filters = new ArrayList<>();
                map.put(nestFilterFullObjectName, filters);
            }
            filters.add(nestFilter);
        }

        return map;
    }

    private static boolean isPropertyOfMainEntity(String property) {
        // A dotless property is a field of the root entity.
        return !property.contains(".");
    }

    /**
     * Returns true only when every config of the root can share with every config of the
     * sub-entity. The property must contain a dot, so callers test isPropertyOfMainEntity first.
     */
    private static boolean isSameDB(String property, String rootObjectName, Map<String, Set<DBConfig>> configs) {
        int index = property.lastIndexOf(".");
        String subEntityKey = rootObjectName + "." + property.substring(0, index);
        Set<DBConfig> dbConfigs = configs.get(rootObjectName);
        Set<DBConfig> propertyConfigs = configs.get(subEntityKey);
        if (propertyConfigs == null) {
            propertyConfigs = configs.get(property.substring(0, index));
        }

        for (DBConfig config : dbConfigs) {
            for (DBConfig innerConfig : propertyConfigs) {
                if (!config.canSharing(innerConfig)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static String getPrimaryKey(IDataEntityType dt) {
        String pk;
        // Entry rows are identified through their parent, so the parent's key alias is used.
        if (ORMConfiguration.isEntryEntityType(dt)) {
            pk = dt.getParent().getPrimaryKey().getAlias();
        } else {
            pk = dt.getPrimaryKey().getAlias();
        }
        return pk;
    }

    private static String getField(IDataEntityProperty dp) {
        // An EntryProp property is matched by its parent's primary key column instead of its own
        // alias.
        if (entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent().getPrimaryKey().getAlias();
        }
        return dp.getAlias();
    }

    private static String getTable(IDataEntityProperty dp) {
        // The parent entity's table, plus "_" and the property's table group when it has one.
        String table = dp.getParent().getAlias();
        String tableGroup = dp.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            table += '_' + tableGroup;
        }
        return table;
    }

    /**
     * Ids are collected into a HashSet, so duplicates collapse and row order is lost. With
     * getLong, an SQL NULL in a numeric key column is read as 0.
     */
    private static Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
        Set<Object> ids = new HashSet<>();
        if (isNumber) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } else {
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        }
        if (ids.size() == 0) {
            return emptyIds;
        }
        Object[] ret = new Object[ids.size()];
        int i = 0;
        for (Object id : ids) {
            ret[i++] = id;
        }
        return ret;
    }

    /**
     * 查询匹配获取 QFilter
     */
    private static void handFtlike(QContext ctx, QFilter filter) {
        String rootObjName = ctx.getMainEntityItem().getFullObjectName();
        // QMatches turns the full-text condition into an ordinary filter, which is read from the
        // returned parameter.
        QParameter qParameter = QMatches.toQParameter(ctx, rootObjName, new Object(), filter);
        QFilter matchTransferQFilter = qParameter.getMatchTransferQFilter();
        boolean hasParameter = hasParameter(matchTransferQFilter.getValue());
        // When the converted filter has values, they replace the original's property, operator and
        // value. A dotted property such as "L2.x" is then queued under "root.L2" to be resolved
        // into keys. When it has no values, the condition becomes the never-true "1 != 1".
        if (hasParameter) {
            filter.__setProperty(matchTransferQFilter.getProperty());
            filter.__setCP(matchTransferQFilter.getCP());
            filter.__setValue(matchTransferQFilter.getValue());
            int lastDotIndex = filter.getProperty().lastIndexOf(".");
            if (lastDotIndex == -1) {   // 防止逻辑走到这
                return;
            }
            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            newgroupFilter.put(rootObjName + "." + filter.getProperty().substring(0, lastDotIndex), list);
            queryInDB(ctx, newgroupFilter);
        } else {
            filter.__setProperty("1");
            filter.__setCP("!=");
            filter.__setValue(1);
        }
    }

    /**
     * 判断查询值是否存在值
     *
     * @param value 查询值
     * @return 是否存在值
     */
    private static boolean hasParameter(Object value) {
        // Null has no values. Otherwise the value counts when at least one distinct "in" value
        // remains after duplicates are removed.
        if (value == null) {
            return false;
        }

        Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
        if (params.length > 0) {
            return true;
        }

        return false;
    }
}
