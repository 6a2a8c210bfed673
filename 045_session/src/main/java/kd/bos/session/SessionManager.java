/*
 * Creates, updates and removes server-side login sessions and writes the session id into a
 * tenant-specific client cookie. Most session-creating paths get a SessionDAO for a new id and
 * then call initSessionId, setAttributes and expireAfter, in that order. They then store a
 * comma-joined summary in CacheLoginData under the "user_id" key, for twice the tenant timeout.
 * Cookie writers share three helpers: isSecure (tenant domain URL scheme), getHttpOnly (system
 * properties) and getPath (tenant property). Removal clears the DAO state and the cache entry, and
 * can also expire the cookie.
 */
package kd.bos.session;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class SessionManager {
	
	/**
	 * Multiplier for the cache summary lifetime: a tenant timeout of 30 gives a cache entry
	 * lasting 60 in the same units.
	 */
	private static final int TIMEOUT_TIMES = 2;
	private static final String USER_ID = "user_id";
	private static final Log log = LogFactory.getLog(SessionManager.class);
	private static final String HTTPS = "https";
	private static String LastId = "";
	private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";

	/**
	 * P3P compact policy header sent with every cookie this class sets to a value.
	 */
	private static final String CP_CAO_PSA_OUR = "CP=CAO PSA OUR";
	
	
	/**
	 * Delegates with needCopyToClient set to true, so the cookie is always written.
	 */
	public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo){
		return newSession(request, response, sessionInfo, true);
	}
	
	/**
	 * Creates the session through the map overload, which uses the tenant timeout; the tenant
	 * alias comes from the reverse-proxy request data and picks the cookie name, Secure flag and
	 * path.
	 */
	public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo, boolean needCopyToClient){
		String globalSessionId = newSession(sessionInfo);
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		boolean isSecure = isSecure(tenantAlias);
		if (needCopyToClient){
			boolean httpOnly = getHttpOnly(tenantAlias);
			Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), globalSessionId);
			cookie.setSecure(isSecure);
			if (httpOnly){
				cookie.setHttpOnly(true);
			}
			cookie.setPath(getPath(tenantAlias));
			response.setHeader("P3P", CP_CAO_PSA_OUR);
			response.addCookie(cookie);
		}
		return globalSessionId;
	}
	
	/**
	 * HttpOnly defaults to true. The tenant-prefixed property "<alias>config_httponly" wins, and
	 * the global "config_httponly" is used when it is absent or blank. Only a value equal to
	 * "false", in any case, disables the flag: "FALSE" gives false, while "no" gives true.
	 */
	private static boolean getHttpOnly(String tenantAlias) {
		boolean httpOnly = true;
		String config_httponly = "config_httponly";
		String httpString = System.getProperty(tenantAlias + config_httponly);
		if (httpString == null || httpString.trim().length() == 0)
			httpString = System.getProperty(config_httponly);

		if ("false".equalsIgnoreCase(httpString))
			httpOnly = false;
		return httpOnly;
	}

	/**
	 * Secure is set only when the tenant domain URL has an https scheme. A URL without a scheme
	 * yields a null scheme and so false. A malformed URL is logged and also treated as not secure.
	 */
	private static boolean isSecure(String tenantAlias) {
		boolean isSecure = false;
		String domain = UrlService.getDomainContextUrlByTenantCode(tenantAlias);
		try {
			URI url = new URI(domain);
			if(HTTPS.equalsIgnoreCase(url.getScheme())){
				isSecure =true;
			}
		} catch (URISyntaxException e) {
			log.warn(e);
		}
		return isSecure;
	}

	/**
	 * Looks up the timeout by the map's "tenantId" entry, so sessionInfo must not be null.
	 */
	public static String newSession(Map<String, String> sessionInfo) {
		return newSession(sessionInfo, SessionDAO.getSessionTimeout(sessionInfo.get("tenantId")));
	}

	/**
	 * The map passed in is changed: a 32-character random CSRF token is added before the
	 * attributes are stored, which is what getCSRFTokenValue later reads.
	 */
	public static String newSession(Map<String, String> sessionInfo, int timeout) {
		sessionInfo.put(SesssionAttributes.KEY_KD_CSRF_TOKEN,StringUtils.randomWord(32));
		String globalSessionId = getSessionIDString(sessionInfo);
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);

		sessionDAO.initSessionId(sessionInfo.get("tenantId") + SESSION_ACCOUNT_SPLITSTR + sessionInfo.get("accountId"));

		sessionDAO.setAttributes(sessionInfo);

		sessionDAO.expireAfter(timeout);
		// The cache lifetime comes from the tenant timeout times two, not from the timeout
		// argument.
		setCacheValue(getSaveString(sessionInfo), globalSessionId,sessionInfo.get("tenantId"));
		return globalSessionId;
	}

	/**
	 * The id is the accountId, "_" and 100 random characters, e.g. "a1_..."; SessionQuery relies
	 * on this prefix when filtering by account. A null accountId makes the StringBuilder
	 * constructor throw.
	 */
	private static String getSessionIDString(Map<String, String> sessionInfo) {
		return new StringBuilder(sessionInfo.get("accountId")).append("_")
				.append(StringUtils.randomWord(100)).toString();
	}

	/**
	 * Builds userId,orgId,client,accountId,tenantId with an optional login IP at the end. A
	 * missing key other than userId appears as the text "null", while a null userId throws. A null
	 * map yields "".
	 */
	private static String getSaveString(Map<String, String> sessionInfo) {
		String returnString = "";
		if (sessionInfo != null) {
			StringBuilder sb = new StringBuilder(sessionInfo.get("userId"));
			sb.append(",").append(sessionInfo.get("orgId"));
			sb.append(",").append(sessionInfo.get("client"));
			sb.append(",").append(sessionInfo.get("accountId"));
			sb.append(",").append(sessionInfo.get("tenantId"));
			// Only the first entry of a comma-separated loginIP is kept, e.g. "x,y" gives "x".
			if (StringUtils.isNotEmpty(sessionInfo.get("loginIP"))) {
				sb.append(",").append(sessionInfo.get("loginIP").split(",")[0]);// 增加登录IP
			}
			returnString = sb.toString();
		}
		return returnString;
	}

	public static String newSession(HttpServletRequest request, HttpServletResponse response, SessionInfo sessionInfo,
			boolean needCopyToClient) {
		return newSession(request, response, sessionInfo.toMap(), needCopyToClient);
	}

	public static String newSession(SessionInfo sessionInfo) {
		return newSession(sessionInfo.toMap());
	}


	/**
	 * This path makes its id with SessionIdUtils, so the id has no accountId prefix. It passes
	 * tenantId alone to initSessionId and adds no CSRF token. In the cached summary, accountId and
	 * client show as "null".
	 */
	public static String newSession(String orgId, String tenantId, String userId, String userName, String userOpenID,
			String IP) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, String> sessionInfo = new HashMap<String, String>();
		sessionInfo.put(SesssionAttributes.key_orgId, orgId);
		sessionInfo.put(SesssionAttributes.key_tenantId, tenantId);
		sessionInfo.put(SesssionAttributes.key_userId, userId);
		sessionInfo.put(SesssionAttributes.key_userName, userName);
		sessionInfo.put(SesssionAttributes.key_userOpenId, userOpenID);
		sessionInfo.put(SesssionAttributes.key_loginTime, df.format(new Date()));
		sessionInfo.put(SesssionAttributes.key_loginIP, IP);

		String globalSessionId = SessionIdUtils.newSessionId();

		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);

		sessionDAO.initSessionId(tenantId);

		sessionDAO.setAttributes(sessionInfo);

		sessionDAO.expireAfter(SessionDAO.getSessionTimeout(tenantId));
		setCacheValue(getSaveString(sessionInfo), globalSessionId,tenantId);
		return globalSessionId;
	}

	/**
	 * 返回缓存中 "user_id" 键下的值，即以逗号拼接的会话摘要（用户ID在首位），而不只是用户ID
	 */
	public static String getUserIdFromCach(String globalSessionId) {
		// An empty or null id returns null without reading the cache.
		String summary = null;
		if (StringUtils.isNotEmpty(globalSessionId)) {
			summary = CacheLoginData.getAttribute(USER_ID, globalSessionId);
		}
		return summary;
	}

	private static void setCacheValue(String value, String globalSessionId, String tenantId) {
		CacheLoginData.setAttribute(USER_ID, globalSessionId, value,
				SessionDAO.getSessionTimeout(tenantId) * TIMEOUT_TIMES);
	}
	
	/**
	 * Changes only the cache entry's lifetime; the SessionDAO expiry is untouched.
	 */
	public static void expireCacheValue(String globalSessionId,int timeout) {
		CacheLoginData.expire(USER_ID, globalSessionId, timeout);
	}

	public static void removeCacheValue(String globalSessionId) {
		CacheLoginData.remove(USER_ID, globalSessionId);
	}

	/**
	 * Server state and the cache entry are cleared first. The cookie is then overwritten with the
	 * same name and path, a null value and max-age 0, so the browser drops it; a different path
	 * would leave the original cookie in place. The id passed in is returned unchanged.
	 */
	public static String removeSession(HttpServletRequest request, HttpServletResponse response,
			String globalSessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.remove();
		removeCacheValue(globalSessionId);
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		boolean isSecure = isSecure(tenantAlias);
		Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), null);
		cookie.setSecure(isSecure);
		cookie.setPath(getPath(tenantAlias));
		cookie.setMaxAge(0);
		response.addCookie(cookie);
		return globalSessionId;
	}
	
	/**
	 * Server-side removal only; no cookie is touched.
	 */
	public static void removeSession(String globalSessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.remove();
		removeCacheValue(globalSessionId);
	}

	
	/**
	 * Goes through the map overload, so this session gets an accountId-prefixed id and a CSRF
	 * token. The DAO uses the given timeout, while the cache summary still uses twice the tenant
	 * timeout.
	 */
	public static String newSession(String tenantId,String accountId,String userId,int timeout) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, String> sessionInfo = new HashMap<String, String>();
		sessionInfo.put(SesssionAttributes.key_accountId, accountId);
		sessionInfo.put(SesssionAttributes.key_tenantId, tenantId);
		sessionInfo.put(SesssionAttributes.key_userId, userId);
		sessionInfo.put(SesssionAttributes.key_loginTime, df.format(new Date()));
		
		return newSession(sessionInfo,timeout);
	}

	/**
	 * Sets orgId on every session SessionQuery finds for this account and user pair.
	 */
	public static void editOrgSessionByUserId(String accountId, String userId, String orgId) {
		List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
		if (sessionList != null && sessionList.size() > 0) {
			for(String sessionId:sessionList){
				editSessionValue(sessionId, SesssionAttributes.key_orgId, orgId);
			}
		}
	}

	/**
	 * Acts on the DAO returned by SessionDAOFactory.get() with no id and does nothing when that is
	 * null.
	 */
	public static void editOrgSession(String orgId) {
		Map<String, String> sessionInfo = new HashMap<String, String>();
		sessionInfo.put(SesssionAttributes.key_orgId, orgId);
		
		SessionDAO sessionDAO = SessionDAOFactory.get();
		if (sessionDAO != null){
			sessionDAO.setAttributes(sessionInfo);
		}
	}
	
	public static void editLoginOrgSession(String orgCode) {
		Map<String, String> sessionInfo = new HashMap<String, String>();
		sessionInfo.put(SesssionAttributes.KEY_LOGIN_ORG, orgCode);
		
		SessionDAO sessionDAO = SessionDAOFactory.get();
		if (sessionDAO != null){
			sessionDAO.setAttributes(sessionInfo);
		}
	}

	/**
	 * Writes an existing id into the cookie with the same flags as newSession; no server state
	 * changes.
	 */
	public static void copySession(HttpServletRequest request, HttpServletResponse response, String globalSessionId) {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		boolean isSecure = isSecure(tenantAlias);
		boolean httpOnly = getHttpOnly(tenantAlias);
		Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), globalSessionId);
		cookie.setSecure(isSecure);
		if (httpOnly) {
			cookie.setHttpOnly(true);
		}
		cookie.setPath(getPath(tenantAlias));
		response.setHeader("P3P", CP_CAO_PSA_OUR);
		response.addCookie(cookie);
		
	}

	/**
	 * Makes a new SessionIdUtils id, not an accountId-prefixed one, and adds no CSRF token. toMap
	 * is called twice: once for the DAO attributes and once for the cache summary.
	 */
	public static String copySession(SessionInfo sessionInfo, int timeout) {
		String globalSessionId = SessionIdUtils.newSessionId();
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);

		sessionDAO.initSessionId(sessionInfo.getTenantId() + SESSION_ACCOUNT_SPLITSTR + sessionInfo.getAccountId());
		sessionDAO.setAttributes(sessionInfo.toMap());

		sessionDAO.expireAfter(timeout);
		setCacheValue(getSaveString(sessionInfo.toMap()), globalSessionId, sessionInfo.getTenantId());
		return globalSessionId;
	}

	/**
	 * Stores a one-entry map holding only the given key.
	 */
	public static void editSessionValue(String sessionId, String key, String value) {
		Map<String, String> sessionInfo = new HashMap<String, String>();
		sessionInfo.put(key, value);
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		if (sessionDAO != null)
			sessionDAO.setAttributes(sessionInfo);
	}

	public static String getCSRFTokenValue(String sessionId) {
		return getAttributeFromSession(sessionId, SesssionAttributes.KEY_KD_CSRF_TOKEN);
	}

	/**
	 * Returns "" when the id is empty or the attribute map is null or empty. A non-empty map that
	 * lacks the key yields null.
	 */
	private static String getAttributeFromSession(String sessionId, String key) {
		String returnValue = "";
		if (StringUtils.isNotEmpty(sessionId)) {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
			Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { key });
			if (sessionInfo != null && sessionInfo.size() > 0) {
				returnValue = sessionInfo.get(key);
			}
		}
		return returnValue;
	}

	/**
	 * Maps each session id of the user to its orgId, read one session at a time.
	 */
	public static Map<String, String> getSessionOrgByUserId(String accountId, String userId) {
		Map<String, String> returnMap = new HashMap<String, String>();
		List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
		if (sessionList != null && sessionList.size() > 0) {
			for(String sessionId:sessionList){
				String org = getAttributeFromSession(sessionId, SesssionAttributes.key_orgId);
				returnMap.put(sessionId, org);
			}
		}
		return returnMap;
	}

	public static void writeCookieData(HttpServletRequest request, HttpServletResponse response, String name,
			String value) {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		Cookie cookie = new Cookie(name, value);
		boolean isSecure = isSecure(tenantAlias);
		boolean httpOnly = getHttpOnly(tenantAlias);
		cookie.setSecure(isSecure);
		if (httpOnly) {
			cookie.setHttpOnly(true);
		}
		cookie.setPath(getPath(tenantAlias));
		response.setHeader("P3P", CP_CAO_PSA_OUR);
		response.addCookie(cookie);
	}

	/**
	 * The path is "/" plus the trimmed tenant property, e.g. " app " gives "/app"; when the
	 * property is empty the result is "/".
	 */
	private static String getPath(String tenantAlias) {
		String root = "/";
		String pathString = SystemPropertyUtils.getProptyByTenant("cookie_domain_path", tenantAlias);
		if (StringUtils.isNotEmpty(pathString)) {
			return root + pathString.trim();
		}
		return root;
	}

	/**
	 * Names are compared case-sensitively, and when the name repeats the last match wins; the
	 * result is null when no cookie matches.
	 */
	public static String getCookieDataByName(HttpServletRequest request, String name) {
		String value = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					value = cookie.getValue();
				}
			}
		}
		return value;
	}

	/**
	 * Delegates to the DAO's touchSession, skipped when the factory returns null.
	 */
	public static void touchSession(String sessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		if (sessionDAO != null)
			sessionDAO.touchSession();
	}

}
