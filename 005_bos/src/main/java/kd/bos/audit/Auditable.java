package kd.bos.audit;

/**
 * One audited piece of work: closing it records its cost (Audit.audit). Use with
 * try-with-resources.
 */
@FunctionalInterface
public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
