/*
 * Lists sessions by scanning every session id in a shared RedisSessionableCache and reading chosen
 * attributes through SessionDAOFactory. Account filtering first checks that the id starts with the
 * accountId, which matches ids built by SessionManager's map-based newSession. The user and
 * account lookups then compare the stored accountId case-insensitively. Every call scans all
 * session ids, so its cost grows with the number of sessions.
 */
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.redis.RedisSessionableCache;

/**
 * 查询session
 */
public class SessionQuery {
	private static final String CLIENT_BATCH = "batch";
	/**
	 * One static cache instance is shared by all queries.
	 */
	private static RedisSessionableCache cache = new RedisSessionableCache();
	
	private static String[] ACCOUNTID_USERID_ORGID = new String[] { SesssionAttributes.key_accountId,
			SesssionAttributes.key_userId, SesssionAttributes.key_orgId };

	private static String[] ACCOUNTID_USERID = new String[] { SesssionAttributes.key_accountId,
			SesssionAttributes.key_userId };

	public static List<Map<String, String>> getAllSessions(String[] attributes) {
		Set<String> sessionIds = cache.getSessionIds();
		List<Map<String, String>> sessions = new ArrayList<>(sessionIds.size());
		for(String sessionId:sessionIds) {
			sessions.add(SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(attributes));
		}
		return sessions;
	}

	/**
	 * Adds accountId to the requested attributes when it is missing, e.g. ["userId"] becomes
	 * ["userId","accountId"]. Here only the id prefix is checked; the stored accountId is not
	 * compared.
	 */
	public static List<Map<String, String>> getAllSessions(String accountId,String[] attributes) {
		List<String> lstAtt = new ArrayList<>(attributes.length);
		for(String att:attributes) {
			lstAtt.add(att);
		}
		if(!lstAtt.contains(SesssionAttributes.key_accountId)) {
			lstAtt.add(SesssionAttributes.key_accountId);
		}
		// The array is sized to the list, so toArray fills it in place instead of allocating a new
		// one.
		String[] atts= new String[lstAtt.size()];
		
		Set<String> sessionIds = cache.getSessionIds();
		List<Map<String, String>> sessions = new ArrayList<>(sessionIds.size());
		for(String sessionId:sessionIds) {
			if(sessionId!=null && sessionId.startsWith(accountId)) {
				Map<String, String> ms = SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(lstAtt.toArray(atts));
				sessions.add(ms);
			}
		}
		return sessions;
	}
	
	/**
	 * Sessions whose attribute map is null are skipped. accountId and userId must not be null,
	 * since startsWith and equalsIgnoreCase are called on them.
	 */
	public static List<String> getUserSessions(String accountId, String userId) {
		List<String> sessions = new ArrayList<String>();
		
		Set<String> sessionIds = cache.getSessionIds();
		for(String sessionId:sessionIds) {
			if(sessionId!=null && sessionId.startsWith(accountId)) {
				Map<String, String> ms = SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(ACCOUNTID_USERID);
				if(ms==null) {
					continue;
				}else if(accountId.equalsIgnoreCase(ms.get(SesssionAttributes.key_accountId)) && userId.equalsIgnoreCase(ms.get(SesssionAttributes.key_userId))) {
					sessions.add(sessionId);
				}
			}
		}
		return sessions;
	}

	/**
	 * Each match becomes a SessionInfo holding only the session id, userId and orgId.
	 */
	public static List<SessionInfo> getUserSessions(String accountId) {
		List<SessionInfo> sessions = new ArrayList<SessionInfo>();
		Set<String> sessionIds = cache.getSessionIds();
		for(String sessionId:sessionIds) {
			if(sessionId!=null && sessionId.startsWith(accountId)) {
				Map<String, String> ms = SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(ACCOUNTID_USERID_ORGID);
				if(ms==null) {
					continue;
				} else if((accountId.equalsIgnoreCase(ms.get(SesssionAttributes.key_accountId)))){
					SessionInfo sessionInfo = new SessionInfo();
					sessionInfo.setGloableSessionId(sessionId);
					sessionInfo.setUserId(ms.get(SesssionAttributes.key_userId));
					sessionInfo.setOrgId(ms.get(SesssionAttributes.key_orgId));

					sessions.add(sessionInfo);
				}
			}
		}
		return sessions;
	}
}
