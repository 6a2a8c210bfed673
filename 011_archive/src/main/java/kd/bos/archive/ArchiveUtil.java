/*
 * Provides static helpers for archive SQL and entity metadata. Entity-layer classes and methods
 * (filter builder, metadata cache, basedata and flex properties) are looked up by name when the
 * class loads and are then called through reflection. If any lookup fails, the class cannot
 * initialize. The remaining helpers cover SQL text, metadata walks and logging.
 */
package kd.bos.archive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Set;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class ArchiveUtil implements ArchiveLogable {
  private static Class<?> filterBuilder;
  
  private static Class<?> filterCondition;
  
  private static Class<?> mainEntityType;
  
  private static Class<?> basedataProp;
  private static Class<?> flexProp;
  private static Method getDataEntityType;
  private static Method getDisplayName;
  private static Method buildFilter;
  private static Method getQFilter;
  private static Method getComplexType;
  
  // Entity-layer classes are resolved reflectively at class load time.
  static {
    try {
      filterBuilder = Class.forName("kd.bos.entity.filter.FilterBuilder");
      buildFilter = filterBuilder.getMethod("buildFilter");
      getQFilter = filterBuilder.getMethod("getQFilter");
      filterCondition = Class.forName("kd.bos.entity.filter.FilterCondition");
      mainEntityType = Class.forName("kd.bos.entity.MainEntityType");
      getDataEntityType = Class.forName("kd.bos.entity.EntityMetadataCache")
        .getMethod("getDataEntityType", String.class);
      getDisplayName = Class.forName("kd.bos.entity.MainEntityType")
        .getMethod("getDisplayName");
      basedataProp = Class.forName("kd.bos.entity.property.BasedataProp");
      getComplexType = basedataProp.getMethod("getComplexType");
      flexProp = Class.forName("kd.bos.entity.property.FlexProp");
    } catch (Exception e) {
      // Rethrown from a static initializer, so any failure here leaves ArchiveUtil unusable for
      // the rest of the JVM's life.
      throw ExceptionUtil.wrap(e);
    } 
  }
  
  public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
    if (noSharding)
      sql = NoShardingHint.genNoShardingSQL(sql); 
    if (dialect)
      sql = "/*dialect*/" + sql; 
    return sql;
  }
  
  public static String joinArray(String[] array, String delim) {
    StringBuilder sb = new StringBuilder();
    int n = array.length;
    for (int i = 0; i < n; i++) {
      if (i > 0)
        sb.append(delim); 
      sb.append(array[i]);
    } 
    return sb.toString();
  }
  
  /**
   * Strips one matching pair of single, double or back quotes, so `t_a` becomes t_a. A name that
   * does not open with a quote comes back unchanged. An opening quote without the same closing
   * character throws IllegalArgumentException. An empty name fails at charAt, and a lone quote
   * character fails in substring.
   */
  public static String unWrapSQLTableName(String name) {
    char ch = name.charAt(0);
    if (ch != '\'' && ch != '"' && ch != '`')
      return name; 
    if (name.charAt(name.length() - 1) == ch)
      return name.substring(1, name.length() - 1); 
    throw new IllegalArgumentException(
        BosRes.get("bos-archive", "ArchiveName_0", 
          "名称不规范:{0}", new Object[] { name }));
  }
  
  /**
   * Builds a FilterBuilder from the entity's metadata and the condition JSON read as a
   * FilterCondition, runs buildFilter, then returns its QFilter. Any reflective or parse failure
   * is wrapped and rethrown.
   */
  public static QFilter parse2QFilter(String number, String condition) {
    try {
      Constructor<?> constructor = filterBuilder
        .getConstructor(mainEntityType, filterCondition);
      Object filterBuilderObj = constructor.newInstance(
            getDataEntityType.invoke(null, number), SerializationUtils.fromJsonString(condition, filterCondition));
      buildFilter.invoke(filterBuilderObj);
      return (QFilter)getQFilter.invoke(filterBuilderObj);
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    } 
  }
  
  /**
   * Walks the entity's properties depth-first. A basedata property that is not a flex property
   * adds its referenced entity's name only when that entity sits on the same route as entityDB and
   * not on the base route. Such properties are never descended into. Collection properties other
   * than localized-text ones are searched recursively, and because baseSet is shared across the
   * recursion, repeated names collapse.
   */
  public static void collectBaseDataName(IDataEntityType dt, Set<String> baseSet, DBRoute entityDB) {
    DataEntityPropertyCollection properties = dt.getProperties();
    for (IDataEntityProperty dp : properties) {
      if (basedataProp.isAssignableFrom(dp.getClass()) && 
        !flexProp.isAssignableFrom(dp.getClass())) {
        try {
          IDataEntityType entityType = (IDataEntityType)getComplexType.invoke(dp);
          DBRoute baseDataDB = DBRoute.of(entityType.getDBRouteKey());
          if (baseDataDB.equals(entityDB) && 
            !baseDataDB.equals(DBRoute.base)) {
            String baseName = entityType.getName();
            baseSet.add(baseName);
          } 
        } catch (Exception e) {
          throw ExceptionUtil.wrap(e);
        } 
        continue;
      } 
      if (dp instanceof ICollectionProperty && 
        !(dp instanceof DynamicLocaleProperty)) {
        IDataEntityType itemType = ((ICollectionProperty)dp).getItemType();
        collectBaseDataName(itemType, baseSet, entityDB);
      } 
    } 
  }
  
  public static String getDisplayName(String entityNumber) {
    try {
      Object obj = getDataEntityType.invoke(null, entityNumber);
      return getDisplayName.invoke(obj).toString();
    } catch (Exception e) {
      throw ExceptionUtil.wrap(e);
    } 
  }
  
  /**
   * The two special table-config kinds get fixed key columns; any other config takes the ORM
   * primary-key alias of the entity it names.
   */
  @Deprecated
  public static String getPkField(ArchiveConfig key) {
    String pkField;
    if (ArchiveConfigEntity.isTcTableDBConfig(key)) {
      pkField = "FID";
    } else if (ArchiveConfigEntity.isWbTableDBConfig(key)) {
      pkField = "FEntryId";
    } else {
      pkField = ORM.create()
        .getDataEntityType(key.getName())
        .getPrimaryKey()
        .getAlias();
    } 
    return pkField;
  }
  
  public static void logInfo(String logContent) {
    // Either switch is enough to reach log.info; whether the entry is then written is up to the
    // logger.
    if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog())
      log.info(logContent); 
  }
  
  public static void logError(String error, Throwable e) {
    log.error(error, e);
  }
  
  /**
   * On MySQL the statement runs inside a PKTempTableHint.skip() scope that is always closed
   * afterwards. If execution already threw, a failure while closing is attached to that error as
   * suppressed. Other database types execute directly.
   */
  public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
    DBType dbType = DB.getDBType(dbRoute);
    if (dbType == DBType.MySQL) {
      PKTempTableHint hint = PKTempTableHint.skip(); Throwable throwable = null;
      try { DB.execute(dbRoute, sqlBuilder); }
      catch (Throwable e) { throwable = e;
        throw e; }
      finally { if (hint != null)
          if (throwable != null) { try { hint.close(); }
            catch (Throwable closeError) { throwable.addSuppressed(closeError); }
           } else { hint.close(); }
         }
    } else { DB.execute(dbRoute, sqlBuilder);
    } 
  }
}
