/*
 * Holds one persisted sharding setting for an entity: entity number, sharding properties, strategy
 * name and parameters, status and version. `toShardingConfigs` turns it into the list of
 * `ShardingConfig` objects the router uses. It builds the root table, then tracker and write-back
 * tables found through reflectively loaded link-set methods, then entry, link-entry, locale and
 * table-group child tables by walking the entity metadata recursively. Finally it merges the
 * group-table configs returned by `ShardingUtil`. The result is built once under double-checked
 * locking and cached in the volatile `shardingConfigs`. Setters called after the first build do
 * not reset that cache.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;

public class ShardConfigEntity {
    
    private long id;
    
    private String entitynumber;
    
    private String shardingfields;
    
    /**
     * These are property names, not column aliases: `toShardingConfigs` maps each one to its alias
     * through the entity type.
     */
    private String[] shardingProperties; //sharding fields, property name
    
    private String strategy; //strategy
    
    private String strategyparams;
    
    private ShardConfigStatusEnum configstatus;
    
    private long version;
     
    private String rwmark;
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getEntitynumber() {
        return entitynumber;
    }
    
    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }
    
    public String getShardingfields() {
        return shardingfields;
    }
    
    public void setShardingfields(String shardingfields) {
        this.shardingfields = shardingfields;
    }
    
    public String[] getShardingProperties() {
        return shardingProperties;
    }
    
    /**
     * Trims each name and drops null or blank entries, so `[" a", "", null, "b "]` is stored as
     * `["a", "b"]`. A null array is stored as null.
     */
    public void setShardingProperties(String[] shardingProperties) {
        if (shardingProperties != null) {
            List<String> fs = new ArrayList<>(shardingProperties.length);
            for (String f : shardingProperties) {
                if (f == null) {
                    continue;
                }
                f = f.trim();
                if (f.length() == 0) {
                    continue;
                }
                fs.add(f);
            }
            shardingProperties = fs.toArray(new String[fs.size()]);
        }
        this.shardingProperties = shardingProperties;
    }
    
    public String getStrategy() {
        return strategy;
    }
    
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
    
    public String getStrategyparams() {
        return strategyparams;
    }
    
    public void setStrategyparams(String strategyparams) {
        this.strategyparams = strategyparams;
    }
    
    public ShardConfigStatusEnum getConfigstatus() {
        return configstatus;
    }
    
    public void setConfigstatus(ShardConfigStatusEnum configstatus) {
        this.configstatus = configstatus;
    }
    
    public long getVersion() {
        return version;
    }
    
    public void setVersion(long version) {
        this.version = version;
    }
    
    public String getRwmark() {
        return rwmark;
    }
    
    public void setRwmark(String rwmark) {
        this.rwmark = rwmark;
    }

    @Override
    public String toString() {
        return entitynumber + ' ' + Arrays.asList(shardingProperties) + ' ' + strategy;
    }
    
    /**
     * Null until the first `toShardingConfigs` call. It is volatile so that a thread skipping the
     * lock sees the fully built list that was assigned last.
     */
    private volatile List<ShardingConfig> shardingConfigs = null;

    private static Class<?> linkEntryType;
    private static Method getLinkSet;
    private static Method getTrackerTable;
    private static Method getWbSnapTable;
    private static Method getItems;
    private static Method getGroupTableConfigs;
    
    static {
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            getLinkSet = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getLinkSet", String.class);
            Class<?> linkSetElementClass = Class.forName("kd.bos.entity.LinkSetElement");
            getTrackerTable = linkSetElementClass.getMethod("getTrackerTable");
            getWbSnapTable = linkSetElementClass.getMethod("getWbSnapTable");
            getItems = linkSetElementClass.getMethod("getItems");
            getTrackerTable.setAccessible(true);
            getWbSnapTable.setAccessible(true);
            getItems.setAccessible(true);
            
            // Static method taking (entity number, configs built so far, isMock); it is invoked
            // with a null target during the build.
            getGroupTableConfigs = Class.forName("kd.bos.metadata.dao.ShardingUtil").getMethod("getGroupTableShardingConfigsInEntityByNumber", String.class, List.class, boolean.class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
    /**
     * Same as `toShardingConfigs(false)`, the non-mock build.
     */
    public List<ShardingConfig> toShardingConfigs() {
        return toShardingConfigs(false);
    }
    
    /**
     * The `isMock` flag only matters on the first call; later calls return the cached list
     * whatever flag is passed.
     */
    public List<ShardingConfig> toShardingConfigs(boolean isMock) {
    	
        if (shardingConfigs == null) {
            synchronized(this) {
                if (shardingConfigs == null) {
                    //new config instance
                    List<ShardingConfig> ret = new ArrayList<>();
                    
                    // The strategy created next always receives `index_pk=true`. Null or empty
                    // params become just `"index_pk=true"`. `"mod=2"` becomes
                    // `"mod=2\nindex_pk=true"`. Params already containing that text are passed
                    // unchanged.
                    IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
                    
                    //sharding strategy
                    ShardingStrategy ss = ShardConfigStrategyFactory.create(strategy,
                            StringUtils.isEmpty(strategyparams) ? "index_pk=true" :
                                    (strategyparams.indexOf("index_pk=true") != -1 ? strategyparams :
                                        strategyparams + "\nindex_pk=true"));
                    
                    //sharding fields and define
                    String[] fields = new String[shardingProperties.length];
                    FieldDefine[] fieldsDefine = new FieldDefine[shardingProperties.length];
                    
                    // `fields[i]` (column alias) and `fieldsDefine[i]` stay aligned with
                    // `shardingProperties[i]`. The map-strategy block below relies on that
                    // position.
                    int i = 0;
                    for (String p : shardingProperties) {
                        fields[i] = dt.getProperties().get(p).getAlias();
                        fieldsDefine[i] = createIndexDefile(p, dt);
                        
                        ++i;
                    }
                    
                    //sharding for what: row less 10w, more nw
                    // 解析stretegyparams get 到的参数
                    Properties paramsProperties = getStrategyParamsProperties(strategyparams == null ? "" : strategyparams);
                    // Params are read in `java.util.Properties` format, one `key=value` per line.
                    // A missing `range` defaults to `less10`. An unknown name makes `valueOf`
                    // throw `IllegalArgumentException`.
                    String range = paramsProperties.getProperty("range", DataRowsRange.less10.name());
                    DataRowsRange dataRowsRange =  DataRowsRange.valueOf(range);
                    // `indices` is an optional comma-separated list of property names; null when
                    // absent.
                    IndexDefine[] indexDefines = buildIndexDefines(dt, paramsProperties.getProperty("indices"));
                    // The root config is named by the lower-cased entity name and bound to the
                    // entity's table alias.
                    ShardingConfig rootConfig = ShardingConfig.table(
                    		dt.getName().toLowerCase(), 
                    		dt.getAlias(), 
                    		fieldsDefine, ss, dataRowsRange, indexDefines, isMock);
                    
                    // For a map strategy, the retained index fields are every Date-typed sharding
                    // property plus each sharding field whose value mapper is non-null. Mapper `j`
                    // is taken as belonging to `fields[j]`. The set removes duplicates when both
                    // rules hit the same column.
                    if (ss instanceof MapStrategy) {
                    	Set<String> retainIndexFieldsSet = new HashSet<>();
                    	
                    	for(String p: shardingProperties) {                    		
                    		IDataEntityProperty property = dt.getProperties().get(p);
                    		if(property.getPropertyType() == java.util.Date.class) {
                    			retainIndexFieldsSet.add(property.getAlias());
                    		}
                    	}
                    	
                    	ValueMapper[] valueMappers = ((MapStrategy) ss).getValueMappers();
                    	if(null != valueMappers ) {
                    		for (int j = 0 ; j< valueMappers.length; j++) {
                        		if(valueMappers[j] != null) {
                        			retainIndexFieldsSet.add(fields[j]);
                        		}
                        	}
                    	}
                    	
                    	String[] retainIndexFields = retainIndexFieldsSet.toArray(new String[0]);
                    	((MapStrategy) ss).setRetainIndexFields(retainIndexFields);
                    }
                    
                    // Only the `ENABLE` status enables routing; `DISABLE` or a null status leaves
                    // the root config disabled.
                    rootConfig.setEnabled(ShardConfigStatusEnum.ENABLE == configstatus);
                    ret.add(rootConfig);
                    
                    //hanlde link, tc, wb tables
                    try {
                        // Tracker and write-back tables are added only when the entity has a link
                        // set with at least one item. The write-back table is looked at only when
                        // a tracker table exists.
                        Object linkSet = getLinkSet.invoke(null, entitynumber);
                        if (linkSet != null) {
                            ArrayList linkItems = (ArrayList) getItems.invoke(linkSet);
                            if (linkItems != null && !linkItems.isEmpty()) {
                                //tc
                                String tc = (String) getTrackerTable.invoke(linkSet);
                                if (tc != null && tc.trim().length() > 0) {
                                    tc = tc.trim().toLowerCase();
                                    // Tracker table rows join the root table by `FTBillId` against
                                    // the entity's primary-key column.
                                    ShardingConfig tcConfig = ShardingConfig.childrenTable(
                                            dt.getName().toLowerCase() + ".track",
                                            tc,
                                            "FTBillId",
                                            dt.getPrimaryKey().getAlias(),
                                            rootConfig,
                                            isMock);
                                    ((ChildrenTableConfig) tcConfig).setTcTableConfig();
                                    
                                    //wb
                                    String wb = (String) getWbSnapTable.invoke(linkSet);
                                    // The tracker config is appended before the write-back config,
                                    // which uses it as parent. Parents therefore precede children
                                    // in the list.
                                    ret.add(tcConfig);
                                    if (wb != null && wb.trim().length() > 0) {
                                        wb = wb.trim().toLowerCase();
                                        // Write-back rows join tracker rows on `FID` on both
                                        // sides.
                                        ShardingConfig wbConfig = ShardingConfig.childrenTable(
                                                dt.getName().toLowerCase() + ".wb",
                                                wb,
                                                "FID",
                                                "FID",
                                                tcConfig,
                                                isMock);
                                        ((ChildrenTableConfig) wbConfig).setWbTableConfig();
                                        ret.add(wbConfig);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw ExceptionUtil.wrap(e);
                    }
                    
                    //recursive
                    collectShardingConfig(dt, true, rootConfig, ret, isMock);
                    
                    // handle group table ShardingConfigs
                    try {
                    	// `ShardingUtil` receives the list built so far. Any returned config whose
                    	// table name matches one already in `ret` is dropped, so each table
                    	// appears at most once from this merge.
                    	Object invoke = getGroupTableConfigs.invoke(null, entitynumber, ret, isMock);
                    	if (invoke != null) {
                    		List<ShardingConfig> groupTableConfigs = (List<ShardingConfig>) invoke;
                    		if(!groupTableConfigs.isEmpty()) {
                    			groupTableConfigs.removeIf(sc -> {
                    				for(ShardingConfig shardingConfig : ret) {
                    					if(shardingConfig.getTable().equals(sc.getTable())) {
                    						return true;
                    					}
                    				}
                    				return false;
                    			});
                    			if(!groupTableConfigs.isEmpty()) {
                    				ret.addAll(groupTableConfigs);
                    			}
                    		}
                    	}
                    	
                    } catch (Exception e) {
                    	throw ExceptionUtil.wrap(e);
					}
                    
                    // set dbRouteKey
                    String dbRouteKey = dt.getDBRouteKey();
                    ret.forEach(sc -> sc.getOptions().setDbRouteKey(dbRouteKey));
                    
                    // Assigned only after the list is complete, so readers never see a partial
                    // list.
                    shardingConfigs = ret;
                }
            }
        }
        
        return shardingConfigs;
    }
    
    /**
     * Builds an index definition per listed property. Names are split on commas without trimming,
     * and names not found on the entity are skipped. An empty or null string yields null rather
     * than an empty array.
     */
    private IndexDefine[] buildIndexDefines(IDataEntityType dt, String indices) {
        if (StringUtils.isNotEmpty(indices)) {
            String[] indexArray = indices.split(",");
            List<IndexDefine> ret = new ArrayList<>(indexArray.length);
            for (String property : indexArray) {
                IndexDefine def = createIndexDefile(property, dt);
                if (def != null) {
                    ret.add(def);
                }
            }

            return ret.toArray(new IndexDefine[ret.size()]);
        }

        return null;
    }
    
    /**
     * Returns null for an unknown property. For a reference (complex) property, the type comes
     * from the referenced entity's primary key. The table is the entity alias plus `_group` when
     * the property has a table group: alias `t_bill`, group `A` gives `t_bill_A`.
     */
    private IndexDefine createIndexDefile(String property, IDataEntityType dt) {
        IDataEntityProperty dp = dt.getProperties().get(property);
        if (dp == null) {
            return null;
        }
        Class<?> propertyType;
        if (dp instanceof IComplexProperty) {
            propertyType = ((IComplexProperty) dp).getComplexType().getPrimaryKey().getPropertyType();
        } else {
            propertyType = dp.getPropertyType();
        }
        FieldType fieldType = findFieldType(propertyType);
        String table = dt.getAlias();
        String group = dp.getTableGroup();
        if (group != null && group.length() > 0) {
            table += '_' + group;
        }
        
        return new IndexDefine(table, dp.getAlias(), fieldType);
    }
    
    /**
     * Exact class match only. `Integer`, `String` and `java.util.Date` have their own types; every
     * other class, including `Long` and null, maps to `LONG`.
     */
    private FieldType findFieldType(Class<?> propertyType) {
        if (propertyType == Integer.class) {
            return FieldType.INTEGER;
        } else if (propertyType == String.class) {
            return FieldType.STRING;
        } else if (propertyType == Date.class) {
            return FieldType.DATE;
        } else {
            return FieldType.LONG;
        }
    }
    
    /**
     * Parses the params text as `.properties` content. An `IOException` is wrapped and rethrown.
     */
    private Properties getStrategyParamsProperties(String strategyParams) {
        Properties ps = new Properties();
        try {
            ps.load(new StringReader(strategyParams));
            return ps;
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
    /**
     * Walks one entity level. A non-root level first adds its own child table, joined to the
     * parent on the parent's primary-key alias, and becomes the parent for everything below. Each
     * property is then visited, collecting table-group suffixes and nested entry configs. Group
     * tables are added next, nested configs last, so the order is level table, its group tables,
     * then deeper entries.
     */
    private void
            collectShardingConfig(IDataEntityType dt, boolean rootDT, ShardingConfig parent, List<ShardingConfig> list, boolean isMock) {
        ShardingConfig currentLevelShardingConfig = parent;
        if (!rootDT) {
            String pkField = dt.getParent().getPrimaryKey().getAlias();
            ShardingConfig children = ShardingConfig.childrenTable(
                    parent.getName() + '.' + dt.getName().toLowerCase(),
                    dt.getAlias(),
                    pkField,
                    pkField,
                    parent,
                    isMock);
            
            list.add(children);
            
            currentLevelShardingConfig = children;
        }
        
        List<ShardingConfig> childList = new ArrayList<>();
        
        Set<String> tableGroupSet = new HashSet<>();
        
        DataEntityPropertyCollection dps = dt.getProperties();
        for (int i = 0, n = dps.size(); i < n; i++) {
            IDataEntityProperty dp = dps.get(i);
            collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, childList, isMock);
        }
        
        //handle group table 
        String pkField = dt.getPrimaryKey().getAlias();
        // Group tables share the name of their level. The suffix is lower-cased: `L` from a locale
        // property gives `alias_l`, which `setAttr` marks as a language table; any other group
        // becomes a group table.
        String name = rootDT ? dt.getName().toLowerCase() : parent.getName() + '.'
                + dt.getName().toLowerCase();
        for (String ext : tableGroupSet) {
            ShardingConfig extConfig = ShardingConfig.childrenTable(
                    name,
                    dt.getAlias() + '_' + ext.toLowerCase(),
                    pkField,
                    pkField,
                    currentLevelShardingConfig,
                    isMock);
            setAttr(extConfig);
            list.add(extConfig);
        }
        
        if (!childList.isEmpty()) {
            list.addAll(childList);
        }
    }
    
    /**
     * Dispatches on the property kind. A locale collection adds group `L`. An entry collection
     * with a non-blank alias becomes a link table if it is a link entry, otherwise it is walked
     * recursively. Complex properties and ignored reference base data contribute nothing. Any
     * other property adds its table group upper-cased, so `a` and `A` count once.
     */
    private void collectShardingConfig(
            IDataEntityProperty dp,
            Set<String> tableGroupSet,
            ShardingConfig currentLevelShardingConfig,
            List<ShardingConfig> childList, boolean isMock) {
        if (dp instanceof ICollectionProperty) {
            if (dp instanceof DynamicLocaleProperty) {
                tableGroupSet.add("L");
            } else {
                IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                if (IEntryType.class.isAssignableFrom(itemDT.getClass())) {
                    if (itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                        Class<?> cls =  itemDT.getClass();
                        if (linkEntryType.isAssignableFrom(cls)) {
                            // A link table joins its parent on the primary-key alias of the
                            // entry's parent entity.
                            String pkField = itemDT.getParent().getPrimaryKey().getAlias();
                            ShardingConfig children = ShardingConfig.childrenTable(
                                    currentLevelShardingConfig.getName() + '.' + itemDT.getName().toLowerCase(),
                                    itemDT.getAlias(),
                                    pkField,
                                    pkField,
                                    currentLevelShardingConfig,
                                    isMock);
                            
                            ((ChildrenTableConfig) children).setLkTableConfig();
                            
                            childList.add(children);
                        } else {
                            collectShardingConfig(itemDT, false, currentLevelShardingConfig, childList, isMock);
                        }
                    }
                }
            }
        } else if (dp instanceof IComplexProperty) {

        } else if (ORMUtil.isDbIgnoreRefBaseData(dp)) {

        } else {
            if (ORMUtil.isDbIgnore(dp)) {
            }
            String tableGroup = dp.getTableGroup();
            if (tableGroup != null && tableGroup.length() > 0) {
                tableGroupSet.add(tableGroup.toUpperCase());
            }
        }
    }
    
    /**
     * Each of these predicates is true only for a `ChildrenTableConfig` carrying the matching mark
     * set during the build.
     */
    public static boolean isLangOrGroupTableShardingDBConfig(ShardingConfig sc) {
        return isLangTableShardingDBConfig(sc) || isGroupTableShardingDBConfig(sc);
    }
    
    public static boolean isLangTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isLangTableConfig();
    }
    
    public static boolean isGroupTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isGroupTableConfig();
    }
    
    public static boolean isTcTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isTcTableConfig();
    }
    
    public static boolean isWbTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isWbTableConfig();
    }
    
    public static boolean isLkTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isLkTableConfig();
    }
    
    /**
     * Tables ending in `_l` are marked as language tables, all others as group tables. The cast
     * assumes the config was made by `ShardingConfig.childrenTable`, as its callers do.
     */
    private static void setAttr(ShardingConfig sc) {
        if (sc.getTable().endsWith("_l")) {
            ((ChildrenTableConfig) sc).setLangTableConfig();
        } else {
            ((ChildrenTableConfig) sc).setGroupTableConfig();
        }
    }
    
    // Mock 一个默认的ShardConfigEntity
    public static ShardConfigEntity mockShardConfigEntity(String entityName) {
        // Builds an unsaved default setting: hash-mod over two shards on the entity's primary-key
        // property name, with status `DISABLE`. The entity type is loaded only to read that
        // property name.
        IDataEntityType dt = ORM.create().getDataEntityType(entityName);
        ShardConfigEntity config = new ShardConfigEntity();
        config.setEntitynumber(entityName);
        config.setStrategy(HashModStrategy.class.getSimpleName());
        config.setStrategyparams("mod=2");
        config.setShardingProperties(new String[] {dt.getPrimaryKey().getName()});
        config.setConfigstatus(ShardConfigStatusEnum.DISABLE);
        return config;
    }
}
