/*
 * String keys under which session attributes are stored in SessionDAO maps and read back by
 * SessionManager and SessionQuery. SessionManager also uses several of these values as raw
 * literals ("tenantId", "accountId", "userId", "orgId", "client", "loginIP"), so changing a value
 * here must be matched there.
 */
package kd.bos.session;

public class SesssionAttributes {
	public static final String key_tenantId = "tenantId";
	public static final String key_accountId = "accountId";
	public static final String key_language = "language";
	public static final String key_userId = "userId";
	public static final String key_uId = "uid";
	public static final String key_userName = "userName";
	public static final String key_userOpenId = "userOpenId";
	public static final String key_userType = "userType";

	public static final String key_orgId = "orgId";
	
	public static final String key_loginTime = "loginTime";
	public static final String key_loginIP = "loginIP";
	
	// 沙箱账号
	public static final String key_sandboxId = "sandboxId";
	//云之家应用ID
	public static final String key_yzjAppId = "yzjAppId";
	//云之家应用ticket
	public static final String key_yzjAppTicket = "yzjAppTicket";
	
	public static final String KEY_LOGIN_ORG = "loginOrg";
	/**
	 * The value stored under this key is the third field of the cached session summary.
	 */
	public static final String KEY_CLIENT = "client";
	
	public static final String KEY_ACC_COMPANY = "accCompanyId";
	
	/**
	 * Holds the 32-character random token set by SessionManager.newSession and returned by
	 * getCSRFTokenValue.
	 */
	public static final String KEY_KD_CSRF_TOKEN = "kdCsrfToken";
	
	public static final String KEY_API_3RD_APPID = "api3rdAppId";
	public static final String KEY_API_3RD_APPNUM = "api3rdAppNum";
	
	public static final String KEY_USER_BIZPARTNERID = "bizPartnerId";
}
