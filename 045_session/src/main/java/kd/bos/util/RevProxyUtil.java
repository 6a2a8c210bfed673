package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

/**
 * What the reverse proxy in front of the platform tells about a request.
 */
public class RevProxyUtil {

	private static final String TENANT_CODE_HEADER = "tenantCode";

	private RevProxyUtil() {
	}

	/**
	 * The tenant the proxy routed the request for (its "tenantCode" header), or "" when it names
	 * none.
	 */
	public static String getTenantCode(HttpServletRequest request) {
		String tenantCode = request.getHeader(TENANT_CODE_HEADER);
		return tenantCode == null ? "" : tenantCode.trim();
	}
}
