package kd.bos.db.sharding.tablerw;

import kd.bos.db.RequestContextInfo;

/**
 * Hears the table read/write limits sent to all nodes. A limit travels as the text
 * tenant#account#tables#r#w#time (r, w: 1 or 0; the time makes each sending new).
 */
@FunctionalInterface
public interface DBTableRWListener {

    void onReceiveChangeTableRW(DBTableRWInfo info);

    static String currentKey(String tableNames, boolean r, boolean w) {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId() + '#' + tableNames.toLowerCase() + '#' + (r ? 1 : 0) + '#'
                + (w ? 1 : 0) + '#' + System.currentTimeMillis();
    }

    static DBTableRWInfo fromKey(String key) {
        String[] s = key.split("#");
        if (s.length < 5) {
            throw new IllegalArgumentException("Bad table rw key: " + key);
        }
        return new DBTableRWInfo(s[0], s[1], s[2], "1".equals(s[3]), "1".equals(s[4]));
    }
}
