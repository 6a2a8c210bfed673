/*
 * Builds IDServiceImpl from given or ZooKeeper-loaded configuration and closes services.
 */
package kd.bos.id;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

class IDServiceClient {

    static IDService createIDService() throws KDException {
        return new IDServiceImpl(IDServiceConf2ZK.conf());
    }

    static IDService createIDService(IDServiceConf conf) throws KDException {
        return new IDServiceImpl(conf);
    }

    /**
     * Services that are not AutoCloseable are left alone without error.
     */
    static void close(IDService ids) throws KDException {
        if (ids instanceof AutoCloseable) {
            try {
                ((AutoCloseable) ids).close();
            } catch (Exception e) {
                // A KDException from close is rethrown as is; any other exception is wrapped under
                // the bosId error code, keeping its message and cause.
                if (e instanceof KDException) {
                    throw ((KDException) e);
                } else {
                    throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
                }
            }
        }
    }

}
