package kd.bos.lock;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

/**
 * Helpers the lock and id classes share: the empty node data, this host's address (written into
 * lock and worker nodes to show who holds them) and the wrapping of checked failures.
 */
public class DLockUtil {

    public static final byte[] empty_data = new byte[0];

    private static final String ipAddress;

    static {
        String ip;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            ip = Instance.getInstanceId();
        }
        ipAddress = ip;
    }

    private DLockUtil() {
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static byte[] getIpBytes() {
        return ipAddress.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A RuntimeException as it is, anything else wrapped as KDException with its cause.
     */
    public static RuntimeException asRuntimeException(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, BosErrorCode.bosId, e.getMessage());
    }

    public static RuntimeException asRuntimeException(String msg, Exception e) {
        return new KDException(e, BosErrorCode.bosId, msg);
    }
}
