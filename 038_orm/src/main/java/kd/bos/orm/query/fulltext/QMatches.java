/*
 * Builds and resolves full-text match filters for ORM queries. The ftlike and match factory
 * methods pack property names and values into one QFilter: its property is a slot marker "1" or
 * "2" and its value is an encoded string. toQParameter later decodes that filter and groups the
 * properties by the object path they belong to. For each group, createQFilter either emits a plain
 * SQL like filter or collects matching ids from the database, a full-text engine or a data-sync
 * search. It then walks nested references back to a first-level "in" filter. The per-group filters
 * are or-ed into one QParameter, which keeps the combined filter.
 */
package kd.bos.orm.query.fulltext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

public class QMatches {
    private static Log logger = LogFactory.getLog(QMatches.class);
    /**
     * Resolved by reflection in the static block below; stays null if the helper class or its
     * isDBFulltext(String, String) method cannot be found, and the failure is only logged.
     */
    private static Class<?> baseDataServiceHelperC = null;
    private static Method isDBFulltextM = null;

    /**
     * The two slot values sit in the property position of the QFilter built by the factory
     * methods; isMatchSolt accepts either, while isMultiValueMatchSolt accepts only the second.
     */
    private static final String MATCH_SINGLE_VALUE_PROPERTIES_SOLT = "1";//单值匹配
    private static final String MATCH_MULTI_VALUE_PROPERTIES_SOLT = "2";//多值匹配, 值中以空格分隔

    static {
        try {
            String className = "kd.bos.servicehelper.basedata.BaseDataServiceHelper";
            baseDataServiceHelperC = Class.forName(className);
            isDBFulltextM = baseDataServiceHelperC.getMethod("isDBFulltext", String.class, String.class);
        } catch (Exception e) {
            logger.error("invoke BaseDataServiceHelper.isDBFulltext(String entityNumber,String propertyNumber) error:", e);
        }
    }

    /**
     * Encoded layout is "prop1,prop2#value1\bvalue2", so property names must not contain ',' or
     * '#', and values must not contain the backspace character.
     */
    private static final char DELIM_PROPERTY_VALUE = '#';// PROPERTY '#' VALUE
    private static final char DELIM_PROPERTY = ',';
    private static final char DELIM_VALUE = '\b';// match value中多个值用退格符分隔

    /**
     * Decoded form of a match filter; values and properties are kept as the caller's arrays.
     */
    private static class Match {
        String[] values;
        String[] properties;

        Match(String[] values, String[] properties) {
            this.values = values;
            this.properties = properties;
        }
    }

    /**
     * like查询中包含特殊符号需要转义
     */
    public static String escapeWildcard(String value) {
        // Escapes like wildcards so user text matches literally, e.g. "50%_off" becomes
        // "50\%\_off"; backslashes already in the value are left as they are.
        return value == null ? null : value.replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 空格分隔value
     */
    public static String[] splitMultiValue(String value) {
        // Null or empty input yields a single space token, so callers always get at least one
        // element in that case.
        if (value == null || value.length() == 0) {
            return new String[]{" "};
        }

        // Only the space character separates tokens; tokens are trimmed and empty ones are
        // skipped, so "  ab  c " yields ["ab", "c"].
        char[] delim = new char[]{' '};
        if (delim.length > 0) {
            List<String> ret = new ArrayList<>();
            String split = new String(delim);

            char[] chs = value.toCharArray();
            StringBuilder token = new StringBuilder();
            for (char ch : chs) {
                if (split.indexOf(ch) != -1) {
                    if (token.toString().trim().length() > 0) {
                        ret.add(token.toString().trim());
                    }
                    token.setLength(0);
                } else {
                    token.append(ch);
                }
            }
            // Flushes the final token when the value does not end with a space; if it does, the
            // token was already added and cleared. A value made only of spaces yields an empty
            // array.
            if (split.indexOf(chs[chs.length - 1]) == -1) {
                if (token.toString().trim().length() > 0) {
                    ret.add(token.toString().trim());
                }
            }
            return ret.toArray(new String[0]);
        } else {
            value = value.trim();
            return value.length() == 0 ? new String[]{" "} : new String[]{value};
        }
    }

    /**
     * 把需要的通配符%前后追加到字符串中
     */
    public static String appendWildcard(String value) {
        if (value == null)
            return null;

        // Looks for a '%' not preceded by a backslash; if one exists the caller's own wildcard
        // placement is kept, otherwise the value is wrapped, e.g. "ab" becomes "%ab%". After
        // escapeWildcard every user '%' is escaped, so wrapping then always happens.
        boolean hasWildKey = false;
        char[] chs = value.toCharArray();
        for (int i = 0, n = chs.length; i < n; i++)
            if (chs[i] == '%' && (i == 0 || chs[i - 1] != '\\')) {
                hasWildKey = true;
                break;
            }

        return hasWildKey ? value : '%' + value + '%';
    }

    /**
     * 对应于QCP.LIKE的查询. 如: ftlike(new String[]{"", "Å∫β"}, "NUMBER",
     * "NAME")
     * 
     * @param values
     *            匹配值, 多值情况下是or关系
     * @param properties
     *            本Root实体下的属性.
     * @return matchFilter
     */
    public static QFilter ftlike(String[] values, String... properties) {
        // Slot "1" treats each value as one whole unit, with the values or-ed.
        return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", QMatches.encodeMatch(new Match(values, properties)));
    }

    /**
     * Slot "2" splits each value on spaces into terms that must all match, with the values still
     * or-ed.
     */
    public static QFilter ftlikeMultiValue(String[] values, String... properties) {
        return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "ftlike", QMatches.encodeMatch(new Match(values, properties)));
    }

    /**
     * 已保留，不建议使用，请使用{@code ftlikeMultiValue}
     * 
     * @param values
     *            匹配值, 多值情况下是or关系
     * @param properties
     *            本Root实体下的属性.
     * @return matchFilter
     */
    @Deprecated
    public static QFilter match(String[] values, String... properties) {
        // Same encoding as ftlike but with the comparison "match", which isFtlike does not
        // recognise.
        return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "match", QMatches.encodeMatch(new Match(values, properties)));
    }

    @Deprecated
    public static QFilter matchMultiValue(String[] values, String... properties) {
        return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "match", QMatches.encodeMatch(new Match(values, properties)));
    }

    /**
     * 是否是ftlike(Full text)查询
     */
    public static boolean isFtlike(QFilter matchFilter) {
        // The comparison name is compared case-insensitively; express-valued filters are never
        // treated as ftlike.
        return !matchFilter.isExpressValue() && "ftlike".equals(matchFilter.getCP().toLowerCase());
    }

    /**
     * 获取匹配的属性
     */
    public static String[] getMatchProperties(QFilter matchFilter) {
        // Assumes the filter value was produced by encodeMatch; the property list is whatever
        // precedes the first '#'.
        return QMatches.decode(String.valueOf(matchFilter.getValue())).properties;
    }

    /**
     * 是否是ftlike查询, 同时适用于多个属性.
     */
    public static boolean isMultiPropertiesMatch(QFilter matchFilter) {
        // True only for ftlike filters in a match slot that name two or more properties.
        if (isFtlike(matchFilter) && isMatchSolt(matchFilter.getProperty())) {
            Match m = QMatches.decode(String.valueOf(matchFilter.getValue()));
            return m.properties != null && m.properties.length > 1;
        }
        return false;
    }

    /**
     * Runs the lookup through the database-backed query helper built from the context's entity
     * type cache.
     */
    public static Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks, QContext ctx) {
        return QFullTextQuery.db(ctx.getEntityTypeCache()).queryPropertyValueByPKs(entityName, propertyName, pks);
    }

    /**
     * 对生成QParameter的一种公共支持。<br>
     * 如果数据库支持全文检索则使用库的全文检索能力 否则转换为普通like查询。
     * 
     * @param ctx
     *            the query context.
     * @param rootObjName
     *            the root name. do NOT support "a.b.c"
     * @param matchFilterPropertyExpressInfo
     *            the property express obj to match obj.property
     * @param matchFilter
     *            match filter, the filter constructed by
     *            QMatches.ftlike(matchvalue, "properties")
     * @return QParameter
     */
    public static QParameter toQParameter(QContext ctx, String rootObjName, Object matchFilterPropertyExpressInfo, QFilter matchFilter) {
        // A filter not in a match slot is treated as one property with one value, matched as a
        // whole, since only slot "2" turns on multi-value splitting.
        boolean isMatchSolt = QMatches.isMatchSolt(matchFilter.getProperty());
        if (matchFilterPropertyExpressInfo == null && !isMatchSolt) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "QMatches_0", "ftlike的属性不正确.", null));
        }

        // Lower-cased so it can be compared with the lower-cased object paths built below.
        rootObjName = rootObjName.toLowerCase();

        Match m;

        if (isMatchSolt) {
            m = QMatches.decode(String.valueOf(matchFilter.getValue()));
        } else {
            m = new Match(new String[] {String.valueOf(matchFilter.getValue())},
                new String[] {matchFilter.getProperty()});
        }

        QFullTextQuery db_fq = QFullTextQuery.db(ctx.getEntityTypeCache());
        Map<String, Set<String>> objectPropertyMap = new HashMap<>();
        // 打开fulltext的一级object的属性，分类
        for (String p : m.properties) {
            int pos = p.lastIndexOf('.');
            String fullObjectName, property;
            if (pos == -1) {
                fullObjectName = rootObjName;
                property = p;
            } else {
                fullObjectName = rootObjName + '.' + p.substring(0, pos).toLowerCase();
                property = p.substring(pos + 1);
            }
            Set<String> ps = objectPropertyMap.get(fullObjectName);
            if (ps == null) {
                ps = new HashSet<>();
                objectPropertyMap.put(fullObjectName, ps);
            }
            ps.add(property.toLowerCase());
        }

        boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());
        QFilter ret = null;
        // Each object group becomes one filter and the groups are or-ed, so a hit on any listed
        // property matches the row.
        for (Map.Entry<String, Set<String>> e : objectPropertyMap.entrySet()) {
            QFilter f = createQFilter(ctx, rootObjName, e.getKey(), e.getValue(), m.values, db_fq, isMultiValue);
            ret = ret == null ? f : ret.or(f);
        }

        if (ret == null) {
            throw new IllegalArgumentException("QFilter cannot be null: " + matchFilter);
        }
        QParameter qp = ret.toQParameter(ctx);
        // Stores the expanded filter on the parameter so later list-back queries can reuse it
        // instead of the encoded match filter.
        qp.setMatchTransferQFilter(ret);// 保存过去，对于fulltext list back query需要转换此match filter.
        return qp;
    }

    /**
     * Returns either a plain like filter or an "in" filter over ids gathered from the database,
     * the full-text engine or the data-sync search for one object group.
     */
    private static QFilter createQFilter(QContext ctx, String rootObjName, String fullObjectName,
        Set<String> properties, String[] values, QFullTextQuery dbq, boolean isMultiValue) {
        // True if any property in the group is registered as a database full-text field for the
        // root entity.
        boolean haveDbMatchProperty = properties.stream().anyMatch(property -> isDBFulltextField(rootObjName, property));
        String entityName = getEntityName(ctx, fullObjectName);
        boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
        boolean fullTextCustSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
        // 判断是否开启es查询
        boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
        boolean isSameName = entityName.equals(fullObjectName);
        // Data-sync search needs all five conditions: the adapter context asks for it, every
        // property is a configured sync field, data-sync queries are enabled, ORM full-text is
        // enabled, and the resolved entity name equals the object path.
        boolean isESSearch = ESAdapterContext.isEsQuery() && hasEsFields(properties, entityName)
            && dtsQueryEnable && fullTextOrmEnable && isSameName;
        //快速查询详细日志开关
        String qsInfoLog = System.getProperty("quicksearch.info.log", "false");
        boolean infoLog = "true".equals(qsInfoLog);
        if (infoLog) {
            logger.info("quicksearchflag,entityName={},fullTextOrmEnable={},fullTextCustSyncEnable={},dtsQueryEnable={},isSameName={},isEsQuery={},hasEsFields={}",
                entityName, fullTextOrmEnable, fullTextCustSyncEnable, dtsQueryEnable, isSameName, ESAdapterContext.isEsQuery(),
                hasEsFields(properties, entityName));
        }
        // 标准的orm query，直接将querykey转换成orm的like query
        if (!isESSearch && !fullTextCustSyncEnable && !haveDbMatchProperty && rootObjName.equals(fullObjectName)) {
            if (infoLog) {
                logger.info("execute createOriginFilter()");
            }
            return createOriginFilter(rootObjName, fullObjectName, properties, values, isMultiValue);
        }
        EntityItem ei = ctx.getEntityItem(fullObjectName);
        Set<Object> idSet = new HashSet<>();
        FTFilter combileFilter = null;
        // The full-text index is used only when ORM full-text is enabled and the entity's index
        // data is synced.
        boolean fullTextOrmDataReady = fullTextOrmEnable && ei.entityType.isFullIndexDataSynced();
        Lang lang = ctx.getORMHint().getLang();

        // Without any full-text source, each property is queried separately through the database
        // and the ids are unioned, which or-s the properties.
        if (!fullTextOrmDataReady && !fullTextCustSyncEnable && !isESSearch) {
            if (infoLog) {
                logger.info("execute db query");
            }
            // 关闭了全文检索，走db的like语句
            for (String property : properties) {
                // Multi-language properties are queried in the context's language.
                IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
                boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
                Object[] ids;
                if (isLangProperty) {
                    ids = dbq.queryLang(entityName, property, lang, values, isMultiValue,
                            isDBFulltextField(rootObjName, property));
                } else {
                    ids = dbq.queryNormal(entityName, property, values, isMultiValue,
                            isDBFulltextField(rootObjName, property));
                }
                for (Object id : ids) {
                    idSet.add(id);
                }
            }
        } else {
            // 开启了全文检索
            for (String property : properties) {
                IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
                boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);

                // In multi-value mode each value's space-separated terms are and-ed inside one
                // filter and the per-value filters are or-ed; otherwise all values share one or-ed
                // filter.
                if (isMultiValue) {
                    for (String value : values) {
                        String[] andVS = splitMultiValue(value);
                        combileFilter = add2Filter(andVS, combileFilter, property, peropertyType, isLangProperty, false,
                            lang);
                    }
                } else {
                    combileFilter = add2Filter(values, combileFilter, property, peropertyType, isLangProperty, true,
                        lang);
                }
            }

            if (combileFilter != null) {
                String[] ids;
                // Engine choice order: custom sync configuration first, then data-sync search,
                // then the default full-text engine.
                if (fullTextCustSyncEnable) {
                    ids = FullTextFactory.getFullTextCustSyncQuery().query(entityName, combileFilter);
                } else if (isESSearch) {
                    if (infoLog) {
                        logger.info("execute ElasticSearch query");
                    }
                    FullTextQuery fq = DtsQueryFactory.getFullTextQuery(entityName);
                    ids = fq.query(entityName, combileFilter);
                } else {
                    FullTextQuery fq = QFullTextQuery.ft();
                    ids = fq.query(entityName, combileFilter);
                }

                // Engines return string ids, which are parsed as Long unless the primary key
                // property is a String; a non-numeric id would throw NumberFormatException.
                if (ei.entityType.getPrimaryKey().getPropertyType() != String.class) {
                    for (String id : ids) {
                        idSet.add(Long.valueOf(id));
                    }
                } else {
                    for (String id : ids) {
                        idSet.add(id);
                    }
                }
            }
        }

        String idProperty;
        // Equal length means the group is the root itself, so the filter applies to its primary
        // key.
        if (fullObjectName.length() == rootObjName.length()) {
            // like 属性在root entity中
            idProperty = ei.entityType.getPrimaryKey().getName();
        } else {
            // For an entry entity the filter applies to the entry id by its path relative to the
            // root, e.g. "bd_m.entry" gives "entry.id".
            if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
                idProperty = fullObjectName.substring(rootObjName.length() + 1) + ".id";
            } else {
                // segs[0] is the root and segs[1] the first-level property, which the final
                // "in" filter is applied to. This relies on rootObjName having no dots.
                String[] segs = fullObjectName.split("\\.");
                String firstLevelFullObjectName = segs[0] + "." + segs[1];
                EntityItem firstLevelEi = ctx.getEntityItem(firstLevelFullObjectName);
                if (ORMConfiguration.isEntryEntityType(firstLevelEi.entityType)) {
                    idProperty = segs[1] + ".id";
                } else {
                    idProperty = segs[1];
                }
                // Walks from the deepest reference up to the first level, e.g. for
                // "root.group.parent" it asks the "root.group" entity which rows have "parent" in
                // the current ids, leaving ids for "group". An empty set stops the walk early and
                // yields an "in" over no ids.
                for (int i = segs.length - 1; i > 1; i--) {
                    if (idSet.isEmpty()) {
                        break;
                    }
                    //去掉上一节点
                    fullObjectName = fullObjectName.substring(0, fullObjectName.lastIndexOf('.'));
                    String ownerEntityName = getEntityName(ctx, fullObjectName);
                    Object[] ids = dbq.inQuery(ownerEntityName, segs[i],
                        idSet.toArray(new Object[idSet.size()]));
                    idSet.clear();
                    for (Object id : ids) {
                        idSet.add(id);
                    }
                }
            }
        }

        return new QFilter(idProperty, "in", idSet);
    }

    /**
     * Returns true only when every property appears in the entity's comma-separated sync field
     * list; a missing or empty list gives false.
     */
    private static boolean hasEsFields(Set<String> properties, String entityName) {
        String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName);
        Set<String> fieldSet = new HashSet<String>();
        if (fields == null || "".equals(fields))
            return false;
        for (String field : fields.split(",")) {
            if (field != null && !"".equals(field))
                fieldSet.add(field);
        }
        return fieldSet.containsAll(properties);
    }

    /**
     * For entry entities, climbs to the nearest non-entry ancestor and appends the remaining path,
     * e.g. "root.e1.e2" with both entries gives the root type name plus ".e1.e2"; other objects
     * give their own entity type name.
     */
    private static String getEntityName(QContext ctx, String fullObjectName) {
        String[] segs = fullObjectName.split("\\.");
        String entityName;
        if (segs.length == 0) {
            entityName = segs[0];
        } else {
            String aloneFullObjectName = fullObjectName;
            EntityItem ei = ctx.getEntityItem(aloneFullObjectName);
            if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
                do {
                    aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf('.'));
                    ei = ctx.getEntityItem(aloneFullObjectName);
                } while (ORMConfiguration.isEntryEntityType(ei.entityType));

                entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
            } else {
                entityName = ei.entityType.getName();
            }
        }
        return entityName;
    }

    /**
     * Builds a LIKE filter on the property and or-s it into the running filter; valueOR decides
     * whether the values inside one FTValue are or-ed.
     */
    private static FTFilter add2Filter(String[] values, FTFilter combileFilter, String property,
        IDataEntityProperty peropertyType, boolean isLangProperty, boolean valueOR, Lang lang) {
        // add value

        FTValue ftValue;
        if (isLangProperty) {
            // Multi-language values are bound to the query language; other values are typed from
            // the property's Java class.
            ftValue = FTValue.lang(lang, values);
        } else {
            ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(values).toArray());
        }
        if (valueOR) {
            ftValue.setOr();
        }
        FTFilter ftFilter = new FTFilter(property, FTCompare.LIKE, ftValue);
        combileFilter = combileFilter == null ? ftFilter : combileFilter.or(ftFilter);

        // add pinying
        List<String> pyValueList = null;
        // Only values made solely of ASCII letters, such as "zhang" but not "zhang3", are also
        // tried as pinyin.
        for (String value : values) {
            if (mayBePinyin(value)) {
                if (pyValueList == null) {
                    pyValueList = new ArrayList<>();
                }
                pyValueList.add(value);
            }
        }

        if (pyValueList != null) {
            ftValue = FTValue.pinyin(pyValueList.toArray(new String[pyValueList.size()]));
            if (valueOR) {
                ftValue.setOr();
            }
            combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
        }
        return combileFilter;
    }

    /**
     * Emits one like filter per property and value, all or-ed; in multi-value mode a value's terms
     * are and-ed, e.g. {name} and "red car" give (name like "%red%" and name like "%car%").
     */
    private static QFilter createOriginFilter(String rootObjName, String fullObjectName, Set<String> properties,
        String[] values, boolean isMultiValue) {
        QFilter ret = null;
        for (String property : properties) {
            String cp = "like";
            for (String value : values) {
                String objectProperty;
                // Property paths are made relative to the root, since the filter is applied from
                // the root entity.
                if (rootObjName.equals(fullObjectName)) {
                    objectProperty = property;
                } else {
                    objectProperty = fullObjectName.substring(rootObjName.length() + 1) + '.' + property;
                }
                if (isMultiValue) {
                    // 多个值以空格分隔
                    String[] andVS = splitMultiValue(value);

                    QFilter f = null;
                    for (String v : andVS) {
                        v = appendWildcard(escapeWildcard(v));
                        QFilter ff = new QFilter(objectProperty, cp, v);
                        f = f == null ? ff : f.and(ff);
                    }
                    ret = ret == null ? f : ret.or(f);
                } else {
                    // 整个值作为一个单元
                    value = appendWildcard(escapeWildcard(value));
                    QFilter f = new QFilter(objectProperty, cp, value);
                    ret = ret == null ? f : ret.or(f);
                }
            }
        }
        return ret;
    }

    /**
     * Any failure of the reflective call, including a lookup that failed during class
     * initialisation, is logged and treated as false.
     */
    private static boolean isDBFulltextField(String rootObjName, String property) {
        try {
            return (Boolean)isDBFulltextM.invoke(baseDataServiceHelperC, rootObjName, property);
        } catch (Exception e) {
            logger.error("invoke BaseDataServiceHelper.isDBFulltext(String entityNumber,String propertyNumber) error:", e);
        }
        return false;
    }

    /**
     * An empty string has no disallowed characters and so counts as pinyin.
     */
    private static boolean mayBePinyin(String value) {
        for (char ch : value.toCharArray()) {
            if (!('a' <= ch && ch <= 'z') && !('A' <= ch && ch <= 'Z'))
                return false;
        }
        return true;
    }

    /**
     * int values are mapped to LONG; other Number types such as BigDecimal map to FLOAT, and any
     * unmatched class falls back to STRING.
     */
    private static FTDataType toFTDataType(IDataEntityProperty peropertyType) {
        Class<?> cls = peropertyType.getPropertyType();

        if (cls == String.class || cls == ILocaleString.class)
            return FTDataType.STRING;
        else if (cls == Long.class || cls == long.class)
            return FTDataType.LONG;
        else if (cls == Integer.class || cls == int.class)
            return FTDataType.LONG;
        else if (Number.class.isAssignableFrom(cls) || cls == float.class || cls == double.class)
            return FTDataType.FLOAT;
        else if (Date.class.isAssignableFrom(cls))
            return FTDataType.DATE;
        else
            return FTDataType.STRING;
    }

    /**
     * Example: properties {"number","name"} and values {"abc","x y"} encode as "number,name#abc\bx
     * y".
     */
    private static String encodeMatch(Match m) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0, n = m.properties.length; i < n; ++i) {
            if (i > 0)
                sb.append(DELIM_PROPERTY);
            sb.append(m.properties[i]);
        }
        sb.append(DELIM_PROPERTY_VALUE);

        for (int i = 0, n = m.values.length; i < n; ++i) {
            if (i > 0)
                sb.append(DELIM_VALUE);
            sb.append(m.values[i]);
        }
        return sb.toString();
    }

    /**
     * 是否是全文检索的solt.
     */
    private static boolean isMatchSolt(String propertySolt) {
        return MATCH_SINGLE_VALUE_PROPERTIES_SOLT.equals(propertySolt) || MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(
            propertySolt);
    }

    private static boolean isMultiValueMatchSolt(String propertySolt) {
        return MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
    }

    /**
     * Splits at the first '#', so values may contain '#' but properties may not; String.split
     * drops trailing empty values, so a final empty value is lost.
     */
    private static Match decode(String s) {
        int p = s.indexOf(DELIM_PROPERTY_VALUE);
        String[] properties = s.substring(0, p).split(String.valueOf(DELIM_PROPERTY));
        String[] values = s.substring(p + 1).split(String.valueOf(DELIM_VALUE));
        return new Match(values, properties);
    }

}
