package kd.bos.dlock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Lock keys as callers give them ("system/k1") and as the stores keep them ("system/_k1_"): the
 * last segment is wrapped in '_', so a lock never shares its node with a folder of other locks
 * ("system/k1/k2") or with a store's own child nodes (leases, locks, acquired).
 */
final class DLockKeys {

    private DLockKeys() {
    }

    /**
     * A key needs a last segment and no "." or ".." segment.
     */
    static void checkAvailable(String key) {
        boolean ok = key != null && !key.trim().isEmpty() && !key.endsWith("/");
        if (ok) {
            for (String segment : key.split("/")) {
                if (".".equals(segment) || "..".equals(segment)) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            throw new KDException(BosErrorCode.dlock, "Unavailable lock key: " + key);
        }
    }

    static String maskStoreKey(String key) {
        int i = key.lastIndexOf('/') + 1;
        return key.substring(0, i) + '_' + key.substring(i) + '_';
    }

    static String unmaskStoreKey(String storeKey) {
        int i = storeKey.lastIndexOf('/') + 1;
        String leaf = storeKey.substring(i);
        if (leaf.length() >= 2 && leaf.charAt(0) == '_' && leaf.charAt(leaf.length() - 1) == '_') {
            return storeKey.substring(0, i) + leaf.substring(1, leaf.length() - 1);
        }
        return storeKey;
    }
}
