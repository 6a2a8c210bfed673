package kd.bos.audit;

/**
 * The audit log context an Audit gets when none was given.
 */
public class DefaultAuditLogContext implements AuditLogContext {
}
