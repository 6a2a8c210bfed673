package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's id and attributes, as a bean; toMap gives the attributes as the session store keeps
 * them (keys of SesssionAttributes).
 */
public class SessionInfo {

	private String gloableSessionId;
	private final Map<String, String> attributes = new HashMap<>();

	public String getGloableSessionId() {
		return gloableSessionId;
	}

	public void setGloableSessionId(String gloableSessionId) {
		this.gloableSessionId = gloableSessionId;
	}

	public String getTenantId() {
		return attributes.get(SesssionAttributes.key_tenantId);
	}

	public void setTenantId(String tenantId) {
		attributes.put(SesssionAttributes.key_tenantId, tenantId);
	}

	public String getAccountId() {
		return attributes.get(SesssionAttributes.key_accountId);
	}

	public void setAccountId(String accountId) {
		attributes.put(SesssionAttributes.key_accountId, accountId);
	}

	public String getUserId() {
		return attributes.get(SesssionAttributes.key_userId);
	}

	public void setUserId(String userId) {
		attributes.put(SesssionAttributes.key_userId, userId);
	}

	public String getOrgId() {
		return attributes.get(SesssionAttributes.key_orgId);
	}

	public void setOrgId(String orgId) {
		attributes.put(SesssionAttributes.key_orgId, orgId);
	}

	/**
	 * A copy of the attributes that are set.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<>();
		attributes.forEach((key, value) -> {
			if (value != null) {
				map.put(key, value);
			}
		});
		return map;
	}
}
