/*
 * Lazily creates the single KdtxTransactionManager when get first loads the nested holder class.
 */
package kd.bos.kdtx.sdk.tm;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.tm.impl.KdtxTransactionManager;

/**
 * 事务管理单例
 */
public class TransactionManagerHolder {

    private static class SingletonHolder{
        private static TransactionManager INSTANCE = null;
        static {
            // If construction throws, the error is only logged and INSTANCE stays null. Class
            // initialization runs only once, so every later get throws KdtxException rather than
            // retrying.
            try {
                INSTANCE = new KdtxTransactionManager();
            }catch (Throwable anyEx) {
                ExceptionLogger.warn(SingletonHolder.class, "Kdtx create tx manager error", anyEx);
            }
        }
    }
    public static TransactionManager get() {
        if (SingletonHolder.INSTANCE == null){
            throw new KdtxException("TransactionManager is NOT ready!");
        }
        return SingletonHolder.INSTANCE;
    }
}
