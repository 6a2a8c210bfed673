package kd.bos.script.jsengine.mate;

import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * The security domain of scripts: classes generated from them get these permissions (none by
 * default).
 */
public class KSecurityDomain {

	private final PermissionCollection permissions;

	public KSecurityDomain() {
		this(new Permissions());
	}

	public KSecurityDomain(PermissionCollection permissions) {
		this.permissions = permissions;
	}

	public ProtectionDomain createProtectionDomain(String className) {
		return new ProtectionDomain(new CodeSource(null, (Certificate[]) null), permissions);
	}
}
