/*
 * Creates EC or TCC sessions preset with a scene code; the transaction type comes from each
 * session's own constructor, as ECSession sets EC.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;

@SuppressWarnings("WeakerAccess")
public class DtxFactory {
    public static ECSession createEC(String scenesCode) {
        ECSession session = new ECSession();
        session.setScenesCode(scenesCode);
        return session;
    }

    public static TCCSession createTCC(String scenesCode) {
        TCCSession session = new TCCSession();
        session.setScenesCode(scenesCode);
        return session;
    }
}
