package kd.bos.kdtx.common.util;

/**
 * Which distributed-transaction roles this node has.
 */
public class AppUtils {

    /**
     * True when this node is the transaction coordinator (kdtx.server.enable=true): it serves
     * DtxTxDispatchService and runs the recovery tasks.
     */
    public static boolean isTCCServer() {
        return Boolean.parseBoolean(System.getProperty("kdtx.server.enable", "false"));
    }
}
