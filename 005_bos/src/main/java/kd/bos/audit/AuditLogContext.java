package kd.bos.audit;

/**
 * The log context of one request's audit (Audit.getAuditLogContext).
 */
public interface AuditLogContext {
}
