package kd.bos.kdtx.server.xid;

import kd.bos.id.ID;

/**
 * Makes the global transaction ids (xid): a new id of the platform's id service each time.
 */
public class XIDGenerator {

    private static final XIDGenerator INSTANCE = new XIDGenerator();

    public static XIDGenerator getXIDGenerator() {
        return INSTANCE;
    }

    public String generate() {
        return Long.toString(ID.genLongId());
    }
}
