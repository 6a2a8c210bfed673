package kd.bos.session;

import kd.bos.util.StringUtils;

/**
 * Names under which the session travels.
 */
public class SessionKeys {

	private static final String GLOBAL_SESSION_KEY = "KDSESSIONID";

	private SessionKeys() {
	}

	/**
	 * The session cookie's name: KDSESSIONID, or TENANT_KDSESSIONID behind a tenant's proxy, so
	 * tenants on one domain keep apart.
	 */
	public static String getGlobalCookieSessionkey(String tenantAlias) {
		return StringUtils.isEmpty(tenantAlias) ? GLOBAL_SESSION_KEY : tenantAlias + "_" + GLOBAL_SESSION_KEY;
	}
}
