package kd.bos.url;

/**
 * The address the platform's web pages are reached at (domain.contextUrl, e.g.
 * https://erp.example.com/ierp), for a tenant its own TENANTdomain.contextUrl when set.
 */
public class UrlService {

	private static final String DOMAIN_CONTEXT_URL = "domain.contextUrl";

	/**
	 * "" when not set.
	 */
	public static String getDomainContextUrl() {
		return System.getProperty(DOMAIN_CONTEXT_URL, "");
	}

	public static String getDomainContextUrlByTenantCode(String tenantCode) {
		String url = tenantCode == null ? null : System.getProperty(tenantCode + DOMAIN_CONTEXT_URL);
		return url == null || url.trim().isEmpty() ? getDomainContextUrl() : url.trim();
	}
}
