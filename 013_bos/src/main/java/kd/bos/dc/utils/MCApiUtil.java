/*
 * Calls a management-center HTTP API and turns the maps it returns into WebClientFiles and Account
 * model objects. getMCAPIInfo joins the mc.server.url system property with an api path, posts the
 * data as JSON or as a form, and returns the reply's "data" entry only when its "errorcode" is
 * 100; any other outcome ends in a KDException. Both getMCAPIInfo overloads first run
 * forbidCustomerCalling, which stops customer classes when reflection security is enabled.
 * getWebClientFiles and getAccount copy map keys into model setters through getString and
 * getBoolean, which accept nulls and mixed value types.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.DBResources;

public class MCApiUtil
{
  private static Log logger = LogFactory.getLog(MCApiUtil.class);
  

  /**
   * For the JSON path this overload passes the fixed values 5000 and 6000 as the two timeout
   * arguments; the form path passes no timeouts at all.
   */
  public static Object getMCAPIInfo(String api, boolean appJson, Map<String, String> header, 
    Map<String, Object> data)
  {
    // The caller check runs before the configuration is read, so a rejected caller never reaches
    // the network.
    forbidCustomerCalling();
    
    String mcserver = System.getProperty("mc.server.url");
    // There is no default server, so a missing property fails at once with loginConfigMissingKey
    // naming the key.
    if (mcserver == null) {
      throw new KDException(LoginErrorCode.loginConfigMissingKey, new Object[] { "mc.server.url" });
    }
    try
    {
      // Plain concatenation adds no separator, so a base without a trailing slash and an api
      // without a leading one are joined directly.
      String url = mcserver + api;
      
      String resp = "";
      logger.info(String.format("获取管理中心数据的URL请求= %s ,appJson=%s,参数为= %s,", new Object[] { url, Boolean.valueOf(appJson), data != null ? data.toString() : "" }));
      if (appJson) {
        resp = HttpClientUtils.postAppJson(url, header, data, 5000, 
          6000);
      } else {
        resp = HttpClientUtils.post(url, header, data);
      }
      logger.info(String.format("获取管理中心数据：%s", new Object[] { resp }));
      // A null or empty reply is an error, and its message carries the api path and the data.
      if (StringUtils.isEmpty(resp)) {
        throw new KDException(LoginErrorCode.loginMCServerFailed, 
          new Object[] { String.format(DBResources.getString("调用租户管理中心失败,无有效数据。URL:%s，参数:%s", "MCApiUtil_0", "bos-dbengine", new Object[0]), new Object[] { api, data == null ? "" : data.toString() }) });
      }
      Map<String, Object> tenants = JSONUtils.cast(resp, HashMap.class, true);
      // errorcode must be an Integer; a missing code unboxes null into a NullPointerException, and
      // a string code causes a ClassCastException, and both end up in the generic handler below as
      // loginMCServerFailed.
      if (100 == ((Integer)tenants.get("errorcode")).intValue()) {
        return tenants.get("data");
      }
      // Any other code becomes the KDException's own error code, and the reply's description goes
      // into the message.
      throw new KDException(new ErrorCode(String.valueOf(tenants.get("errorcode")), ""), 
        new Object[] { String.format(DBResources.getString("调用租户中心数据失败,原因:%s", "MCApiUtil_1", "bos-dbengine", new Object[0]), new Object[] { tenants.get("description") }) });
    }
    catch (KDException ex)
    {
      // KDExceptions raised above are rethrown as they are, so the generic handler below does not
      // wrap them a second time.
      throw ex;
    } catch (Exception e) {
      // Network, parse and cast failures are logged and wrapped, with the api path and the
      // original message.
      logger.error(e);
      throw new KDException(e, LoginErrorCode.loginMCServerFailed, 
        new Object[] { String.format("api=%s error=%s", new Object[] { api, e.getMessage() }) });
    }
  }
  
  /**
   * With security enabled, the stack walk skips frames of the three login service implementations
   * to find the real caller; a customer class is rejected, and the message names its class and
   * method. With security off there is no check.
   */
  private static void forbidCustomerCalling() {
    if (KDReflection.isEnableSecurity()) {
      KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new Class[] { LoginMCServiceApiImpl.class, 
        LoginMCServiceDbImpl.class, LoginMCServiceZKImpl.class });
      if (KDReflection.isCustomerClass(caller.getCallerClass())) {
        String msg = 
          DBResources.getString("禁止调用MCApiUtil: ", "MCApiUtil_2", "bos-dbengine", new Object[0]) + caller.getCallerClass().getName() + '#' + KDReflection.getCallerMethodName(caller.getCallStackDepth());
        throw KDReflection.securityException(msg); } }
  }
  
  /**
   * Same flow as the five-argument overload, except that the JSON timeouts come from the timeout
   * argument: 40 gives 40000 and 41000. The form post ignores timeout.
   */
  public static Object getMCAPIInfo(String api, boolean appJson, Map<String, String> header, Map<String, Object> data, int timeout)
  {
    forbidCustomerCalling();
    
    String mcserver = System.getProperty("mc.server.url");
    if (mcserver == null) {
      throw new KDException(LoginErrorCode.loginConfigMissingKey, new Object[] { "mc.server.url" });
    }
    try
    {
      String url = mcserver + api;
      
      String resp = "";
      logger.info(String.format("获取管理中心数据的URL请求= %s ,appJson=%s,参数为= %s,", new Object[] { url, Boolean.valueOf(appJson), data != null ? data.toString() : "" }));
      if (appJson) {
        resp = HttpClientUtils.postAppJson(url, header, data, timeout * 1000, 
          (timeout + 1) * 1000);
      } else {
        resp = HttpClientUtils.post(url, header, data);
      }
      logger.info(String.format("获取管理中心数据：%s", new Object[] { resp }));
      if (StringUtils.isEmpty(resp)) {
        throw new KDException(LoginErrorCode.loginMCServerFailed, 
          new Object[] { String.format(DBResources.getString("调用租户管理中心失败,无有效数据。URL:%s，参数:%s", "MCApiUtil_0", "bos-dbengine", new Object[0]), new Object[] { api, data == null ? "" : data.toString() }) });
      }
      Map<String, Object> tenants = JSONUtils.cast(resp, HashMap.class, true);
      if (100 == ((Integer)tenants.get("errorcode")).intValue()) {
        return tenants.get("data");
      }
      throw new KDException(new ErrorCode(String.valueOf(tenants.get("errorcode")), ""), 
        new Object[] { String.format(DBResources.getString("调用租户中心数据失败,原因:%s", "MCApiUtil_1", "bos-dbengine", new Object[0]), new Object[] { tenants.get("description") }) });
    }
    catch (KDException ex)
    {
      throw ex;
    } catch (Exception e) {
      logger.error(e);
      throw new KDException(e, LoginErrorCode.loginMCServerFailed, 
        new Object[] { String.format("api=%s error=%s", new Object[] { api, e.getMessage() }) });
    }
  }
  
  public static WebClientFiles getWebClientFiles(Map<String, Object> newMap) {
	WebClientFiles webClientFiles = new WebClientFiles();
	
	// Scalar fields go through getString, so missing keys leave null rather than the text "null".
	webClientFiles.setDcid(getString(newMap.get("dcid")));
	webClientFiles.setIsv(getString(newMap.get("isv")));
	webClientFiles.setKeys(getString(newMap.get("keys")));
	webClientFiles.setTenantId(getString(newMap.get("tenantId")));
	  
	List<Map<String, Object>> fileList = null;	
    try {
    	// The cast does not check the element types; a missing "files" key makes size() throw a
    	// NullPointerException, and a non-map entry fails inside the loop, and both are reported
    	// below as a format error.
    	fileList = (List<Map<String, Object>>)newMap.get("files");
    	List<File> lastFileList = new ArrayList<File>(fileList.size());
    	for(Map<String, Object> fileMap : fileList){
    		File file = new File();
    		file.setDestPath(getString(fileMap.get("destPath")));
    		file.setFileServerPath(getString(fileMap.get("fileServerPath")));
    		file.setName(getString(fileMap.get("name")));
    		// needUpdate is true only for Boolean true or a string that parseBoolean accepts; any
    		// other value gives false.
    		file.setNeedUpdate(getBoolean(fileMap.get("needUpdate")));
    		file.setServerType(getString(fileMap.get("serverType")));
    		lastFileList.add(file);
    	}  
    	webClientFiles.setFiles(lastFileList);
    	return webClientFiles;
    	}
        catch (Exception e) {
          logger.error(e);
          // Unlike the same kind of failure in getAccount, this message keeps the cause's text.
          throw new KDException(new ErrorCode("1", 
            DBResources.getString("金蝶云管理中心数据格式不正确:", "MCApiUtil_3", "bos-dbengine", new Object[0]) + e.getMessage()), new Object[0]);
        }
	
  }
  
  /**
   * Most fields use getString, but eid and usersourcetype use String.valueOf, so a missing key
   * gives the text "null" for those two.
   */
  public static Account getAccount(Map<String, Object> accountMap) {
    Account account = new Account();
    account.setAccountId(getString(accountMap.get("datacenterid")));
    account.setAccountName(getString(accountMap.get("datacentername")));
    account.setAccountNumber(getString(accountMap.get("datacenternumber")));
    account.setDefault(getBoolean(accountMap.get("isdefault")));
    account.setEid(String.valueOf(accountMap.get("eid")));
    account.setKeyFile(getString(accountMap.get("keyfile")));
    account.setSsoPlugin(getString(accountMap.get("ssoplugin")));
    account.setUserSourceType(String.valueOf(accountMap.get("usersourcetype")));
    account.setVersion(getString(accountMap.get("version")));
    account.setYzjOrgNo(getString(accountMap.get("yzjorgno")));
    account.setYzjUrl(getString(accountMap.get("yzjurl")));
    account.setYzjWeb(getString(accountMap.get("yzjweb")));
    account.setProductVersion(getString(accountMap.get("productversion")));
    account.setSplittingRead(getBoolean(accountMap.get("dbreadonly")));
    account.setDtsEnable(getBoolean(accountMap.get("isdtsenable")));
    account.setDocDomain(getString(accountMap.get("dcDomain")));
    List<Map<String, Object>> instanceList = null;
    try {
      // A value that is not a list fails here with a ClassCastException and is reported as a
      // format error below.
      instanceList = (List)accountMap.get("instancelist");
      // walk the list once so that malformed entries fail with a format error
      if (instanceList != null) {
        for (Map<String, Object> instanceMap : instanceList) {
          getString(instanceMap.get("routekey"));
          getString(instanceMap.get("readonly"));
          getString(instanceMap.get("dbinsatnce"));
        }
      }
    } catch (Exception e) {
      // Any failure in the pre-pass gets the same error code "1" with a fixed message; the cause
      // appears only in the log.
      logger.error(e);
      throw new KDException(new ErrorCode("1", DBResources.getString("金蝶云管理中心数据格式不正确", "MCApiUtil_4", "bos-dbengine", new Object[0])), new Object[0]);
    }
    // Stays empty when instancelist is missing, so the account always gets a list, never null.
    List<DBInstance> dbList = new ArrayList();
    if (instanceList != null) {
      for (Map<String, Object> instanceMap : instanceList) {
        String routeKey = getString(instanceMap.get("routekey"));
        String readOnly = getString(instanceMap.get("readonly"));
        String dbInsatnce = getString(instanceMap.get("dbinsatnce"));
        DBInstance instance = new DBInstance();
        instance.setRouteKey(routeKey);
        instance.setDBInsatnce(dbInsatnce);
        instance.setReadOnly(readOnly);
        String dbSchema = getString(instanceMap.get("dbschema"));
        instance.setDbSchema(dbSchema);
        
        instance.setDbip(getString(instanceMap.get("dbip")));
        // The password is decoded only when present; otherwise it is left unset.
        if (instanceMap.get("dbpassword") != null) {
          instance.setDbpassword(Encrypters.decode(getString(instanceMap.get("dbpassword"))));
        }
        // A port given as a String or an Integer is kept; any other type, such as a Long or
        // Double, leaves it unset.
        if ((instanceMap.get("dbport") instanceof String)) {
          instance.setDbport(getString(instanceMap.get("dbport")));
        } else if ((instanceMap.get("dbport") instanceof Integer)) {
          instance.setDbport(String.valueOf(instanceMap.get("dbport")));
        }
        instance.setDbuser(getString(instanceMap.get("dbuser")));
        instance.setDbtype(String.valueOf(instanceMap.get("dbtype")));
        // The value is parsed from its text, so 8 and "8" both work, but "8.0" or "abc" only log a
        // warning and leave the load factor unset.
        if (instanceMap.get("loadfactor") != null) {
          try {
            instance.setLoadFactor(Integer.valueOf(getString(instanceMap.get("loadfactor"))));
          } catch (NumberFormatException e) {
            logger.warn(e);
          }
        }
        instance.setClusterDbUrl(getString(instanceMap.get("dburl")));
        instance.setCluster(getBoolean(instanceMap.get("isCluster")));
        // The value is read as properties-file text, so "a=1\nb=2" yields two entries; on an
        // IOException whatever was loaded is still attached.
        if (instanceMap.get("defaultproperties") != null) {
          Properties defaultProperties = new Properties();
          try {
            defaultProperties.load(new StringReader(String.valueOf(instanceMap.get("defaultproperties"))));
          } catch (IOException e) {
            logger.warn(e);
          }
          instance.setDefaultProperties(defaultProperties);
        }
        dbList.add(instance);
      }
    }
    account.setDBInstanceList(dbList);
    
    return account;
  }
  
  public static String getString(Object object) {
    // null stays null, and anything else goes through String.valueOf, so the Integer 5 becomes
    // "5".
    return object == null ? null : String.valueOf(object);
  }
  
  /**
   * A Boolean is unboxed and a String goes through parseBoolean ("TRUE" gives true, "yes" gives
   * false); null and other types, such as the Integer 1, give false.
   */
  private static boolean getBoolean(Object object) {
    boolean returnBoolan = false;
    if (object != null) {
      if ((object instanceof Boolean)) {
        returnBoolan = ((Boolean)object).booleanValue();
      } else if ((object instanceof String)) {
        returnBoolan = Boolean.parseBoolean((String)object);
      }
    }
    return returnBoolan;
  }
  
  public static int getCustTimeout()
  {
    // Default used when mc.server.timeout is absent or fails the numeric check.
    int timeout = 40;
    try {
      String timeOut = System.getProperty("mc.server.timeout");
      if (StringUtils.isNumeric(timeOut)) {
        timeout = Integer.parseInt(timeOut);
      }
    }
    catch (Exception e) {}
    
    return timeout;
  }
}
