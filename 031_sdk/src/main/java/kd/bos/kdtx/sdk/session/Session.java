package kd.bos.kdtx.sdk.session;

/**
 * A global distributed transaction as the participant starts and ends it.
 */
public interface Session {

    void begin() throws Exception;

    void commit();

    void rollback();
}
