/*
 * Turns property values into primary keys, or keys into property values, through plain SQL against
 * the ORM's tables for full-text and locale searches, and tracks whether quick search and
 * general-language fallback are switched on. The static initializer reads system properties and
 * registers configuration listeners that rewrite two static flags. Instances hold only the
 * entity-type cache used to resolve entity names. Each query method resolves the entity type and
 * picks the DB route of its first non-entry ancestor. It then derives table, column and key names
 * from metadata, appends LIKE or MATCH conditions through add2SQL and converts the first result
 * column with parseIds.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 用于管理全文检索和区域语言检索的查询
 */
public class QFullTextQuery {
    
    /**
     * Master switch read by isCofigFullTextEnable: quick search counts as on only if this property
     * is absent or exactly "true".
     */
    private static final String FT_ENABLE = "ft.enable";
    //快速检索插件的配置
    private static final String bos_fulltext_server = "elasticsearch.server.quicksearch";
    //区域语言配置标志
    private static final String basedata_gl = "basedata.generalLang.enable";
    
    /**
     * Shared empty result that parseIds returns when no row matches, so callers get a non-null
     * array.
     */
    private static final Object[] emptyIds = new Object[0];
    
    /**
     * Set once in the static initializer and then by the two configuration listeners; read through
     * isFullTextEnable.
     */
    private static boolean enableFT = false;
    
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
     * listener below later replaces it, and queryLang reads it to decide whether to join the main
     * table.
     */
    private static boolean enableGL = Boolean.getBoolean(basedata_gl);
    
    private static final Log log = LogFactory.getLog(QFullTextQuery.class);
    
    /**
     * Loaded by name so getField can test whether a property is an entry property; if the class
     * cannot be found, initializing this class fails with the wrapped exception.
     */
    private static final Class<?> entryProp;
    
    static {
        String configValue = System.getProperty(bos_fulltext_server);
        // With no quick search config, the quick search listeners are not registered. Later changes
        // to the quick search config or ft.enable are then not picked up.
        if (StringUtils.isEmpty(configValue)) {
            enableFT = false;
        }
        else {
            // The initial state combines the quick search config's own enable flag with the
            // ft.enable switch.
            enableFT = isCofigFullTextEnable(configValue);
            // 监听快速检索配置项的变化，更新快速检索状态
            ConfigurationUtil.observeChange(bos_fulltext_server, new ConfigurationChangeListener() {
                
                @Override
                public void onChange(Object key, Object newValue) {
                    // The listener ignores newValue and rereads both system properties, so a
                    // change to either key re-evaluates the combined rule.
                    String configValueChange = System.getProperty(bos_fulltext_server);
                    enableFT = isCofigFullTextEnable(configValueChange);
                }
            });
            // 监听快速检索总开关的变化，更新快速检索状态
            ConfigurationUtil.observeChange(FT_ENABLE, new ConfigurationChangeListener() {
                
                @Override
                public void onChange(Object key, Object newValue) {
                    String configValueChange = System.getProperty(bos_fulltext_server);
                    enableFT = isCofigFullTextEnable(configValueChange);
                }
            });
        }
        // 监听区域语言配置项的变化，更新开关状态
        ConfigurationUtil.observeChange(basedata_gl, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // newValue is cast to String; a null value parses as false.
                enableGL = Boolean.parseBoolean((String) newValue);
            }
        });
        // Class.forName(EntryProp)
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Parses the config text as java.util.Properties. "enable=false" gives false, and a config
     * without an enable key counts as enabled. After a load error it logs and goes on with
     * whatever was read.
     */
    private static boolean isCofigFullTextEnable(String configValue) {
        if (StringUtils.isEmpty(configValue)) {
            return false;
        }
        Properties prop = new Properties();
        StringReader reader = new StringReader(configValue);
        try {
            prop.load(reader);
        }
        catch (IOException e) {
            log.error("key:" + bos_fulltext_server + "value:" + configValue + "配置解析错误，请查看配置是否正确。" + e.getMessage());
        }
        String enableStr = prop.getProperty("enable");
        if (StringUtils.isEmpty(enableStr)) {
            enableStr = "true";
        }
        // Example: ft.enable "TRUE" turns quick search off because the comparison is exact, while
        // enable=TRUE in the config is accepted because parseBoolean ignores case.
        return "true".equals(System.getProperty(FT_ENABLE, "true"))
                && Boolean.parseBoolean(enableStr);
    }
    
    static FullTextQuery ft() {
        return FullTextFactory.getFullTextQuery();
    }
    
    /**
     * Passed to ORMConfiguration.innerGetDataEntityType by every query method to resolve entity
     * names.
     */
    private Map<String, IDataEntityType> entityTypeCache;
    
    static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
        return new QFullTextQuery(entityTypeCache);
    }
    
    public static boolean isFullTextEnable() {
        return enableFT;
    }
    
    private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
        this.entityTypeCache = entityTypeCache;
    }
    
    /**
     * <pre>
     * SQL query: SELECT {pk} FROM {table(property)} WHERE {field(property)} IN (values[])
     * </pre>
     */
    Object[] inQuery(String entityName, String propertyName, Object[] values) {
        // The route key comes from the first ancestor that is not an entry entity type; the
        // selected table and column still come from the property itself.
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
        // propertyName must name a property of the entity, or getField fails on null.
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        
        String field = getField(dp);
        String pk = getPrimaryKey(dt);
        
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ")
                .append(getTable(dp)).append(" WHERE ");
        sqlBuilder.appendIn(field, values);
        // Ids come back as Long unless the entity's primary key type is String.
        return DB.query(dbRoute, sqlBuilder,
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }
    
    /**
     * For sub-entity types the parent's key column is selected, so results are parent ids.
     */
    private String getPrimaryKey(IDataEntityType dt) {
        String pk;
        if (ORMConfiguration.isSubEntityType(dt)) {
            pk = dt.getParent().getPrimaryKey().getAlias();
        }
        else {
            pk = dt.getPrimaryKey().getAlias();
        }
        return pk;
    }
    
    /**
     * <pre>
     * SQL query: SELECT {field} FROM {table(property)} WHERE {pk} IN (values[])
     * </pre>
     */
    Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] values) {
        // Null or empty input returns a new empty array without touching the database.
        if (values == null || values.length == 0) {
            return new Object[0];
        }
        
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        
        String field = getField(dp);
        
        // The capacity covers the fixed text plus about two characters per placeholder; three
        // values produce "IN (?,?,?) ".
        StringBuilder sql = new StringBuilder(128 + values.length * 2);
        sql.append("/*ORM*/ ").append("SELECT ").append(field).append(" FROM ")
                .append(getTable(dp)).append(" WHERE ").append(dt.getPrimaryKey().getAlias())
                .append(" IN (");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append('?');
        }
        sql.append(") ");
        // The selected column is the property field, so conversion follows the property's type
        // rather than the key's.
        return DB.query(dbRoute, sql.toString(), values,
                rs -> parseIds(rs, dp.getPropertyType() != String.class));
    }
    
    /**
     * Each search value becomes one condition joined by OR, and each matching row yields its key.
     */
    Object[] queryNormal(String entityName, String propertyName, String[] values,
            boolean isMultiValue, boolean isDBFulltextField) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        String field = getField(dp);
        String pk = getPrimaryKey(dt);
        StringBuilder sql = new StringBuilder(128 + values.length * 10);
        sql.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ")
                .append(getTable(dp)).append(" WHERE ");
        // Holds the bound parameters in placeholder order; add2SQL also uses its emptiness to
        // decide whether to prefix OR.
        List<Object> plist = new ArrayList<>(values.length);
        
        for (String value : values) {
            add2SQL(sql, field, value, isMultiValue, plist, isDBFulltextField);
        }
        
        return DB.query(dbRoute, sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }
    
    /**
     * Searches the entity's locale table for rows in the given language. With general-language
     * fallback it joins the main table so that empty translations match against the main column.
     */
    Object[] queryLang(String entityName, String propertyName, Lang lang, String[] values,
            boolean isMultiValue, boolean isDBFulltextField) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        String mainTable = dt.getAlias();
        ICollectionProperty localeProperty =
                (ICollectionProperty) dt.getProperties().get("multilanguagetext");
        // Column that stores the locale id in the locale rows; it is bound to lang.
        String localeField = localeProperty.getItemType().getProperties().get("localeid")
                .getAlias();
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        String field = getField(dp);
        String pk = getPrimaryKey(dt);
        String langTable = localeProperty.getItemType().getAlias();
        String tableGroup = localeProperty.getTableGroup();
        // The same table group suffix goes on both tables; a group "g" turns "t_a" and "t_a_l"
        // into "t_a_g" and "t_a_l_g".
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable += '_' + tableGroup;
            langTable += '_' + tableGroup;
        }
        
        StringBuilder sql = new StringBuilder(256 + values.length * 10);
        List<Object> plist = new LinkedList<>();
        boolean joinMainTable = ORMConfiguration.isGLPropertyType(dt, propertyName);
        // The join applies only to general-language properties and only while the
        // basedata.generalLang.enable flag is on.
        if (joinMainTable && enableGL) {
            String mainTableAlias = "A";
            String langTableAlias = "B";
            String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
            String langTableWithAlias = langTable + " " + langTableAlias + " ";
            // 关联主表，多语言表字段为空时取主表字段的值进行匹配
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(pk).append(" FROM ")
               .append(mainTableWithAlias).append(" LEFT JOIN ")
               .append(langTableWithAlias).append(" ON ").append(mainTableAlias).append(".").append(pk).append('=')
               .append(langTableAlias).append('.').append(pk).append(" AND ")
               .append(langTableAlias).append('.').append(localeField).append(" =? ")
               .append(" WHERE ").append(" (");
            // The CASE expression uses the main-table value when the locale value is NULL, empty
            // or one space, and it replaces field so that every LIKE or MATCH condition tests that
            // expression.
            String glField = mainTableAlias + "." + field;
            String langField = langTableAlias + "." + field;
            StringBuilder tempSb = new StringBuilder();
            tempSb.append("CASE")
                  .append(" WHEN ").append(langField).append(" IS NULL").append(" THEN ").append(glField)
                  .append(" WHEN ").append(langField).append(" = ''").append(" THEN ").append(glField)
                  .append(" WHEN ").append(langField).append(" = ' '").append(" THEN ").append(glField)
                  .append(" ELSE ").append(langField)
                  .append(" END");
            field = tempSb.toString();
        }
        else {
            sql.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ")
                    .append(langTable).append(" WHERE ").append(localeField).append("=? AND (");
        }
        
        for (String value : values) {
            add2SQL(sql, field, value, isMultiValue, plist, isDBFulltextField);
        }
        
        // Closes the parenthesis opened after WHERE in either branch, keeping the OR group apart
        // from the locale condition.
        sql.append(')');
        // The locale placeholder precedes every value placeholder in both forms, so its parameter
        // goes first. It is added only after the loop because add2SQL reads a non-empty list as
        // meaning that a condition already exists.
        plist.add(0, lang.toString());
        
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        return DB.query(DBRoute.of(billRootDT.getDBRouteKey()), sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }
    
    /**
     * Example: a plain value followed by a multi-value split into two parts gives "f LIKE ? OR (f
     * LIKE ? AND f LIKE ?)" and three parameters; MATCH replaces LIKE for DB full-text fields.
     */
    private void add2SQL(StringBuilder sql, String field, String value, boolean isMultiValue,
            List<Object> plist, boolean isDBFulltextField) {
        if (!plist.isEmpty()) {
            sql.append(" OR ");
        }

        if (isMultiValue) {
            String[] andVS = QMatches.splitMultiValue(value);
            sql.append('(');
            for (int i = 0; i < andVS.length; i++) {
                if(i > 0) {
                    sql.append(" AND ");
                }
                if (isDBFulltextField) {
                    sql.append(field).append(" MATCH ?");
                } else {
                    sql.append(field).append(" LIKE ?");
                }
                // Each part gets wildcard escaping and then wildcards from QMatches before
                // binding, so search characters are not taken as patterns.
                String v = QMatches.appendWildcard(QMatches.escapeWildcard(andVS[i]));
                plist.add(v);
            }
            sql.append(')');
        } else {
            if (isDBFulltextField) {
                sql.append(field).append(" MATCH ?");
            } else {
                sql.append(field).append(" LIKE ?");
            }
            
            value = QMatches.appendWildcard(QMatches.escapeWildcard(value));
            plist.add(value);
        }
    }
    
    /**
     * Reads only the first column. With isNumber, JDBC getLong turns an SQL NULL into 0, while
     * getString returns null.
     */
    private Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
        List<Object> list = new LinkedList<>();
        if (isNumber) {
            while (rs.next()) {
                list.add(Long.valueOf(rs.getLong(1)));
            }
        }
        else {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        
        // An empty result returns the shared empty array instead of allocating.
        if (list.size() == 0) {
            return emptyIds;
        }
        
        Object[] ret = new Object[list.size()];
        int i = 0;
        for (Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }
    
    /**
     * Table of the entity that owns the property, with its table group appended, for example "t_a"
     * with group "g" becoming "t_a_g".
     */
    private String getTable(IDataEntityProperty dp) {
        String table = dp.getParent().getAlias();
        String tableGroup = dp.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            table += '_' + tableGroup;
        }
        return table;
    }
    
    /**
     * An entry property (EntryProp or a subclass) has no column of its own here, so its owning
     * entity's primary key column is used; any other property uses its alias.
     */
    private String getField(IDataEntityProperty dp) {
        if (entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent().getPrimaryKey().getAlias();
        }
        else {
            return dp.getAlias();
        }
    }

}
