/*
 * Defines the platform's error codes as shared ErrorCode constants, each built once when the class
 * initializes and read by callers from then on. Every code string starts with the "bos." prefix.
 * Plain entries pair a code with a fixed template and have no project or key. Keyed entries also
 * carry the project name "bos-exception" and a BosErrorCode_N key next to their description. Keyed
 * entries are built either through the four-argument private helper or through ErrorCode.of with
 * the prefix joined by hand, and both routes pass the same arguments.
 */
package kd.bos.exception;

public class BosErrorCode {
	
	
	/**
	 * Joined in front of every code in this class, so the name "paramError" is stored as the code
	 * "bos.paramError". This is a compile-time constant, so every initializer below can use it no
	 * matter where it sits in the file.
	 */
	public static final String BOS_ERROR_CODE_PREFIX="bos.";
	/**
	 * Project name passed with every keyed entry. It is the same value that DubboErrorCode passes
	 * as the project to Resources.get next to its own keys.
	 */
	public static final String BOS_EXCEPTION="bos-exception";

	/**
	 * Builds a plain entry with the ErrorCode constructor. The code gets the prefix and the
	 * message is stored as given, with no project or key. Most entries use this form with the
	 * template "%s", which holds nothing but one placeholder.
	 */
	private final static ErrorCode bos(String errorCode,String message){
		return new ErrorCode(BOS_ERROR_CODE_PREFIX+errorCode, message);
	}

	/**
	 * Builds a keyed entry through ErrorCode.of. Only the code gets the prefix; project, key and
	 * description go through unchanged. For example, the call for systemError gives the code
	 * "bos.systemError" with the key "BosErrorCode_0" under project "bos-exception".
	 */
	private static ErrorCode bos(String errorCode, String project, String key, String desc) {
	    return ErrorCode.of(BOS_ERROR_CODE_PREFIX + errorCode, project, key, desc);
	}
	
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private BosErrorCode(){}
	/**
	 * Keyed entry with key BosErrorCode_0. Unlike most entries here, its description has no %s
	 * placeholder.
	 */
	public static final ErrorCode systemError = bos(
			"systemError",
			BOS_EXCEPTION,
			"BosErrorCode_0",
			"\u7cfb\u7edf\u5185\u90e8\u5f02\u5e38\u3002");
	/**
	 * Plain entry whose whole template is one placeholder, so a caller's text stands alone under
	 * the code "bos.paramError".
	 */
	public static final ErrorCode paramError = bos("paramError", "%s");
	/**
	 * Keyed entries BosErrorCode_1 to BosErrorCode_3 keep a fixed description with one %s at or
	 * near its end, where the detail text goes.
	 */
	public static final ErrorCode reportPluginNotFound = bos("reportPluginNotFound",
			BOS_EXCEPTION,"BosErrorCode_1","\u672a\u53d1\u73b0\u62a5\u8868\u67e5\u8be2\u63d2\u4ef6%s");
	public static final ErrorCode reportPluginInitError = bos("reportPluginInitError",BOS_EXCEPTION,"BosErrorCode_2","\u62a5\u8868\u67e5\u8be2\u63d2\u4ef6\u521d\u59cb\u5316\u5f02\u5e38%s\u3002");
	public static final ErrorCode reportQueryError = bos("reportQueryError", BOS_EXCEPTION,
			"BosErrorCode_3",
			"\u62a5\u8868\u67e5\u8be2\u9519\u8bef:%s\u3002");
	/**
	 * From here on, most plain entries use the bare "%s" template, and the code is the field name
	 * with the prefix added. For example, cannotLoadBeanClass becomes "bos.cannotLoadBeanClass".
	 * The few entries whose code differs from the field name are marked where they occur.
	 */
	public static final ErrorCode cannotLoadBeanClass = bos("cannotLoadBeanClass", "%s");
	public static final ErrorCode notWritableProperty = bos("notWritableProperty", "%s");
	public static final ErrorCode startFileServerFaild = bos("startFileServerFaild", "%s");
	public static final ErrorCode storagePackageNotExist = bos("storagePackageNotExist", "%s");
	public static final ErrorCode configZookeepConfig = bos("configZookeepConfig", "%s");
	public static final ErrorCode applicationContext = bos("applicationContext", "%s");
	public static final ErrorCode requestContext = bos("requestContext", "%s");
	public static final ErrorCode bOSSendFileFailed = bos("bOSSendFileFailed", "%s");
	public static final ErrorCode notReableProperty = bos("notReableProperty", "%s");
	public static final ErrorCode scriptNotFound = bos("scriptNotFound", "%s");
	public static final ErrorCode requestTypeNonMultipart = bos("requestTypeNonMultipart", "%s");
	public static final ErrorCode bOS = bos("bOS", "%s");
	public static final ErrorCode expressionParseFailed = bos("expressionParseFailed", "%s");
	public static final ErrorCode getSqliteConnection = bos("getSqliteConnection", "%s");
	public static final ErrorCode beanCurrentlyInCreation = bos("beanCurrentlyInCreation", "%s");
	public static final ErrorCode recordAlreadyExist = bos("recordAlreadyExist", "%s");
	/**
	 * Redis read and write entries put a fixed lead-in before the placeholder. If the placeholder
	 * is replaced by a detail of "timeout", redisRead reads "redis read error, timeout".
	 */
	public static final ErrorCode redisRead = bos("redisRead", "redis read error, %s");
	public static final ErrorCode redisWrite = bos("redisWrite", "redis write error, %s");
	/**
	 * Most Jedis entries start their template with a name ending in "Exception" and a colon before
	 * the placeholder. This one uses "JedisUnkownException: ", and jedisInvalidURIException below
	 * starts with "InvalidURIException: ", without the Jedis lead.
	 */
	public static final ErrorCode jedisUnkownException = bos("jedisUnkownException", "JedisUnkownException: %s");
	public static final ErrorCode jedisInvalidURIException = bos("jedisInvalidURIException", "InvalidURIException: %s");
	public static final ErrorCode jedisAskDataException = bos("jedisAskDataException", "JedisAskDataException: %s");
	public static final ErrorCode jedisBusyException = bos("jedisBusyException", "JedisBusyException: %s");
	public static final ErrorCode jedisClusterCrossSlotException = bos("jedisClusterCrossSlotException",
			"JedisClusterCrossSlotException: %s");
	public static final ErrorCode jedisClusterException = bos("jedisClusterException", "JedisClusterException: %s");
	public static final ErrorCode jedisClusterMaxRedirectionsException = bos("jedisClusterMaxRedirectionsException",
			"JedisClusterMaxRedirectionsException: %s");
	public static final ErrorCode jedisConnectionException = bos("jedisConnectionException",
			"JedisConnectionException: %s");
	public static final ErrorCode jedisDataException = bos("jedisDataException", "JedisDataException: %s");
	public static final ErrorCode jedisException = bos("jedisException", "JedisException: %s");
	public static final ErrorCode jedisMovedDataException = bos("jedisMovedDataException",
			"JedisMovedDataException: %s");
	public static final ErrorCode jedisNoReachableClusterNodeException = bos("jedisNoReachableClusterNodeException",
			"JedisNoReachableClusterNodeException: %s");
	public static final ErrorCode jedisNoScriptException = bos("jedisNoScriptException", "JedisNoScriptException: %s");
	public static final ErrorCode jedisRedirectionException = bos("jedisRedirectionException",
			"JedisRedirectionException: %s");
	/**
	 * The alluxio, hbase and ceph read/write pairs follow the same "<store> read error, %s" and
	 * "<store> write error, %s" shape as the redis pair.
	 */
	public static final ErrorCode alluxioRead = bos("alluxioRead", "alluxio read error, %s");
	public static final ErrorCode alluxioWrite = bos("alluxioWrite", "alluxio write error, %s");
	public static final ErrorCode hbaseRead = bos("hbaseRead", "hbase read error, %s");
	public static final ErrorCode hbaseWrite = bos("hbaseWrite", "hbase write error, %s");
	public static final ErrorCode cephRead = bos("cephRead", "ceph read error, %s");
	public static final ErrorCode cephWrite = bos("cephWrite", "ceph write error, %s");
	/**
	 * Configuration entries for zookeeper, rabbitmq, rocketmq and the mq server end their template
	 * in "config error: %s". The matching runtime entries end in "error: %s".
	 */
	public static final ErrorCode zookeepConfiguration = bos("zookeepConfiguration", "zookeeper config error: %s");
	public static final ErrorCode rabbitmqConfiguration = bos("rabbitmqConfiguration", "rabbitmq config error: %s");
	public static final ErrorCode rabbitmqException = bos("rabbitmqException", "rabbitmq error: %s");
	public static final ErrorCode rocketmqConfiguration = bos("rocketmqConfiguration", "rocketmq config error: %s");
	public static final ErrorCode rocketmqException = bos("rocketmqException", "rocketmq error: %s");
	public static final ErrorCode mqServerConfiguration = bos("mqServerConfiguration", "mq server config error: %s");
	public static final ErrorCode mqException = bos("mqException", "mq error: %s");
	/**
	 * Another run of plain entries with only a placeholder. The order of these fields has no
	 * effect, because each initializer depends only on the prefix constant and the static helper.
	 */
	public static final ErrorCode findModelFailed = bos("findModelFailed", "%s");
	public static final ErrorCode storagePackageCantCreateDir = bos("storagePackageCantCreateDir", "%s");
	public static final ErrorCode jSONParsing = bos("jSONParsing", "%s");
	public static final ErrorCode noUniqueBeanDefinition = bos("noUniqueBeanDefinition", "%s");
	public static final ErrorCode beanInstantiation = bos("beanInstantiation", "%s");
	public static final ErrorCode metaNotFound = bos("metaNotFound", "%s");
	public static final ErrorCode render = bos("render", "%s");
	public static final ErrorCode moreThanOneRoot = bos("moreThanOneRoot", "%s");
	public static final ErrorCode unsupportedConfigType = bos("unsupportedConfigType", "%s");
	public static final ErrorCode parse = bos("parse", "%s");
	public static final ErrorCode storageIO = bos("storageIO", "%s");
	public static final ErrorCode noSuchMessage = bos("noSuchMessage", "%s");
	public static final ErrorCode resoveParameterFailed = bos("resoveParameterFailed", "%s");
	public static final ErrorCode variableNotValid = bos("variableNotValid", "%s");
	public static final ErrorCode closeFileFailed = bos("closeFileFailed", "%s");
	public static final ErrorCode beans = bos("beans", "%s");
	public static final ErrorCode propertyAlreadyExist = bos("propertyAlreadyExist", "%s");
	public static final ErrorCode classConversion = bos("classConversion", "%s");
	public static final ErrorCode storageDBSQL = bos("storageDBSQL", "%s");
	public static final ErrorCode typeMismatch = bos("typeMismatch", "%s");
	public static final ErrorCode sessionTimeout = bos("sessionTimeout", "%s");
	public static final ErrorCode beanDefinitionValidation = bos("beanDefinitionValidation", "%s");
	public static final ErrorCode uploadExtentionNotAllowed = bos("uploadExtentionNotAllowed", "%s");
	public static final ErrorCode schemeInvalid = bos("schemeInvalid", "%s");
	public static final ErrorCode redisConnection = bos("redisConnection", "%s");
	public static final ErrorCode unsatisfiedDependency = bos("unsatisfiedDependency", "%s");
	public static final ErrorCode fatalBean = bos("fatalBean", "%s");
	public static final ErrorCode createDirectoryFailed = bos("createDirectoryFailed", "%s");
	public static final ErrorCode configRedisConfig = bos("configRedisConfig", "%s");
	public static final ErrorCode otherUnknow = bos("otherUnknow", "%s");
	public static final ErrorCode storageDBNotConnect = bos("storageDBNotConnect", "%s");
	public static final ErrorCode bOSNotImplemented = bos("bOSNotImplemented", "%s");
	/**
	 * The code keeps the field name's spelling and casing exactly, so this entry's code is
	 * "bos.sQLNOTVALIDBEGINWITHSELECT".
	 */
	public static final ErrorCode sQLNOTVALIDBEGINWITHSELECT = bos("sQLNOTVALIDBEGINWITHSELECT", "%s");
	public static final ErrorCode schemeSave = bos("schemeSave", "%s");
	public static final ErrorCode storageFileExist = bos("storageFileExist", "%s");
	/**
	 * Keyed entry with key BosErrorCode_4, built through the four-argument helper in the same way
	 * as systemError.
	 */
	public static final ErrorCode reportHeadEmpty = bos("reportHeadEmpty",
			BOS_EXCEPTION,
			"BosErrorCode_4",
			"");

	/**
	 * Plain entries for file service, storage, bean-container and SQL failures. Each carries only
	 * the "%s" template and has no key, so all of its text comes from the caller.
	 */
	public static final ErrorCode fileServerNotConfigured = bos("fileServerNotConfigured", "%s");
	public static final ErrorCode previewFailed = bos("previewFailed", "%s");
	public static final ErrorCode uploadFailed = bos("uploadFailed", "%s");
	public static final ErrorCode downloadFailed = bos("downloadFailed", "%s");
	public static final ErrorCode fileIsExistFailed = bos("fileIsExistFailed", "%s");
	public static final ErrorCode deleteFailed = bos("deleteFailed", "%s");
	public static final ErrorCode getTicketFailed = bos("getTicketFailed", "%s");
	public static final ErrorCode storagePackageRenameFailed = bos("storagePackageRenameFailed", "%s");
	public static final ErrorCode nullValueInNestedPath = bos("nullValueInNestedPath", "%s");
	public static final ErrorCode conversionNotSupported = bos("conversionNotSupported", "%s");
	public static final ErrorCode storageFileNotExist = bos("storageFileNotExist", "%s");
	public static final ErrorCode beanIsAbstract = bos("beanIsAbstract", "%s");
	public static final ErrorCode accessSqliteDB = bos("accessSqliteDB", "%s");
	public static final ErrorCode openFileFailed = bos("openFileFailed", "%s");
	public static final ErrorCode scriptExecute = bos("scriptExecute", "%s");
	public static final ErrorCode illegalProtocol = bos("illegalProtocol", "%s");
	public static final ErrorCode sQLTranslate = bos("sQLTranslate", "%s");
	public static final ErrorCode beanDefinitionStore = bos("beanDefinitionStore", "%s");
	public static final ErrorCode dataSource = bos("dataSource", "%s");
	public static final ErrorCode sQLConnection = bos("sQLConnection", "%s");
	public static final ErrorCode sQLRWTimeOut = bos("sQLRWTimeOut", "%s");
	public static final ErrorCode sQLDuplicateKey = bos("sQLDuplicateKey", "%s");
	public static final ErrorCode sQLTableNotExist = bos("sQLTableNotExist", "%s");
	public static final ErrorCode storageFileRenameFailed = bos("storageFileRenameFailed", "%s");
	public static final ErrorCode mCConnect = bos("mCConnect", "%s");
	public static final ErrorCode missingRequiredProperties = bos("missingRequiredProperties", "%s");
	public static final ErrorCode schemeRead = bos("schemeRead", "%s");
	public static final ErrorCode noSuchBeanDefinition = bos("noSuchBeanDefinition", "%s");
	public static final ErrorCode beanCreationNotAllowed = bos("beanCreationNotAllowed", "%s");
	public static final ErrorCode executeBatch = bos("executeBatch", "%s");
	public static final ErrorCode passwordNull = bos("passwordNull", "%s");
	public static final ErrorCode storageCantCreateRootDir = bos("storageCantCreateRootDir", "%s");
	public static final ErrorCode sQLDeployLApp = bos("sQLDeployLApp", "%s");
	public static final ErrorCode methodInvocation = bos("methodInvocation", "%s");
	public static final ErrorCode registerPasswordNotSame = bos("registerPasswordNotSame", "%s");
	public static final ErrorCode beanNotOfRequiredType = bos("beanNotOfRequiredType", "%s");
	public static final ErrorCode variableNameNotFound = bos("variableNameNotFound", "%s");
	public static final ErrorCode fetchModelInfoFailed = bos("fetchModelInfoFailed", "%s");
	public static final ErrorCode storagePackageExist = bos("storagePackageExist", "%s");
	public static final ErrorCode variableNotFound = bos("variableNotFound", "%s");
	public static final ErrorCode loadSqliteDriver = bos("loadSqliteDriver", "%s");
	public static final ErrorCode storageFileDeleteFailed = bos("storageFileDeleteFailed", "%s");
	public static final ErrorCode sQL = bos("sQL", "%s");
	public static final ErrorCode storageFileSaveFailed = bos("storageFileSaveFailed", "%s");
	public static final ErrorCode resolveTableName = bos("resolveTableName", "%s");
	public static final ErrorCode conversionFailed = bos("conversionFailed", "%s");
	public static final ErrorCode illegalPropteryName = bos("illegalPropteryName", "%s");
	public static final ErrorCode storageFileDeleted = bos("storageFileDeleted", "%s");
	public static final ErrorCode beanCreation = bos("beanCreation", "%s");
	public static final ErrorCode usernameNull = bos("usernameNull", "%s");
	public static final ErrorCode nullError = bos("nullError", "%s");
	public static final ErrorCode findPropertyFailed = bos("findPropertyFailed", "%s");
	public static final ErrorCode operateKeyNotValid = bos("operateKeyNotValid", "%s");
	public static final ErrorCode scriptParse = bos("scriptParse", "%s");
	public static final ErrorCode transactionLeak = bos("transactionLeak", "%s");
	public static final ErrorCode converterNotFound = bos("converterNotFound", "%s");
	public static final ErrorCode beanIsNotAFactory = bos("beanIsNotAFactory", "%s");
	public static final ErrorCode uploadFileAlreadyExist = bos("uploadFileAlreadyExist", "%s");
	/**
	 * The code differs from the field name: operationFailed is stored as "bos.bosOperationFAILED",
	 * so anything that looks entries up by code must use that string.
	 */
	public static final ErrorCode operationFailed = bos("bosOperationFAILED", "%s");
	/**
	 * Calls ErrorCode.of directly, and joining the prefix here gives the same code the
	 * four-argument helper would build. The description has two %s placeholders, filled in the
	 * order the arguments are given, and the key is BosErrorCode_5.
	 */
	public static final ErrorCode overMaxLengthToUpLoad = ErrorCode.of(
			BOS_ERROR_CODE_PREFIX + "overMaxLengthToUpLoad",
			BOS_EXCEPTION,
			"BosErrorCode_5",
			"\u4e0a\u4f20\u6587\u4ef6\u8d85\u8fc7\u6700\u5927\u9650\u5236,\u4f60\u7684\u6587\u4ef6\u5927\u5c0f\u4e3a:%s,\u9650\u5236\u4e3a:%s"
	);

	/**
	 * Keyed entry with key BosErrorCode_6 and one placeholder.
	 */
	public static final ErrorCode entityMetaDataNotExist = ErrorCode.of(
	        BOS_ERROR_CODE_PREFIX + "entityMetaDataNotExist",
            BOS_EXCEPTION,
            "BosErrorCode_6",
            "\u5b9e\u4f53%s\u5143\u6570\u636e\u4e0d\u5b58\u5728\u3002"
	);
	
	/**
	 * Keyed entry with key BosErrorCode_7. Its description has two placeholders.
	 */
	public static final ErrorCode designMetaDataNotExist=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX + "entityMetaDataNotExist",
            BOS_EXCEPTION,
            "BosErrorCode_7",
            "\u5143\u6570\u636e\u8868%s\u4e0d\u5b58\u5728ID\u4e3a%s\u7684\u5143\u6570\u636e\u3002"
			);
	
	/**
	 * Keyed entry with key BosErrorCode_8. Its two placeholders take arguments in order.
	 */
	public static final ErrorCode fieldNotExist = ErrorCode.of(
            BOS_ERROR_CODE_PREFIX + "fieldNotExist",
            BOS_EXCEPTION,
            "BosErrorCode_8",
            "\u5b9e\u4f53%s\u4e0d\u5b58\u5728\u5b57\u6bb5%s\u3002"
    );


	/**
	 * Keyed entry with key BosErrorCode_9. It also has two placeholders, filled in argument order.
	 */
	public static final ErrorCode canNotCast = ErrorCode.of(
	        BOS_ERROR_CODE_PREFIX + "canNotCast",
            BOS_EXCEPTION,
            "BosErrorCode_9",
            "\u7c7b\u578b%s\u4e0d\u80fd\u8f6c\u4e3a\u76ee\u6807\u7c7b\u578b%s\u3002"
    );
	/**
	 * Plain entry placed between keyed ones. It has no key and only the bare placeholder.
	 */
	public static final ErrorCode filterSqlBuilder = bos("filterSqlBuilder", "%s");
	
	
	/**
	 * Keyed entries BosErrorCode_10 to BosErrorCode_14 take one placeholder each. The three action
	 * entries start with the literal "action" and put the detail after a comma.
	 */
	public static final ErrorCode configNotFound=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX+"configNotFound",
			BOS_EXCEPTION,
			"BosErrorCode_10",
			"\u914d\u7f6e\u6761\u76ee%s\u4e0d\u5b58\u5728"
			);
	public static final ErrorCode configParseException=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX+"configParseException",
			BOS_EXCEPTION,
			"BosErrorCode_11",
			"\u914d\u7f6e\u6761\u76ee%s\u89e3\u6790\u5931\u8d25"
			);
	public static final ErrorCode actionNotFound=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX+"actionNotFound",
			BOS_EXCEPTION,
			"BosErrorCode_12",
			"action\u4e0d\u5b58\u5728,%s"
			);
	public static final ErrorCode actionClassNotFound=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX+"actionClassNotFound",
			BOS_EXCEPTION,
			"BosErrorCode_13",
			"action\u7c7b\u4e0d\u5b58\u5728,%s"
			);
	public static final ErrorCode actionMethodNotFound=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX+"actionMethodNotFound",
			BOS_EXCEPTION,
			"BosErrorCode_14",
			"action\u65b9\u6cd5\u4e0d\u5b58\u5728,%s"
			);
	/**
	 * Plain entries with the bare template, in the same form as the earlier run.
	 */
	public static final ErrorCode apiIO  = bos("apiIO", "%s");
	public static final ErrorCode apiCommon  = bos("apiCommon", "%s");

	/**
	 * Keyed entry with key BosErrorCode_15. Its template starts with the literal "oAuth" and puts
	 * the single placeholder after a comma.
	 */
	public static final ErrorCode oAuthSecurity=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX + "oAuthSecurity",
			BOS_EXCEPTION,
			"BosErrorCode_15",
			"oAuth\u8ba4\u8bc1\u5931\u8d25,%s"
	);


	public static final ErrorCode fulltextException  = bos("fulltextException", "%s");

	/**
	 * Keyed entry with key BosErrorCode_16, the highest key in this class. A new keyed entry that
	 * follows this numbering would take BosErrorCode_17.
	 */
	public static final ErrorCode printFailed=ErrorCode.of(
			BOS_ERROR_CODE_PREFIX + "printFailed",
			BOS_EXCEPTION,
			"BosErrorCode_16",
			"\u6253\u5370\u5931\u8d25,%s"
	);

    /**
     * Plain entries for further platform services. Each uses only the bare placeholder, and its
     * code is the field name with the prefix.
     */
    public static final ErrorCode serverlessException= bos("serverlessException", "%s");
    public static final ErrorCode fileserviceException= bos("fileserviceException", "%s");
    public static final ErrorCode circuitBreak  = bos("circuitBreak", "%s");
    public static final ErrorCode circuitBreakFallback  = bos("circuitBreakFallback", "%s");
    public static final ErrorCode openFeign  = bos("openFeign", "%s");
    public static final ErrorCode dlock  = bos("dlock", "%s");
    public static final ErrorCode apm  = bos("apm", "%s");
    /**
     * These codes use hyphenated names instead of the field name. bosId is "bos.bos-id" and
     * bosElasticSearch is "bos.bos-elasticsearch", so "bos" appears in both the prefix and the
     * name.
     */
    public static final ErrorCode bosId  = bos("bos-id", "%s");
    public static final ErrorCode bosElasticSearch  = bos("bos-elasticsearch", "%s");
    /**
     * ALGO is stored as "bos.bos-algo". Like the entries above it, it is a plain entry with only
     * the placeholder.
     */
    public static final ErrorCode ALGO = bos("bos-algo", "%s");

}
