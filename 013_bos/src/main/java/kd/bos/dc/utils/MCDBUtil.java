/*
 * Supplies JDBC connections for accounts in two ways. The pooled path keeps one Druid pool per
 * account, user and password key in a shared concurrent map; getConnection(Account, Properties)
 * normalises the user keys, creates the pool through initalDataSource or replaces a closed one,
 * and borrows from it, and removeDataSouce closes every pool of an account. The direct path checks
 * the caller when security is enabled, caches one Driver per database type, and opens a new
 * unpooled connection.
 */
package kd.bos.dc.utils;

import com.alibaba.druid.pool.DataSourceDisableException;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.DriverType;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

public class MCDBUtil
{
  /**
   * Keys come from createDataSourceKey, and removeDataSouce depends on their accountId# prefix.
   */
  private static Map<String, DruidDataSource> dsMap = new ConcurrentHashMap();
  
  public static boolean IS_IN_TEST_ENV = false;
  
  /**
   * A null id does nothing. The loop runs over a copy of the key set, and a failed close is
   * discarded so the remaining pools are still closed. The '#' in the prefix keeps id "7" from
   * matching "70#sa#p".
   */
  public static void removeDataSouce(String accountId)
  {
    if (accountId == null) {
      return;
    }
    String prefix = accountId + '#';
    for (String key : new ArrayList<String>(dsMap.keySet())) {
      if (key.startsWith(prefix)) {
        DruidDataSource druidDataSource = dsMap.remove(key);
        if (druidDataSource != null) {
          try {
            druidDataSource.close();
          } catch (Exception e) {
            DisCardUtil.discard();
          }
        }
      }
    }
  }
  
  
  /**
   * A null account returns null rather than throwing; the caller's properties are changed in place
   * by fixProperties.
   */
  public static Connection getConnection(Account currentAccount, Properties properties)
  {
    if (currentAccount == null) {
      return null;
    }
    fixProperties(properties);
    try {
      String key = createDataSourceKey(currentAccount, properties);
      DruidDataSource ds = dsMap.get(key);
      if (ds == null) {
        initalDataSource(currentAccount, properties);
        ds = dsMap.get(key);
      } else if (ds.isClosed()) {
        // The two-argument remove drops the closed pool only if it is still the one mapped, so a
        // pool another thread has already put in place survives.
        dsMap.remove(key, ds);
        initalDataSource(currentAccount, properties);
        ds = dsMap.get(key);
      }
      return ds.getConnection();
    } catch (Throwable e) {
      // A disabled data source gets a message asking the caller to retry, since the pool will be
      // rebuilt.
      if ((e instanceof DataSourceDisableException))
        throw new RuntimeException("Get db connection failed, datasource was closed(pwd changed or tenant removed), please retry.", e);
      throw new RuntimeException("Get db connection failed: " + e.getMessage(), e); }
  }
  
  public static void initalDataSource(Account currentAccount, Properties properties)
  {
    fixProperties(properties);
    String key = createDataSourceKey(currentAccount, properties);
    // computeIfAbsent builds at most one pool per key even when callers race.
    dsMap.computeIfAbsent(key, k -> getDataSource(properties));
  }
  
  private static DruidDataSource getDataSource(Properties properties){
    DruidDataSource dataSource = new DruidDataSource();

    dataSource.setUrl(properties.getProperty("url"));
    dataSource.setUsername(properties.getProperty("username"));
 
    dataSource.setPassword(properties.getProperty("password"));
    dataSource.setDriverClassName(properties.getProperty("driverClassName"));
    // The whole properties object, url and credentials included, is also passed as connection
    // properties.
    dataSource.setConnectProperties(properties);
    dataSource.setInitialSize(2);
    dataSource.setMinIdle(1);
    dataSource.setMaxActive(getMaxActive());
    dataSource.setRemoveAbandoned(true); //open the function of recycling the timeout connection
    dataSource.setRemoveAbandonedTimeout(600);// change the timeout time to 600s, if the connection in the connection pool exceed 600s, recycle it
    dataSource.setMaxWait(20000); 
    dataSource.setTimeBetweenEvictionRunsMillis(20000) ;
    dataSource.setValidationQuery("select 1"); //sql for check connection 
    dataSource.setTestWhileIdle(true); 
    dataSource.setTestOnBorrow(true);
        
    return dataSource;
  }
  /**
   * login_conection_pools overrides the default of 50 only when it is non-empty and numeric.
   */
  private static int getMaxActive(){
	  int defaultVaue = 50;
	  String maxActiveString = System.getProperty("login_conection_pools");
	  if((StringUtils.isNotEmpty(maxActiveString)) &&  StringUtils.isNumericString(maxActiveString)){
		  defaultVaue = Integer.parseInt(maxActiveString);
      
    }
	  return defaultVaue;
  }
  
  /**
   * Each call opens a new connection from the driver without any pool, and the caller must close
   * it.
   */
  public static Connection getConnection(Properties properties)
    throws Exception
  {
    fixProperties(properties);
    if (KDReflection.isEnableSecurity()) {
      // MCDBUtil frames are skipped, so the overloads calling each other are not mistaken for the
      // caller.
      KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[] { MCDBUtil.class });
      if (KDReflection.isCustomerClass(caller.getCallerClass())) {
        String msg = 
          Resources.get("bos-dbengine", "MCDBUtil_0", "禁止获取数据连接: ", new Object[0]) + caller.getCallerClass().getName() + '#' + KDReflection.getCallerMethodName(caller.getCallStackDepth());
        throw KDReflection.securityException(msg);
      }
    }
    
    String cls = properties.getProperty("driverClassName");
    int dbType = getDBTypeByDriver(cls);
    // Drivers are cached by database type, not by class name, so the first class loaded for a type
    // serves every later request of that type.
    Driver driver = driverMap.computeIfAbsent(
      Integer.valueOf(dbType), key -> {
      try
      {
        synchronized (driverMap) {
          return (Driver)Class.forName(cls).newInstance();
        }
      } catch (Exception e) {
        throw new RuntimeException("Create driver instance  " + cls + " failed: " + e.getMessage(), e); }
    });
    if (!properties.containsKey("user") && properties.containsKey("username")) {
      properties.setProperty("user", properties.getProperty("username"));
    }
    
    String url = properties.getProperty("url");
    try {
      return driver.connect(url, properties);
    } catch (Exception e) {
      // The url is added to the message so the failing target can be seen.
      throw new Exception("MC getConnection error, url=" + url + ": " + e.getMessage(), e);
    }
  }
  
  private static int getDBTypeByDriver(String driver)
  {
    return DriverType.getDriverTypeByString(driver).getDbType();
  }
  
  public static Connection getConnection(String driverName, String url)
    throws Exception
  {
    // Only the driver and url are set, so any credentials must come from the url itself.
    return getConnection(getDBProperties(driverName, url));
  }
  
  public static Properties getDBProperties(String driverName, String url) {
    Properties properties = new Properties();
    properties.setProperty("driverClassName", driverName);
    properties.setProperty("url", url);
    return properties;
  }
  
  /**
   * Copies user to username or the reverse when only one is present; if both or neither are
   * present nothing changes.
   */
  private static void fixProperties(Properties properties) {
    if (!properties.containsKey("user") && properties.containsKey("username")) {
      properties.setProperty("user", properties.getProperty("username"));
    }
    if (!properties.containsKey("username") && properties.containsKey("user")) {
      properties.setProperty("username", properties.getProperty("user"));
    }
  }
  
  /**
   * Account 7, user sa and password p give "7#sa#p"; a changed password therefore gets a new pool,
   * and the old one stays until removeDataSouce.
   */
  private static String createDataSourceKey(Account currentAccount, Properties properties) {
	    return currentAccount.getAccountId() + '#' + properties.getProperty("username") + '#' + properties.getProperty("password");
	  }
  
 
  /**
   * Filled lazily by the direct getConnection path, one driver instance per database type.
   */
  private static Map<Integer, Driver> driverMap = new ConcurrentHashMap();
}
