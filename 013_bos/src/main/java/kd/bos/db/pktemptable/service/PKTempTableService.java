package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * Hands out the PK temp tables of one physical database. With reuseInTx the tables of a
 * transaction are used again by later borrowers in it.
 */
@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public abstract class PKTempTableService {

    public abstract AbstractPKTempTable createPKLong(boolean reuseInTx);

    public abstract AbstractPKTempTable createPKString(boolean reuseInTx);

    public abstract AbstractPKTempTable createPKBigString(boolean reuseInTx);
}
