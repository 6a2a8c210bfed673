/*
 * Builds trees of query conditions, each holding a property, an operator and a value plus an
 * ordered list of AND/OR nests, and renders them as SQL fragments with positional parameters.
 * Factories and constructors validate and normalize the fields; and/or append nests that point
 * back to their owner, so calls mutate and return the receiver. toQParameter resolves each
 * property through the QContext, caches the parsed fields on the filter, chooses SQL per operator
 * kind, then recurses into the nests and parenthesizes OR groups. Join filters carry a prefixed
 * entity path that getJoinEntityPath strips again. Java serialization writes a versioned header
 * plus a JSON-and-Base64 string from the nested serializer, and readObject copies the decoded
 * filter back into the instance being read.
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.exception.KDExceptionKit;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.xdb.merge.resultset.ObjectConverter;

/**
 * 查询条件对象。
 * 
 */
public class QFilter implements QCP, Serializable {

    private static final long serialVersionUID = -7194347055529047190L;

    /**
     * Left-hand side; trimmed and non-empty after __setProperty, and free of spaces unless
     * expressValue is set. For join-SQL filters it holds raw SQL instead.
     */
    private String property;
    /**
     * Operator text as given (trimmed); comparisons in _toQParameter use a lowercased copy, while
     * the SQL keeps this spelling.
     */
    private String cp;
    /**
     * Right-hand side; may be a scalar, a collection for in lists, QEmptyValue, QFilterValue,
     * QParameter, MultiBaseDataFilterValue, or a property expression when expressValue is set.
     */
    private Object value;
    private boolean expressValue; // property cp 一个表达式时；
    /**
     * Only read when expressValue is true: false makes _toQParameter inline the value verbatim
     * inside parentheses instead of parsing it as a property path; sqlExpress clears it.
     */
    private boolean parseExpressValue = true;

    /**
     * Order matters, since rendering and eval fold the nests left to right; it stays a LinkedList
     * because addFirstNest casts it to one.
     */
    private List<QFilterNest> nests = new LinkedList<QFilterNest>();

    /**
     * Join paths are stored as prefix + "." + path; the is...Filter checks test the prefix and
     * getJoinEntityPath strips prefix length plus one for the dot.
     */
    private static final String JOINSQL_ENTITYPATH_PREFIX = "_JOINSQL_";
    private static final String FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX = "_FILTERONMETAPROPERTY_";
    private static final String JOINFILTER_ENTITYPATH_PREFIX = "_JOINFILTER_";
    /**
     * Null for ordinary filters; addNest compares it with Objects.equals before allowing OR, so
     * only filters on the same path may be OR-ed.
     */
    private String joinEntityPath;
    /**
     * getJoinHint maps true to INNER and false to LEFT.
     */
    private boolean innerJoin;
    /**
     * When set on a join filter, parsePropertyField passes the property qualified with the root
     * object name to the context.
     */
    private boolean joinThisEntity;
    /**
     * 是否存在查询
     */
    private boolean existsFilter;
    /**
     * 是否解析子查询
     */
    private boolean parseExistsValue;
    /**
     * 子查询节点
     */
    private QueryTreeNode subQueryNode;

    /**
     * Transient, so it is lost on Java serialization; when set, _toQParameter uses its SQL and
     * parameters in place of every operator branch. ftlike filters also cache their generated
     * parameter here.
     */
    private transient QParameter selfDefinedQParameter = null;

    /**
     * Parse results filled by parsePropertyField during _toQParameter; transient, so a
     * deserialized or fresh filter must be rendered again before the __getParsed... accessors
     * return them.
     */
    private transient PropertyField parsedProperty;
    private transient PropertyField parsedValueExpress;
    private transient List<PropertyField> parsedPropertyFields;

    /**
     * Always-true and always-false fragments emitted when an in / not in list has no values.
     */
    private static final String EXP_EQ = "1=1";
    private static final String EXP_NE = "1!=1";

    /**
     * Resource bundle name passed to BosRes for every localized error message below.
     */
    private static final String BOS_ORMENGINE = "bos-ormengine";
    /**
     * Package prefix that exempts a parameter or property class from the strict type check in
     * _toQParameter.
     */
    private static final String KD_BOS = "kd.bos.";

    /**
     * 条件的嵌套项，记录与父条件的and/or关系
     */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = -4247197451967531145L;

        private static final String AND = "AND";
        private static final String OR = "OR";

        /**
         * Holds "AND" or "OR"; isAnd compares exactly, so any other text is treated as OR by eval,
         * copy and serialization.
         */
        String op;
        QFilter filter;
        /**
         * Owner whose nests list contains this nest; remove depends on it, and constructors that
         * adopt foreign nest lists re-point it.
         */
        QFilter parent;

        /**
         * Used only by the serializer, which fills the fields itself.
         */
        private QFilterNest() {

        }

        QFilterNest(String op, QFilter filter, QFilter parent) {
            this.op = op;
            this.filter = filter;
            this.parent = parent;
        }

        public QFilter getFilter() {
            return filter;
        }

        public QFilter getParent() {
            return parent;
        }

        /**
         * 从父条件中移除自身
         */
        public void remove() {
            // Removes by identity, since the nest does not override equals.
            parent.nests.remove(this);
        }// end method

        /**
         * 把当前条件替换为恒真(and)或恒假(or)的条件
         */
        public void maskCurrent() {
            // Turns the nested filter into "1 = 1" under AND and "1 != 1" under OR, a term that
            // leaves an AND or OR chain unchanged; parse caches and join path are kept.
            filter.expressValue = false;
            filter.property = "1";
            filter.value = 1;
            filter.cp = isAnd() ? "=" : "!=";
        }// end method

        @Override
        public String toString() {
            // Renders the nested filter recursively, including its own nests.
            return op + " " + filter;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }
    }// end class

    /**
     * Bypasses property and operator validation; copy, joinSQL and the serializer fill fields
     * directly, and the field initializers still supply an empty LinkedList of nests.
     */
    private QFilter() {

    }

    /**
     * 使用一个表达式创建查询条件。
     * <p>
     * 例：
     * 
     * <pre>
     * QFilter filter = QFilter.of(&quot;name=?&quot;, &quot;zhang3&quot;);
     * </pre>
     * 
     * @param exp
     * @param params
     */
    public static QFilter of(String exp, final Object... params) {
        // Delegates to the parsing constructor, which throws IllegalArgumentException when the
        // number of params differs from the placeholders the expression uses.
        return new QFilter(exp, params);
    }

    /**
     * 构建join的filter。
     * <p>
     * 实体间的join一般使用关系属性进行。 生成的join filter为inner join。
     * 
     * @param property 主实体上作为join条件的属性
     * 
     * @param joinEntityProperty join的实体属性(相对于当前实体)
     * 
     * @param filterOfJoinDataEntity join的实体上的过滤条件，可为null
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty, QFilter filterOfJoinDataEntity) {
        // 属性改为表达式形式，以表达推导出join的数据实体，便于使用者不指定join的实体
        QFilter joinFilter = new QFilter(property, "=", joinEntityProperty, true);
        // Entity path is everything before the last dot, e.g. "order.id" gives "order"; a property
        // without a dot makes lastIndexOf return -1 and substring throw.
        String joinEntityPath = joinEntityProperty.substring(0, joinEntityProperty.lastIndexOf('.'));
        // 设置这个标记以便于在区分一般filter的toString、getNests等方法的处理上
        joinFilter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + "." + joinEntityPath);
        // This overload always builds an inner join that is related to the main entity.
        joinFilter.innerJoin = true;
        joinFilter.joinThisEntity = true;
        // The joined entity's filter gets the same prefixed path, and __setJoinEntityPath pushes
        // it into that filter's nests too, so the pair later passes the same-path rule.
        if (filterOfJoinDataEntity != null) {
            filterOfJoinDataEntity.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + "." + joinEntityPath);
        }// end if
        // Without an extra filter the join filter stands alone; otherwise the extra filter becomes
        // its AND nest, which skips the OR path check.
        return filterOfJoinDataEntity == null ? joinFilter : joinFilter.and(filterOfJoinDataEntity);
    }
    
    /**
     * 构建join的filter。
     * @param property 作为join 条件的属性
     * @param joinEntityProperty 作为条件的 实体以及该实体上的属性
     * @param filterOfJoinDataEntity 该join实体上的条件
     * @param joinHint 是inner join还是left join
     * @param joinThisEntity join时是否关联主实体
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty, QFilter filterOfJoinDataEntity,
            ORMHint.JoinHint joinHint, boolean joinThisEntity) {
        // 属性改为表达式形式，以表达推导出join的数据实体，便于使用者不指定join的实体
        QFilter joinFilter = new QFilter(property, "=", joinEntityProperty, true);
        String joinEntityPath = joinEntityProperty.substring(0, joinEntityProperty.lastIndexOf('.'));
        // 设置这个标记以便于在区分一般filter的toString、getNests等方法的处理上
        joinFilter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + "." + joinEntityPath);
        // Any hint other than INNER is read back as LEFT by getJoinHint.
        joinFilter.innerJoin = joinHint == ORMHint.JoinHint.INNER;
        joinFilter.joinThisEntity = joinThisEntity;
        if (filterOfJoinDataEntity != null) {
            filterOfJoinDataEntity.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + "." + joinEntityPath);
        }// end if
        return filterOfJoinDataEntity == null ? joinFilter : joinFilter.and(filterOfJoinDataEntity);
    }
    
    
    /**
     * 构建要join的filter。
     * <p>
     * 实体间的join一般使用关系属性进行。 如，当前filter是user，order.id是user的关系属性，那么use和order之间就可以join。
     * 
     * @param property 主实体上作为join条件的属性
     * 
     * @param joinEntityProperty join的数据实体属性(相对于当前实体)
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty) {
        // Same as the three-argument join with no filter on the joined entity, i.e. an inner join
        // on the bare relation.
        return QFilter.join(property, joinEntityProperty, null);
    }

    /**
     * 基于实体元数据上的引用关系属性做过滤，生成inner join的过滤条件。
     * 
     * @param joinOnEntityPath 引用关系属性路径
     * @param dataRulesFilterOnJoinedEntity 被join实体的过滤条件
     * @return QFilter
     */
    public static QFilter filterOnMetaJoinProperty(String joinOnEntityPath, QFilter dataRulesFilterOnJoinedEntity) {
        // Marks the given filter and all its nests in place and returns the same instance; a null
        // argument throws NullPointerException here.
        dataRulesFilterOnJoinedEntity.__setJoinEntityPath(FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX + "." + joinOnEntityPath);
        dataRulesFilterOnJoinedEntity.innerJoin = true;
        return dataRulesFilterOnJoinedEntity;
    }

    /**
     * 使用手写sql构建join的filter。
     * 
     * @param field join的实体
     * @param joinSQL join的sql语句
     * @param params sql语句的参数
     * @return QFilter
     */
    public static QFilter joinSQL(String field, final String joinSQL, final Object[] params) {
        // Fields are set directly so the SQL text, which contains spaces, skips __setProperty
        // validation; _toQParameter does not parse it as a property and toString prints it alone.
        QFilter filter = new QFilter();
        filter.property = joinSQL;
        filter.cp = "=";
        // The whole params array becomes the value.
        filter.value = params;
        filter.expressValue = true;
        filter.__setJoinEntityPath(JOINSQL_ENTITYPATH_PREFIX + "." + field);
        return filter;
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param value 匹配的值
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    public static QFilter ftlike(final String value, final String... properties) {
        // A single value is wrapped in a one-element array so both overloads share
        // QMatches.ftlike.
        return QMatches.ftlike(new String[]{ value }, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param values 匹配的值列表，value1 or value2 or ... or valueN
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    public static QFilter ftlike(final String[] values, final String... properties) {
        return QMatches.ftlike(values, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param value 匹配的值
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    public static QFilter ftlikeMultiValue(final String value, final String... properties) {
        // Same wrapping as ftlike, routed to the multi-value variant.
        return QMatches.ftlikeMultiValue(new String[]{ value }, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param values 匹配的值列表，value1 or value2 or ... or valueN
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    public static QFilter ftlikeMultiValue(final String[] values, final String... properties) {
        return QMatches.ftlikeMultiValue(values, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param value 匹配的值
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    @Deprecated
    public static QFilter match(final String value, final String... properties) {
        // Kept for compatibility; behaves exactly like ftlike.
        return QMatches.ftlike(new String[]{ value }, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param values 匹配的值列表，value1 or value2 or ... or valueN
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    @Deprecated
    public static QFilter match(final String[] values, final String... properties) {
        return QMatches.ftlike(values, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param value 匹配的值
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    @Deprecated
    public static QFilter matchMultiValue(final String value, final String... properties) {
        return QMatches.ftlikeMultiValue(new String[]{ value }, properties);
    }

    /**
     * 基于ft索引的全文匹配查询
     * @param values 匹配的值列表，value1 or value2 or ... or valueN
     * @param properties 想要匹配值并且具备ft索引的属性列表
     * @return
     */
    @Deprecated
    public static QFilter matchMultiValue(final String[] values, final String... properties) {
        return QMatches.ftlikeMultiValue(values, properties);
    }

    /**
     * 建立一个like过滤器，用于数据库的最左匹配查询
     * @param property
     * @param value
     * @return
     */
    public static QFilter like(String property, String value) {
        // The value passes through QMatches.escapeWildcard before appendWildcard; likeUnEscape
        // below differs only by skipping the escape step.
        return new QFilter(property, "like", QMatches.appendWildcard(QMatches.escapeWildcard(value)));
    }

    public static QFilter likeUnEscape(String property, String value) {
        return new QFilter(property, "like", QMatches.appendWildcard(value));
    }

    /**
     * 建立一个not like过滤器，用于数据库的最左匹配查询
     * @param property
     * @param value
     * @return
     */
    public static QFilter notLike(String property, String value) {
        // not like counterpart of like, with the same escaping.
        return new QFilter(property, "not like", QMatches.appendWildcard(QMatches.escapeWildcard(value)));
    }

    public static QFilter notLikeUnEscape(String property, String value) {
        return new QFilter(property, "not like", QMatches.appendWildcard(value));
    }

    /**
     * 构造一个字段为空的过滤条件；属性含有上级路径时，再以or连接上级路径数据不存在的条件。
     * 
     * @param property 要求可空的属性。
     * @return QFilter
     */
    public static QFilter emptyOrNotExists(String property) {
        // Always starts with the empty-value check on the full property.
        QFilter filter = notExists(property);
        int lastDotIndex = property.lastIndexOf(".");
        // For a path such as "entry.qty" the result is "not exists on entry (with an always-true 1
        // = 1 sub filter) OR entry.qty is empty"; the not-exists filter is the root and the empty
        // check its OR nest.
        if (lastDotIndex != -1) {
            String notExistsProperty = property.substring(0, lastDotIndex);
            QFilter notExistsQFilter = notExists(notExistsProperty, new QFilter("1", "=", 1));
            return notExistsQFilter.or(filter);
        }
        return filter;
    }

    /**
     * 构造一个字段不为空的过滤条件。
     * 
     * @param refEntityPKProperty 要求非空的属性。
     * @return QFilter
     */
    public static QFilter exists(String refEntityPKProperty) {
        // Uses "!=" against QEmptyValue; _toQParameter expands that into a typed empty-value test
        // or, for entry primary keys, an is not null check.
        return new QFilter(refEntityPKProperty, "!=", QEmptyValue.value);
    }

    /**
     * 构造一个字段为空的过滤条件。
     * 
     * @param refEntityPKProperty 要求为空的属性。
     * @return QFilter
     */
    public static QFilter notExists(String refEntityPKProperty) {
        // Uses "=" against QEmptyValue, rendered as an empty value or null test.
        return new QFilter(refEntityPKProperty, "=", QEmptyValue.value);
    }

    public static QFilter exists(String fkProperty, final QFilter refObjectFilter) {
        // Strips the fk prefix from the referenced filter's properties in place, then wraps that
        // filter in QFilterValue, which _toQParameter hands to handleExists.
        removeFkPropertyPrefix(fkProperty, refObjectFilter);
        return new QFilter(fkProperty, "exists", new QFilterValue(refObjectFilter));
    }

    public static QFilter notExists(String fkProperty, final QFilter refObjectFilter) {
        removeFkPropertyPrefix(fkProperty, refObjectFilter);
        return new QFilter(fkProperty, "not exists", new QFilterValue(refObjectFilter));
    }

    /**
     * 某个字段为null
     * @param property
     * @return
     */
    public static QFilter isNull(String property) {
        // Value stays null because transferNull only rewrites "=" and "!=".
        return new QFilter(property, "is null", null);
    }

    /**
     * 某个字段不为null
     * @param property
     * @return
     */
    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * 扩展，支持复杂条件
     * @param field
     * @param cp
     * @param value
     * @return
     */
    public static QFilter sqlExpress(String field, String cp, String value) {
        // expressValue lets the field contain spaces; parseExpressValue false makes the value
        // appear verbatim inside parentheses with no parameters.
        QFilter q = new QFilter(field, cp, value, true);
        q.parseExpressValue = false;
        return q;
    }

    @Deprecated
    public static QFilter parse(String exp, final Object... params) {
        return QFilter.of(exp, params);
    }

    @Deprecated
    public static QFilter and(QFilter f1, QFilter f2) {
        return f1.and(f2);
    }

    @Deprecated
    public static QFilter or(QFilter f1, QFilter f2) {
        return f1.or(f2);
    }// end method

    private QFilter(String exp, final Object[] params) {
        WhereQFilters wf = WhereQFilters.parseFrom(exp);
        // The parsed root's nests still point to the root as parent, hence the re-pointing loop
        // below.
        QFilter root = wf.createQFilter(params);
        int pcount = null == params ? 0 : params.length;
        // Example: "name=?" with two params gives 2 against a used count of 1 and throws; null
        // params count as zero.
        if (pcount != wf.usedParamCount()) {
            throw new IllegalArgumentException(
                    BosRes.get(BOS_ORMENGINE, "QFilter_0", 
                            "参数个数不匹配:{0}", new Object[] { exp }));
        }
        // Only the condition fields and nests are adopted; join settings keep their defaults.
        this.property = root.property;
        this.cp = root.cp;
        this.value = root.value;
        this.expressValue = root.expressValue;
        this.nests = root.nests;
        for (QFilterNest nest : this.nests) {
            nest.parent = this;
        } // end for
    }// end method

    /**
     * The four-argument constructor has already applied both conversions; repeating them with the
     * passed arguments yields the same field values.
     */
    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
        transferNull(cp, value);
        transferMultiBaseData(value);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        // expressValue must be set before __setProperty, which rejects spaces only for
        // non-expression properties.
        this.expressValue = expressValue;
        this.__setProperty(property);
        // Throws RuntimeException for an operator that isCP does not accept.
        this.__setCP(cp);
        this.value = value;
        this.expressValue = expressValue;
        // Example: value null with "=" becomes "is null", with "!=" becomes "is not null".
        transferNull(cp, value);
        transferMultiBaseData(value);
    }

    /**
     * Mutates and returns this, so f1.or(f2) changes f1; f2 is attached without copying.
     */
    public QFilter or(QFilter p) {
        return addNest(p, QFilterNest.OR);
    }// end method

    public QFilter or(String property, String cp, Object value) { // f1 or f2
        return or(new QFilter(property, cp, value));
    }// end method

    /**
     * Mutates and returns this; AND has no join-path restriction.
     */
    public QFilter and(QFilter p) {
        return addNest(p, QFilterNest.AND);
    }// end method

    private QFilter addNest(QFilter p, String op) {
        // A null argument is ignored and the receiver returned unchanged.
        if (null != p) {
            // 或运算支持只在同类型之间进行，不能与非join间的filter来运算
            if (QFilterNest.OR.equals(op) && !Objects.equals(p.joinEntityPath, this.joinEntityPath)) {
                throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QFilter_1",
                        "join filter不可与非join filter进行or关联:{0}",
                        new Object[] { this + " " + op + " " + p }));
            }
            // The new nest records this as parent so remove can find it later.
            nests.add(new QFilterNest(op, p, this));
        } // end if
        return this;
    }// end method
     
    /**
     * Same rules as addNest but inserts at the front, so the new term is folded first in rendering
     * and eval.
     */
    public QFilter addFirstNest(QFilter p, String op) {
        if (null != p) {
            // 或运算支持只在同类型之间进行，不能与非join间的filter来运算
            if (QFilterNest.OR.equals(op) && !Objects.equals(p.joinEntityPath, this.joinEntityPath)) {
                throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QFilter_1",
                        "join filter不可与非join filter进行or关联:{0}",
                        new Object[] { this + " " + op + " " + p }));
            }
            ((LinkedList<QFilterNest>)nests).addFirst(new QFilterNest(op, p, this));
        } // end if
        return this;
    }// end method



    public QFilter and(String property, String cp, Object value) { // f1 and f2
        return and(new QFilter(property, cp, value));
    }// end method

    /**
     * 把自身的属性清空
     */
    public void maskCurrent() {
        // Makes the root an always-true "1 = 1" and drops caches, join path and exists state,
        // while the nests stay attached and still apply.
        this.expressValue = false;
        this.property = "1";
        this.value = 1;
        this.cp = "=";
        this.selfDefinedQParameter = null;
        this.parsedProperty = null;
        this.parsedValueExpress = null;
        this.parsedPropertyFields = null;
        this.joinEntityPath = null;
        this.existsFilter = false;
        this.parseExistsValue = false;
        this.subQueryNode = null;
    }

    public QFilter copy() {
        // Deep copy: nested filters are copied recursively, not shared.
        return __copy(true);
    }

    /**
     * 拷贝一个qfilter，可选是否包含nest
     * 
     * @param withNest
     * @return
     */
    public QFilter __copy(boolean withNest) {
        // Copies the core fields first; nests are then rebuilt through and/or, which return the
        // same object, so reassigning filter keeps one instance.
        QFilter filter = new QFilter();
        filter.property = property;
        filter.cp = cp;
        filter.value = value;
        filter.expressValue = expressValue;
        filter.joinEntityPath = this.joinEntityPath;
        filter.innerJoin = this.innerJoin;
        filter.parseExpressValue = this.parseExpressValue;
        filter.joinThisEntity = this.joinThisEntity;
        if (withNest) {
            // Iterates over a snapshot of the nests; each copied nest keeps its join path, so the
            // OR path check sees the same paths as before.
            for (QFilterNest nest : getNests(false)) {
                if (nest.isAnd()) {
                    filter = filter.and(nest.filter.copy());
                } else {
                    filter = filter.or(nest.filter.copy());
                } // end if
            }
        }// end if
        // Parse caches, the custom parameter and the subquery node are shared by reference, not
        // rebuilt.
        filter.selfDefinedQParameter = this.selfDefinedQParameter;
        filter.parsedPropertyFields = this.parsedPropertyFields;
        filter.parsedProperty = this.parsedProperty;
        filter.parsedValueExpress = this.parsedValueExpress;
        filter.existsFilter = this.existsFilter;
        filter.parseExistsValue = this.parseExistsValue;
        filter.subQueryNode = this.subQueryNode;
        return filter;
    }// end method

    /**
     * 通过将一个qfilter序列化的字符串获取到qfilter对象之后，用其内容替换当前QFilter对象的内容
     * 
     * @param f 新qfilter
     */
    private void remoldFromSerializedObject(QFilter f) {
        // Called from readObject after defaultReadObject; fields not assigned here, such as the
        // exists flags and subQueryNode, keep what defaultReadObject restored.
        this.property = f.property;
        this.cp = f.cp;
        this.value = f.value;
        this.expressValue = f.expressValue;
        this.joinEntityPath = f.joinEntityPath;
        this.innerJoin = f.innerJoin;
        this.parseExpressValue = f.parseExpressValue;
        // Adopts the decoded nest list and re-points each parent to this instance.
        this.nests = f.nests;
        for (QFilterNest nest : f.getNests(false)) {
            nest.parent = this;
        } // end for
        this.selfDefinedQParameter = f.selfDefinedQParameter;
        this.parsedPropertyFields = f.parsedPropertyFields;
        this.parsedProperty = f.parsedProperty;
        this.parsedValueExpress = f.parsedValueExpress;
    }


    /**
     * Splits the filter into parts meant to be AND-combined. Trace "A and B or C and D": the list
     * holds [A copy] then [B]; at the OR the parts fold into A copy as A and B, which becomes "A
     * and B or C"; D is then added, giving two filters. The first part is mutated by the fold.
     */
    public QFilter[] recombine() {
        List<QFilter[]> list = new ArrayList<>(1 + nests.size());
        list.add(new QFilter[] { __copy(false) });
        for (int i = 0; i < nests.size(); i++) {
            QFilterNest nest = nests.get(i);
            if (nest.isAnd()) {
                // AND nests are split recursively, so their parts become separate elements.
                list.add(nest.filter.recombine());
            } else {
                QFilter before = null;
                for (QFilter[] befores : list) {
                    for (QFilter each : befores) {
                        if (before == null) {
                            before = each;
                        } else {
                            // Folding mutates the first part, which can be a recombined nest part
                            // rather than a fresh copy.
                            before.and(each);
                        } // end if
                    }// end for
                }// end for
                list.clear();
                if (before != null) {
                    // The OR nest's filter is attached as is, without being split, and the join
                    // path rule of or applies.
                    list.add(new QFilter[] { before.or(nest.filter) });
                }// end if
            }// end if
        }// end for;
        // A single group is returned as its own array without copying.
        if (list.size() == 1) {
            return list.get(0);
        } else {
            List<QFilter> ret = new ArrayList<>(list.size() + 1);
            for (QFilter[] fs : list) {
                for (QFilter f : fs) {
                    ret.add(f);
                }// end for
            }// end for
            return ret.toArray(new QFilter[ret.size()]);
        }// end if
    }// end method

    /**
     * Recursive mode flattens depth-first: each nest followed by all nests beneath it. Both modes
     * return new lists, so callers may modify the filter while iterating, but the nest objects are
     * shared.
     */
    public List<QFilterNest> getNests(boolean recursive) {
        if (recursive) {
            List<QFilterNest> ret = new LinkedList<QFilterNest>();
            for (QFilterNest nest : nests) {
                ret.add(nest);
                ret.addAll(nest.getFilter().getNests(true));
            }// end for
            return ret;
        } else {
            return new LinkedList<QFilterNest>(nests);
        }// end if
    }// end method

    @Deprecated
    public void setProperty(String property) {
        __setProperty(property);
    }// end method

    public final void __setProperty(String property) {
        // Example: " name " becomes "name"; null or blank throws, and "a b" throws unless
        // expressValue is set.
        this.property = property == null ? "" : property.trim();
        if (this.property.length() == 0) {
            throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QFilter_2", 
                    "条件属性不能为空。 ", null));
        }
        if (!expressValue && this.property.indexOf(' ') != -1) {
            throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QFilter_3",
                    "条件属性不正确:{0}", 
                    new Object[] { this.property }));
        }// end if
    }// end method

    /**
     * No validation or null-to-is-null conversion, unlike the constructors.
     */
    public void __setValue(Object value) {
        this.value = value;
    }// end method

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public final void __setCP(String cp) {
        // Null becomes "" and then fails isCP; the message shows the untrimmed argument.
        this.cp = cp == null ? "" : cp.trim();
        if (!isCP(this.cp)) {
            throw new RuntimeException(BosRes.get(BOS_ORMENGINE, "QFilter_4",
                    "条件比较符不正确:{0}", 
                    new Object[] { cp }));
        }// end if
    }// end method

    public String getCP() {
        return cp;
    }

    /**
     * 返回去除前缀后的值
     * @return
     */
    public String getJoinEntityPath() {
        // Example: "_JOINFILTER_.order" gives "order"; a path without a known prefix, set through
        // setJoinEntityPath, is returned unchanged.
        if (joinEntityPath == null) {
            return null;
        } else if (isJoinSQLFilter()) {
            return joinEntityPath.substring(JOINSQL_ENTITYPATH_PREFIX.length() + 1);
        } else if (isOnMetaJoinPropertyFilter()) {
            return joinEntityPath.substring(FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX.length() + 1);
        } else if (joinEntityPath.startsWith(JOINFILTER_ENTITYPATH_PREFIX)) {
            return joinEntityPath.substring(JOINFILTER_ENTITYPATH_PREFIX.length() + 1);
        } else {
            return joinEntityPath;
        }
    }// end method

    public ORMHint.JoinHint getJoinHint() {
        return innerJoin ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT;
    }// end method

    public boolean isJoinFilter() {
        // True for any non-empty path, including join-SQL and meta-property filters.
        return joinEntityPath != null && joinEntityPath.length() > 0;
    }// end method

    public boolean isJoinSQLFilter() {
        return joinEntityPath != null && joinEntityPath.startsWith(JOINSQL_ENTITYPATH_PREFIX);
    }// end method

    public boolean isOnMetaJoinPropertyFilter() {
        return joinEntityPath != null && joinEntityPath.startsWith(FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX);
    }// end method
    

    private void __setJoinEntityPath(String joinEntityPath) {
        // Applied recursively to nests present now; nests added later keep their own path.
        this.joinEntityPath = joinEntityPath == null ? null : joinEntityPath.trim();
        for (QFilterNest nest : nests) {
            nest.filter.__setJoinEntityPath(this.joinEntityPath);
        } // end for
    }// end method

    @Deprecated
    public void setJoinEntityPath(String joinEntityPath) {
        __setJoinEntityPath(joinEntityPath);
    }// end method

    /**
     * 生成parmaters并预先解析FullName。
     * 
     * @param ctx
     * @return
     */
    public QParameter toQParameter(QContext ctx) {
        String fullObjectName = ctx.getMainEntityItem().getFullObjectName();
        // Root object name is the part before the first dot, e.g. "a.b" gives "a"; with no dot the
        // whole name is used.
        int dot = fullObjectName.indexOf('.');
        String rootObjName;
        if (dot == -1) {
            rootObjName = fullObjectName;
        } else {
            rootObjName = fullObjectName.substring(0, dot);
        } // end if
        return _toQParameter(ctx, rootObjName);
    }// end method

    private QParameter _toQParameter(QContext ctx, String rootObjName) {
        // Reset on every render, so it lists only fields from the latest call.
        parsedPropertyFields = new ArrayList<PropertyField>(1);
        PropertyExpressInfo pei = null;
        // join sql没有property字段，不解析属性
        if (!isJoinSQLFilter()) {
            pei = _getPropertyString(ctx, rootObjName, property);
        } // end if

        // ---------------Property END--------------------------
        final String lcp = this.cp.toLowerCase();
        List<Object> params = new LinkedList<Object>();
        StringBuilder s = new StringBuilder(128);

        // A custom parameter overrides every operator branch; the context is injected before its
        // SQL is read.
        if (selfDefinedQParameter != null) {
            // 自定义的QParameter优先
            selfDefinedQParameter.setQContext(ctx);
            s.append(selfDefinedQParameter.getSql());
            params.addAll(
                    selfDefinedQParameter.getParameters() == null ? Collections.emptyList() : Arrays
                            .asList(selfDefinedQParameter.getParameters()));
        } else if (lcp.equals("ftlike") || lcp.equals("match")) {

            // The generated parameter is stored in selfDefinedQParameter, so later renders take
            // the first branch instead of rebuilding it.
            final QParameter matchQP;
            if (null == this.selfDefinedQParameter) {
                // 生成后缓存，保证只生成一次
                matchQP = selfDefinedQParameter = QMatches.toQParameter(ctx, rootObjName, pei, this);
            } else {
                matchQP = selfDefinedQParameter;
            } // end if

            // Multi-property matches are parenthesized so they stay one term next to this filter's
            // nests.
            if (QMatches.isMultiPropertiesMatch(this)) {
                s.append('(').append(matchQP.getSql()).append(')');
            } else {
                s.append(matchQP.getSql());
            } // end if
            params.addAll(
                    matchQP.getParameters() == null ? Collections.emptyList() : Arrays.asList(matchQP.getParameters()));

        } else if (expressValue) {
            s.append(pei);
            s.append(' ').append(cp).append(' ');
            // Unparsed expressions are inlined verbatim in parentheses and add no parameters.
            if (!parseExpressValue) {
                s.append('(').append(value).append(')');
            } else {
                // Otherwise the value is parsed as a property path and rendered as a column, e.g.
                // a join condition comparing two columns.
                PropertyField pf = parsePropertyField(ctx, rootObjName, String.valueOf(value), false);
                if (pf == null) {
                    s.append('#').append(value); // 无效的字段，放置value标记
                } else {
                    s.append(pf.toSelectField(false, ctx, true));
                } // end if
            } // end if
        } else if (lcp.equals("in") || lcp.equals("not in")) {
            // A QParameter value, such as a subquery, is inlined with its own parameters.
            if (this.value instanceof QParameter) {
                s.append(pei);
                s.append(' ').append(cp).append(' ');
                s.append('(').append(((QParameter)this.value).getSql()).append(')');
                for (final Object v : ((QParameter)this.value).getParameters()) {
                    params.add(v);
                } // end for
            } else {
                // Duplicates are removed first; a null or empty result falls to the constant
                // fragments below.
                Object[] inParams = QFilterUtil.getWithoutDuplicateInValues(value);// 去重
                if (null != inParams && inParams.length > 0) {
                    int len = inParams.length;
                    String fp = String.valueOf(pei);
                    boolean sqlWithParam = false;
                    Object inParam0 = inParams[0];
                    // Only the first value decides: numbers other than BigDecimal may be written
                    // into the SQL when HugeInConfig enables it.
                    if (HugeInConfig.isParamWithSql() && !(inParam0 instanceof BigDecimal) && (inParam0 instanceof Number)) {
                        sqlWithParam = true;
                    }
                    QParameter inQP = QFilterUtil.getInQParameter(this.value, sqlWithParam);
                    // A single value becomes an equality, e.g. "in" gives "=" and "not in" gives
                    // "!=", with no spaces around the operator.
                    if (len == 1) {
                        String ecp = lcp.equals("in") ? "=" : "!=";
                        s.append(fp).append(ecp).append(inQP.getSql());
                    } else {
                        // Example with 2500 values and threshold 1000: MOD_VALUE is 500, round is
                        // 3, groups of 1000, 1000 and 500; "in" groups join with OR, "not in"
                        // groups with AND, all inside one pair of parentheses.
                        if (HugeInConfig.isEnableOpt() && HugeInConfig.getOptType() == HugeInConfig.OptType.split_in
                                && len > HugeInConfig.inThreshold()) {
                            // 超大in拆分为多组
                            int N = len;
                            int SIZE = HugeInConfig.inThreshold();
                            int MOD_VALUE = N % SIZE;
                            int round = N / SIZE + (MOD_VALUE == 0 ? 0 : 1);
                            s.append('(');
                            String and_or = lcp.equals("in") ? " OR " : " AND ";
                            int from = 0;
                            for (int r = 0; r < round; r++) {
                                if (r > 0) {
                                    s.append(and_or);
                                } // end if
                                s.append(fp).append(' ').append(cp).append(' ');
                                int count = SIZE;
                                if (r == round - 1 && MOD_VALUE != 0) {
                                    count = MOD_VALUE;
                                }
                                // With values in the SQL, each group prints its own slice and from
                                // advances; otherwise each group prints count placeholders.
                                if (sqlWithParam) {
                                    Object[] splitParams = Arrays.copyOfRange(inParams, from, from + count);
                                    s.append('(').append(QFilterUtil.multiParamsSQL(splitParams)).append(')');
                                    from += count;
                                } else {
                                    s.append('(').append(QFilterUtil.multiParamsSQL(count)).append(')');
                                }
                            } // end for
                            s.append(')');
                        } else {
                            s.append(fp).append(' ').append(cp).append(' ');
                            s.append('(').append(inQP.getSql()).append(')');
                        } // end if
                    } // end if
                    // Parameters come from inQP in both layouts, in value order matching the
                    // placeholders.
                    for (final Object value : inQP.getParameters()) {
                        params.add(value);
                    } // end for
                } else {
                    if (lcp.equals("in")) {
                        s.append(EXP_NE); // 集合条件不存在时:in()=1!=1
                    } else {
                        s.append(EXP_EQ); // 集合条件不存在时:not in()=1=1
                    }// end if
                } // end if
            } // end if
        } else if (lcp.equals("is null")) {
            // Null tests add no parameters.
            s.append(pei).append(' ').append("is null");
        } else if (lcp.equals("is not null")) {
            s.append(pei).append(' ').append("is not null");
        } else {
            // An unresolved property renders as always-true "2=2" instead of failing.
            if (pei == null) {
                // 无效的字段
                MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
                s.append("2=2");
            } else if (this.value instanceof QEmptyValue) {
                IDataEntityProperty type = pei.field.getPropertyItem().getPropertyType();
                // A primary key of an entry entity is tested with is null / is not null rather
                // than an empty value.
                boolean isEntryPK = ORMConfiguration.isEntryEntityType(pei.field.getEntityType())
                        && pei.field.getEntityType().getPrimaryKey().getName().equalsIgnoreCase(pei.field.getName());
                if (isEntryPK) {
                    s.append(pei);
                    // Only "!=" gives is not null; every other operator gives is null.
                    if ("!=".equals(cp)) {
                        s.append(" is not null");
                    } else {
                        s.append(" is null");
                    }
                } else {
                    getQEmptyValueSql(type, s, params, pei);
                }
            } else if (this.value instanceof QFilterValue) {
                // QFilterValue marks an exists condition; handleExists may rewrite cp.
                handleExists(s, params, ctx);
            } else if (this.value instanceof QParameter) {
                // 做join 条件的情况下,this.value可能会是QParameter
                s.append(pei);
                s.append(' ').append(cp).append(' ');
                s.append('(').append(((QParameter)this.value).getSql()).append(')');
                for (final Object v : ((QParameter)this.value).getParameters()) {
                    params.add(v);
                } // end for
            } else {
                // Plain comparison with one placeholder; a MultiBaseDataFilterValue contributes
                // its inner value.
                s.append(pei).append(' ').append(cp).append(" ?");
                if (this.value instanceof MultiBaseDataFilterValue) { // 拓展多类型的基础资料
                    params.add(((MultiBaseDataFilterValue)this.value).getValue());
                } else {
                    params.add(this.value); // 其他条件
                }
            } // end if
        } // end if

        // Optional type check, run before nest parameters are added, so only this filter's own
        // values are checked.
        if (ORMConfiguration.isQFilterCheckParameterType() && pei != null) {
            if (pei.field != null && pei.field.getPeropertyType() != null && !params.isEmpty()) {
                IDataEntityProperty jp = pei.field.getPeropertyType();
                Class<?> cls;
                // The target class is the primary key type of the collection item or complex type,
                // otherwise the property's own type.
                if (jp instanceof ICollectionProperty) {
                    cls = ((ICollectionProperty)jp).getItemType().getPrimaryKey().getPropertyType();
                } else if (jp instanceof IComplexProperty) {
                    cls = ((IComplexProperty)jp).getComplexType().getPrimaryKey().getPropertyType();
                } else {
                    cls = jp.getPropertyType();
                }// end if
                // Primitive targets are boxed for long, int, boolean, double and float so
                // isAssignableFrom can match wrapper parameters.
                if (cls.isPrimitive()) {
                    if (cls == long.class) {
                        cls = Long.class;
                    } else if (cls == int.class) {
                        cls = Integer.class;
                    } else if (cls == boolean.class) {
                        cls = Boolean.class;
                    } else if (cls == double.class) {
                        cls = Double.class;
                    } else if (cls == float.class) {
                        cls = Float.class;
                    } // end if
                } // end if
                Class<?> pcls = null;
                // Only the first non-null parameter's class is compared; all-null parameters skip
                // the check.
                for (Object p : params) {
                    if (p != null) {
                        pcls = p.getClass();
                        break;
                    }
                } // end for
                if (pcls != null) {
                    if (cls.isAssignableFrom(pcls)) {
                        // ok;
                    } else if ((pcls.getName().startsWith(KD_BOS)) || cls.getName().startsWith(KD_BOS)) {
                        // ok;
                    } else if (ORMConfiguration.isQFilterAutoConvertParameterType()) {
                        List<Object> cparams = new ArrayList<Object>(params.size());
                        for (Object p : params) {
                            if (p instanceof Boolean && cls == String.class) {
                                cparams.add((Boolean)p ? "1" : "0");
                            } else {
                                cparams.add(ObjectConverter.convert(p, cls));
                            } // end if
                        }// end for
                        params = cparams;
                    } else {
                        // Without conversion, mismatches are tolerated for number-to-number and
                        // the listed Boolean, Character and String pairs. Example: an Integer
                        // value for a Long field is accepted; a String for a Date field throws.
                        if ((Number.class.isAssignableFrom(pcls) && Number.class.isAssignableFrom(cls))
                                || (pcls == Boolean.class && cls == Character.class)
                                || (pcls == Character.class && cls == Boolean.class)
                                || (pcls == Boolean.class && cls == String.class)
                                || (pcls == String.class && cls == Boolean.class)
                                || (pcls == String.class && cls == Character.class)
                                || (pcls == Character.class && cls == String.class)) {
                            // ok;
                        } else {
                            throw new IllegalArgumentException("QFilter value type error: except=" + cls + ", actual=" + pcls);
                        } // end if
                    } // end if
                } // end if
            } // end if
        } // end if

        // Recorded before nests add their parameters, so the join-property rewrite below touches
        // only this filter's values.
        final int selfParamCount = params.size();
        if (!nests.isEmpty()) {
            final List<Object> refParams = params;
            // Each nest renders recursively and appends its parameters after this filter's,
            // keeping placeholder order.
            resloveNests(s, nest -> {
                s.append(' ').append(nest.op).append(' ');
                QParameter nestQP = nest.filter._toQParameter(ctx, rootObjName);
                s.append(nestQP.getSql().trim());
                for (final Object nestParam : nestQP.getParameters()) {
                    refParams.add(nestParam);
                }
                return null;
            });
        } // end if
          // 当前filter的属性是关联属性且关联的不是主键时，
          // 把参数替换为按主键查询出的关联属性值
        if (pei != null) {
            // pei.field is dereferenced here, so pei is always built with a field.
            IDataEntityProperty jp = pei.field.getPeropertyType();
            if (jp instanceof IJoinProperty) {
                IDataEntityProperty joinProperty = ((IJoinProperty)jp).getJoinProperty();
                // When the join targets a non-key property, the key values given are replaced by
                // values of that property queried through QMatches; clearing the subList and
                // inserting at index 0 keeps nest parameters after them.
                if (joinProperty != joinProperty.getParent().getPrimaryKey()) {
                    List<Object> selfParams = params.subList(0, selfParamCount);
                    Object[] propertyValues = QMatches.queryPropertyValueByPKs(
                            joinProperty.getParent().getName(),
                            joinProperty.getName(), selfParams.toArray(),
                            ctx);
                    selfParams.clear();
                    params.addAll(0, Arrays.asList(propertyValues));
                }
            }
        } // end if
        // The parameter object carries the context used to build it.
        QParameter qp = new QParameter(s.toString(), params.toArray());
        qp.setQContext(ctx);
        return qp;
    }// end method

    /**
     * Wraps the fragment so the nests group left to right. Trace "A or B and C": "(" is inserted,
     * B appends "(A OR B"; C follows an OR, so the text is wrapped again, giving "((A OR B) AND
     * C)". Without any OR, no parentheses are added.
     */
    private void resloveNests(StringBuilder s, Function<QFilterNest, Void> nestFun) {
        boolean withOr = false;
        boolean allOr = true;
        for (QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            } // end if
        } // end for
          // 如果有or,全体加括号
        if (withOr) {
            s.insert(0, '(');
        }

        // All-OR chains need no inner grouping beyond the outer pair.
        if (allOr) {
            for (QFilterNest nest : nests) {
                nestFun.apply(nest);
            } // end for
        } else {
            boolean preIsAnd = true;
            for (QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                // An AND after an OR closes off everything rendered so far, matching eval's
                // left-to-right fold.
                if (!preIsAnd && and) { // 如果有和or混合的情况
                    s.insert(0, '(');
                    s.append(')');
                } // end if
                nestFun.apply(nest);
                preIsAnd = and;
            } // end for
        } // end if
        if (withOr) {
            s.append(')');
        } // end if
    }// end method

    private PropertyExpressInfo _getPropertyString(QContext ctx, String rootObjName, String property) {
        // Parses the property path and records it in parsedProperty as a side effect.
        PropertyField pf = parsePropertyField(ctx, rootObjName, property, true);
        if (pf == null) {
            // 无效的字段
            MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
            // Null marks the property as unresolved; callers render it as "2=2" or skip parsing
            // steps.
            return null;
        }// end if
        // The express text is the column SQL that later appends print via toString.
        return new PropertyExpressInfo(pf.toSelectField(false, ctx, true), pf);
    }// end method

    static private class PropertyExpressInfo {
        String express;
        PropertyField field;

        PropertyExpressInfo(String express, PropertyField field) {
            this.express = express;
            this.field = field;
        }

        @Override
        public String toString() {
            // Appending an instance writes the column SQL; appending null writes "null".
            return express;
        }
    }

    private PropertyField parsePropertyField(QContext ctx, String rootObjName, String express, boolean property) {
        // Only the first field of the parsed expression is used.
        PropertyField pf = SelectFields.parseFrom(express).createPropertyFields(rootObjName).get(0);
        if (property) {
            this.parsedProperty = pf;
        } else {
            this.parsedValueExpress = pf;
        }
        // 有join的实体，保持原有的表达；
        PropertyField ret = ctx.putPerformJoinField(pf, isJoinFilter() ? this : null,
                property ? String.valueOf(value) : isJoinFilter() && joinThisEntity ? rootObjName + "." + this.property : this.property);
        // Plain fields are registered again and recorded; segmented expressions instead record
        // each full property name qualified with the root object name.
        if (pf.getPropertySegExpress() == null) {
            pf = ctx.putPerformJoinField(pf);
            if (pf != null) {
                // parsedPropertyFields must already exist, which _toQParameter ensures before
                // calling.
                parsedPropertyFields.add(pf);
            }
        } else {
            for (String p : pf.getPropertySegExpress().getFullPropertyNames()) {
                PropertyField epf = new PropertyField(rootObjName + '.' + p);
                epf = ctx.putPerformJoinField(epf);
                if (epf != null) {
                    parsedPropertyFields.add(epf);
                } // end if
            } // end for
        } // end if
        return ret;
    }// end method

    public PropertyField __getParsedProperty(QContext ctx) {
        // Renders once to fill the cache when nothing is parsed yet.
        if (parsedProperty == null) {
            toQParameter(ctx);
        } // end if
        return this.parsedProperty;
    }// end method

    /**
     * Also renders only when parsedProperty is missing; the result stays null for filters whose
     * value is not an expression.
     */
    public PropertyField __getParsedExpressValue(QContext ctx) {
        if (parsedProperty == null) {
            toQParameter(ctx);
        } // end if
        return this.parsedValueExpress;
    }// end method

    public List<PropertyField> __getParsedPropertyFields() {
        // Empty list before the first render.
        return parsedPropertyFields == null ? Collections.emptyList() : parsedPropertyFields;
    }// end method

    /**
     * 计算自身和nests的值
     * 
     * @param evalor
     * @return
     */
    public boolean eval(QFilterEvaluator evalor) {
        // Folds nests left to right without operator precedence and without short-circuiting: "A
        // or B and C" evaluates as (A or B) and C, and every nest is evaluated.
        boolean b = evalor.eval(this);
        for (QFilterNest nest : getNests(false)) {
            boolean bb = nest.filter.eval(evalor);
            if (nest.isAnd()) {
                b &= bb;
            } else {
                b |= bb;
            } // end if
        } // end for
        return b;
    }// end method

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }// end method

    /**
     * 当前qfilter字符串表示，不包含nest
     * 
     * @return
     */
    public String toCurrentString() {
        // Own condition only; nests are left out.
        return toString(false);
    }

    /**
     * 包含内部nest对象的递归字符串化
     */
    @Override
    public String toString() {
        return toString(true);
    }

    private String toString(boolean recursive) {
        StringBuilder s = new StringBuilder(128);
        // Join-SQL filters print only their SQL text.
        if (isJoinSQLFilter()) {
            s.append(this.property);
        } else {
            s.append((this.property)).append(' ').append(cp);
            if (expressValue) {
                // Expression values follow the operator with no space, e.g. "a.id =b.aid".
                s.append(String.valueOf(value));
            } else {
                String lcp = this.cp.toLowerCase();
                if (lcp.equals("in") || lcp.equals("not in")) {
                    // in lists are printed inside parentheses.
                    s.append(" (").append(QFilterUtil.parametertoString(value)).append(')');
                } else {
                    s.append(' ').append(QFilterUtil.parametertoString(value));
                }
            }
        } // end if
        if (recursive && !nests.isEmpty()) {
            // Nests use the same grouping as SQL rendering, so the text mirrors the generated
            // parentheses.
            resloveNests(s, nest -> {
                s.append(' ').append(nest.op).append(' ').append(nest.getFilter());
                return null;
            });
        } // end if
        return s.toString();
    }// end method

    /**
     * 序列化当前对象为一个可以跨平台传输的字符串
     * 
     * @return
     */
    public String toSerializedString() {
        // Produces the Base64 string that readObject and fromSerializedString accept.
        return QFilterSerializer.encodeQFilter(this);
    }


    public static QFilter fromSerializedString(String s) {
        // Inverse of toSerializedString; builds a new filter through the private constructor
        // without validation.
        return QFilterSerializer.decodeQFilter(s);
    }// end method

    /**
     * Decodes two serialized strings and prints the first filter.
     */
    public static void main(String[] args) {
        String param=
            "rO0ABXQAVVsiYml6dGltZSIsMyw1LDE2MTk3MTIwMDAwMDAsMCxudWxsLDAsMSxbMSxbImJpenRpbWUiLDIsNSwxNjE5Nzk4NDAwMDAwLDAsbnVsbCwwLDFdXV0=";
        QFilter filter = QFilter.fromSerializedString(param);
        QFilter.fromSerializedString("rO0ABXQAM1sib3JnLm5hbWUiLDAsMywi5rKz5rqQ5LiH6ZqG5Z+OS0tW5bqXIiwwLG51bGwsMCwxXQ==");
        System.out.println("参数:" + filter);
    }// end method

    /**
     * 序列化工具
     *
     */
    private static class QFilterSerializer implements Serializable {

        private static final long serialVersionUID = -7696874631062903504L;

        static String encodeQFilter(QFilter filter) {
            // The nested list is turned into JSON text, which is then Java-serialized and
            // Base64-encoded like any other object value.
            String json = JSON.toJSONString(toSerializedList(filter));
            return (String)encodeValue(json, ValueType.OtherObject);
        }

        static QFilter decodeQFilter(String s) {
            // Reverses encodeQFilter: Base64 and Java deserialization yield the JSON text, which
            // is parsed as a list.
            s = (String)decodeValue(s, ValueType.OtherObject);
            List<Object> list = JSON.parseObject(s, List.class);
            return parseQFilter(list);
        }


        private static List<Object> toSerializedList(QFilter filter) {
            // Layout: indexes 0 to 7 hold the fields noted below, followed by one element per
            // nest; joinThisEntity, the exists flags and subQueryNode are not part of it.
            List<Object> s = new ArrayList<>(10);
            s.add(filter.property); // 0
            // Operators travel as indexes into QCP's constants; an operator missing from cpMap
            // yields null and the int unboxing throws.
            s.add(getCPValue(filter.cp)); // 1
            ValueType type = getValueType(filter.value);
            s.add(type.ordinal()); // 2
            // The value's form depends on its type code, which is written just before it.
            s.add(encodeValue(filter.value, type)); // 3
            s.add(filter.expressValue ? 1 : 0); // 4
            s.add(filter.joinEntityPath);// 5
            s.add(filter.innerJoin ? 1 : 0);// 6
            s.add(filter.parseExpressValue ? 1 : 0);// 7
            for (QFilterNest nest : filter.nests) {
                s.add(toSerializedList(nest));
            } // end for
            return s;
        }// end method

        private static List<Object> toSerializedList(QFilterNest nest) {
            List<Object> s = new ArrayList<>(2);
            // Each nest is a pair: 1 for AND or 0 for OR, then the nested filter's list.
            s.add(nest.isAnd() ? 1 : 0);
            s.add(toSerializedList(nest.filter));
            return s;
        }// end method

        private static QFilter parseQFilter(List<Object> list) {
            QFilter q = new QFilter();
            q.property = (String)list.get(0);
            // Fields are assigned directly, so no validation or null conversion runs on decoded
            // data.
            q.cp = getCP((Integer)list.get(1));
            ValueType type = ValueType.values()[(Integer)list.get(2)];
            q.value = decodeValue(list.get(3), type);
            q.expressValue = (Integer)list.get(4) == 1;
            int n = list.size();

            if (n > 5) {
                // Compatibility: in the oldest layout nests start at index 5; a null join path is
                // not a List, so it reads as the newer layout.
                boolean oldVersion = list.get(5) instanceof List;
                if (oldVersion) { // 兼容老序列化数据
                    for (int i = 5; i < n; i++) {
                        @SuppressWarnings("unchecked")
                        List<Object> nestList = (List<Object>)list.get(i);
                        q.nests.add(parseQFilterNest(q, nestList));
                    } // end for
                } else {
                    // 兼容不含parseExpressValue的序列化字符串
                    q.joinEntityPath = (String)list.get(5);
                    q.innerJoin = (Integer)list.get(6) == 1;
                    // When index 7 is an Integer it is parseExpressValue and nests start at 8;
                    // otherwise nests start at 7. Example: an eight-element list with 1 at index 7
                    // has no nests.
                    if (n > 7 && (list.get(7) instanceof Integer)) {
                        q.parseExpressValue = (Integer)list.get(7) == 1;
                        for (int i = 8; i < n; i++) {
                            @SuppressWarnings("unchecked")
                            List<Object> nestList = (List<Object>)list.get(i);
                            q.nests.add(parseQFilterNest(q, nestList));
                        } // end for
                    } else {
                        for (int i = 7; i < n; i++) {
                            @SuppressWarnings("unchecked")
                            List<Object> nestList = (List<Object>)list.get(i);
                            q.nests.add(parseQFilterNest(q, nestList));
                        } // end for
                    } // end if
                } // end if
            } // end if
            return q;
        }// end method

        private static QFilterNest parseQFilterNest(QFilter parnet, List<Object> list) {
            QFilterNest nest = new QFilterNest();
            nest.parent = parnet;
            // 1 means AND; any other number reads as OR.
            nest.op = (((Integer)list.get(0)).intValue() == 1) ? QFilterNest.AND : QFilterNest.OR;
            nest.filter = parseQFilter((List<Object>)list.get(1));
            return nest;
        }// end method

        /**
         * value类型。兼容老序列化结果，追加时注意不要丢失原有的枚举顺序，可以在后面追加。
         * 
         *
         */
        private static enum ValueType {
            Null, Character, Boolean, String, Number, DateTime, OtherObject, QEmptyValue;
        }// end enum

        /**
         * Caches the type code per runtime class; a concurrent map because the cache is static and
         * shared across threads.
         */
        private static Map<Class<?>, ValueType> valeTypeMap = new ConcurrentHashMap<>();

        private static ValueType getValueType(final Object value) {
            if (value == null) {
                return ValueType.Null;
            }// end if
            return valeTypeMap.computeIfAbsent(value.getClass(), (cls) -> {
                // Checks run in order, so a class matching several kinds gets the first; anything
                // unmatched, such as lists or QFilterValue, becomes OtherObject.
                if (Number.class.isAssignableFrom(cls)) {
                    return ValueType.Number;
                }// end if
                if (String.class.isAssignableFrom(cls)) {
                    return ValueType.String;
                }// end if
                if (Boolean.class.isAssignableFrom(cls)) {
                    return ValueType.Boolean;
                } // end if
                if (Date.class.isAssignableFrom(cls)) {
                    return ValueType.DateTime;
                } // end if
                if (Character.class.isAssignableFrom(cls)) {
                    return ValueType.Character;
                }// end if
                if (QEmptyValue.class.isAssignableFrom(cls)) {
                    return ValueType.QEmptyValue;
                }// end if
                return ValueType.OtherObject;
            });
        }// end method

        private static Object encodeValue(Object value, ValueType type) {
            switch (type) {
                case Boolean:
                    // Booleans become 1 or 0 and dates epoch milliseconds, so any Date subclass
                    // decodes as a plain Date.
                    return ((Boolean)value) ? 1 : 0;
                case DateTime: // Long
                    return ((Date)value).getTime();
                case QEmptyValue:
                    return 0;
                case OtherObject:
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                        ObjectOutputStream os = new ObjectOutputStream(out);
                        // 不可序列化的集合转为ArrayList
                        if (value instanceof Iterable && !(value instanceof Serializable)) {
                            List<Object> serializableList = new ArrayList<>(4);
                            if (value instanceof Collection) {
                                serializableList.addAll((Collection<?>)value);
                            } else {
                                for (Object item : (Iterable<?>)value) {
                                    serializableList.add(item);
                                } // end for
                            }// end if
                            value = serializableList;
                        } // end if
                        os.writeObject(value);
                        return Base64.getEncoder().encodeToString(out.toByteArray());
                    } catch (Exception e) {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                // Null, characters, strings and numbers go into the JSON unchanged.
                default:
                    return value;
            } // end switch
        }// end method

        private static Object decodeValue(Object value, ValueType type) {
            switch (type) {
                case Boolean:
                    // 1 decodes to true, any other integer to false.
                    return ((Integer)value) == 1;
                case DateTime:
                    return new Date(((Long)value));
                case QEmptyValue:
                    return QEmptyValue.value;
                case OtherObject:
                    try {
                        // Reads back the Base64 Java-serialized form written by encodeValue.
                        ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode((String)value));
                        ObjectInputStream is = new ObjectInputStream(in);
                        return is.readObject();
                    } catch (Exception e) {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                default:
                    return value;
            } // end switch
        } // end method

        private static Map<String, Integer> cpMap = new HashMap<String, Integer>();
        private static Map<Integer, String> cpAntiMap = new HashMap<Integer, String>();
        static {
            // Indexes count only String-typed fields of QCP in the order getDeclaredFields returns
            // them; both maps are filled together, so each is the inverse of the other.
            int i = 0;
            Field[] fs = QCP.class.getDeclaredFields();
            try {
                for (Field f : fs) {
                    f.setAccessible(true);
                    if (f.getType() == String.class) {
                        String cp = (String)f.get(null);
                        cpMap.put(cp, i);
                        cpAntiMap.put(i, cp);
                        i++;
                    } // end if
                } // end for
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } // end static

        /**
         * 返回运算符在QCP中的索引值
         * 
         * @param cp
         * @return
         */
        private static int getCPValue(String cp) {
            // Lowercased before lookup, so "LIKE" and "like" share an index.
            return cpMap.get(cp.toLowerCase());
        }// end method

        /**
         * 把索引值转换回运算符
         * 
         * @param cpValue
         * @return
         */
        private static String getCP(int cpValue) {
            return cpAntiMap.get(cpValue);
        }// end method

    }// end class

    /**
     * 使用前缀递归方式遍历、修改自己和nests。传入参数为自身，返回值为一个QFilter对象，一般为自身。
     * 在混合OR条件下请慎用
     * 
     * @param singleTransFunc
     * @return
     */
    public QFilter trans(final Function<QFilter, QFilter> singleTransFunc) {
        // Post-order: nested filters are transformed first and replaced by the returned filters,
        // then the function runs on this.
        for (QFilterNest nest : nests) {
            nest.filter = nest.filter.trans(singleTransFunc);
        }
        // root 和 楼下的nests会有重合
        QFilter root = singleTransFunc.apply(this);
        // 先保存处理后的nests，再重新挂到root上
        List<QFilterNest> oldNests = new ArrayList<>(nests);
        // When the function returns another filter, the nests are appended to it while this still
        // holds them; reattaching with or applies the join path check.
        if (root == this) {
            root.nests.clear();
        }
        for (QFilterNest nest : oldNests) {
            if (nest.isAnd()) {
                root.and(nest.filter);
            } else {
                root.or(nest.filter);
            }
        }
        return root;
    }

    /**
     * 写入版本头和序列化字符串，由readObject兼容带版本头和不带版本头两种格式的读取
     * 
     * @param os
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        // Non-transient fields go first, then a version header, then the content as
        // length-prefixed UTF-8 bytes, which avoids writeUTF's 65535-byte limit.
        os.defaultWriteObject();
        boolean withVersion = true;
        if (withVersion) {
            os.writeUTF(encodeWriteObjectHeader());
        } // end if
          // 写入字符串
        String s = toSerializedString();
        byte[] bs = s.getBytes("UTF-8");
        os.writeInt(bs.length);
        os.write(bs);
    }

    private final static String WRITE_OBJECT_VERSION = "v1";

    private final static String WRITE_OBJECT_HEADERCONTENT_PREFIX = "=";

    private String encodeWriteObjectHeader() throws UnsupportedEncodingException {
        // Header is "=" followed by the Base64 version text; Base64 content cannot start with "=",
        // so readObject can tell the two layouts apart.
        return WRITE_OBJECT_HEADERCONTENT_PREFIX + Base64.getEncoder().encodeToString(WRITE_OBJECT_VERSION.getBytes("UTF-8"));
    }// end method

    private boolean isWriteObjectHeader(String headerContent) {
        // Base64 strings never start with "=", so only headers match.
        return headerContent.startsWith(WRITE_OBJECT_HEADERCONTENT_PREFIX);
    }// end method

    private String decodeWriteObjectHeader(String headerContent) throws UnsupportedEncodingException {
        return new String(Base64.getDecoder().decode(headerContent.substring(WRITE_OBJECT_HEADERCONTENT_PREFIX.length())), "UTF-8");
    }// end method

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // After the default fields, the next UTF string is either a header or, in the older
        // layout, the serialized content itself.
        is.defaultReadObject();
        String s = is.readUTF();
        boolean withVersion = isWriteObjectHeader(s);
        String contentSerializedString;
        if (withVersion) {
            String curVersion = decodeWriteObjectHeader(s);
            if (WRITE_OBJECT_VERSION.equals(curVersion)) {
                // ok;
            } else {
                // 如果一个类版本需要升级，可以在这里加一些条件处理；
            } // 判断版本
            // Versioned content follows as an int length and that many UTF-8 bytes.
            int len = is.readInt();
            byte[] bs = new byte[len];
            is.readFully(bs);
            contentSerializedString = new String(bs, "UTF-8");
        } else {
            contentSerializedString = s;
        } // end if
        // Java serialization fills the instance being read, so the decoded filter's content is
        // copied into this one.
        QFilter f = QFilter.fromSerializedString(contentSerializedString);
        remoldFromSerializedObject(f);
    }// end method

    /**
     * 由QFilter转换成QParameter时，如果设置了该属性，则直接使用该QParameter
     * 
     * @param qParameter
     */
    public void __setSelfDefinedQParameter(QParameter qParameter) {
        // Not serialized; takes priority over every operator branch in _toQParameter.
        this.selfDefinedQParameter = qParameter;
    }

    /**
     * 获取自定义的QParameter
     * @return
     */
    public QParameter __getSelfDefinedQParameter() {
        return selfDefinedQParameter;
    }

    /**
     * 当QFilter当做条件使用的时候，转化为条件where语句部分,存在子查询的情况下取子查询语句所在位置
     * @param s
     * @param params
     * @param ctx
     */
    private void handleExists(StringBuilder s, List<Object> params, QContext ctx) {
        //存在性的条件会自动取反
        if ("=".equals(cp.toLowerCase())) {
            // cp itself is rewritten, "=" to "not exists" and "!=" to "exists", so later renders
            // and toString show the new operator and do not remap again.
            cp = "not exists";
        } else if ("!=".equals(cp.toLowerCase())) {
            cp = "exists";
        }
        //存在子查询的情况下
        if (parseExistsValue) {
            // Subquery SQL is used only when parseExistsValue is set and a node is attached; its
            // parameters follow in order.
            if (subQueryNode != null) {
                // Clears anything already in s before writing the exists clause.
                s.setLength(0);
                s.append(" ").append(cp).append(" ( ");
                SingleQuery query = subQueryNode.getQuery();
                SingleQuery.QueryParameter queryParameter = query.getQueryParameter();
                s.append(queryParameter.getSql());
                params.addAll(Arrays.asList(queryParameter.getParams()));
            }
        } else {
            s.append(" ").append(cp).append(" ( ");
            s.append("  ? ");
            // Without subquery parsing, the wrapped value becomes a single parameter inside the
            // parentheses.
            params.add(((QFilterValue)value).getValue());
        }

        s.append(" )");
    }

    /**
     * 去掉子条件属性中fkProperty及其后的'.'前缀
     *
     * @param fkProperty
     * @param refObjectFilter
     */
    private static void removeFkPropertyPrefix(String fkProperty, QFilter refObjectFilter) {
        if (refObjectFilter == null ) {
            return;
        }

        // Cuts everything up to and including fkProperty and the following character, e.g. fk
        // "org" and property "org.number" give "number"; contains matches anywhere in the path.
        if (refObjectFilter.getProperty().contains(fkProperty)) {
            int index = refObjectFilter.getProperty().indexOf(fkProperty) + fkProperty.length() + 1;
            refObjectFilter.__setProperty(refObjectFilter.getProperty().substring(index));
        }

        // Same trimming for every nest at any depth, on the shared filters, in place.
        List<QFilterNest> nests = refObjectFilter.getNests(true);
        if (!nests.isEmpty()) {
            for (QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if (filter.getProperty().contains(fkProperty)) {
                    int index = filter.getProperty().indexOf(fkProperty) + fkProperty.length() + 1;
                    filter.__setProperty(filter.getProperty().substring(index));
                }
            }
        }
    }

    /**
     * 清除当前QFilter对象的所有nest对象
     */
    public void clearNests() {
        // Replaces the list rather than clearing it, so detached nests still name this filter as
        // parent.
        this.nests = new LinkedList<>();
    }

    private void transferNull(String cp, Object value) {

        if (value == null) {

            // Only "=" and "!=" map to null tests; other operators keep a null value as is.
            if (cp.equals("=")) {

                this.__setCP("is null");
                this.__setValue(null);

            } else if (cp.equals("!=")) {

                this.__setCP("is not null");
                this.__setValue(null);

            } else {
                // cp 不为= 或者!= 的情况下,且源为null 直接返回
            } // end if
        } // end if
    }// end method

    /**
     * 判断是否为多类型基础资料的条件值，是则转换为MultiBaseDataFilterValue
     *
     * @param value
     */
    private void transferMultiBaseData(final Object value) {
        // 只处理String类型
        if (value instanceof String) {
            String multiValue = (String)value;
            // Recognized only when the whole string has the multibasedata[ ... ] form.
            if (multiValue.startsWith("multibasedata[") && multiValue.endsWith("]")) {
                int startIndex = multiValue.indexOf("[");
                int endIndex = multiValue.lastIndexOf("]");
                String originValue = multiValue.substring(startIndex + 1, endIndex);
                // Split on commas; trailing empty parts are dropped, so "multibasedata[a,b,]" has
                // two parts and throws below.
                String[] valueSplits = originValue.split(",");

                if (valueSplits.length < 3) {
                    throw new IllegalArgumentException("multi type basedata params length must greater equals 3");
                } // end if

                MultiBaseDataFilterValue multi;
                // Three parts keep a single value with the first two trimmed; more parts collect
                // values from index 2 into a list and leave the first two untrimmed.
                if (valueSplits.length == 3) { // multibasedata[qbitosku,uom.number,1234]
                    multi = new MultiBaseDataFilterValue(valueSplits[0].trim(), valueSplits[1].trim(), valueSplits[2]);
                } else { // multibasedata[qbitosku,org.number,1234,5678,9012]
                    List<Object> realValues = new ArrayList<>(2);
                    for (int i = 2; i < valueSplits.length; i++) {
                        realValues.add(valueSplits[i]);
                    } // end for
                    multi =
                            new MultiBaseDataFilterValue(valueSplits[0], valueSplits[1], realValues);
                } // end if

                this.__setValue(multi);
            } // end if
        } // end if
    }// end method

    private void getQEmptyValueSql(IDataEntityProperty type, StringBuilder s, List<Object> params, PropertyExpressInfo pei) {
        Class<?> cls;
        // The class used to pick the empty value: the joined property's type, a complex type's key
        // type, or the property's own type.
        if (type instanceof IJoinProperty) {
            cls = ((IJoinProperty)type).getJoinProperty().getPropertyType();
        } else if (type instanceof IComplexProperty) {
            cls = ((IComplexProperty)type).getComplexType().getPrimaryKey().getPropertyType();
        } else {
            if (type.getParent().getPrimaryKey() == type) {
                cls = type.getPropertyType();
            } else {
                cls = type.getPropertyType();
            }
        } // end if
        // Set false for dates, which get only a null test and no parentheses.
        boolean twoParam = true;
        // 按类型选取空值参数，时间类型只判断is null
        if (cls == int.class || cls == Integer.class ||
                cls == byte.class || cls == Byte.class ||
                cls == short.class || cls == Short.class) {
            // Integer-like types compare with 0, longs with 0L, decimals and doubles with 0.00,
            // and every other type with a single space.
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0);
        } else if (cls==long.class || cls ==Long.class) {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0L);
        } else if (cls == Date.class
                || cls == Timestamp.class
                || cls == java.sql.Date.class) {
            twoParam = false;
        } else if (cls==BigDecimal.class|| cls== Number.class|| cls==double.class|| cls == Double.class) {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0.00);
        } else {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(" ");
        }// end if
        // Example for an int column: "!=" gives "(col!= ? AND col is not null)", "=" gives "(col=
        // ? OR col is null)"; "<>" counts as not-equal too.
        if ("!=".equals(cp) || "<>".equals(cp)) {
            if (twoParam) {
                s.append(" AND ");
            }
            s.append(pei).append(" is not null");
        } else {
            if (twoParam) {
                s.append(" OR ");
            }
            s.append(pei).append(" is null");
        }
        if (twoParam) {
            s.append(')');
        } // end if
    }

    public boolean isExistsFilter() {
        return existsFilter;
    }

    /**
     * Flag only stored and returned.
     */
    public void setExistsFilter(boolean existsFilter) {
        this.existsFilter = existsFilter;
    }

    public boolean isParseExistsValue() {
        return parseExistsValue;
    }

    /**
     * handleExists reads this to choose between the subquery SQL and a single parameter.
     */
    public void setParseExistsValue(boolean parseExistsValue) {
        this.parseExistsValue = parseExistsValue;
    }

    public QueryTreeNode getSubQueryNode() {
        return subQueryNode;
    }

    /**
     * Used by handleExists only when parseExistsValue is set.
     */
    public void setSubQueryNode(QueryTreeNode subQueryNode) {
        this.subQueryNode = subQueryNode;
    }

}// end class
