/*
 * Base for temp tables used by the DB and ORM engines, adding a version, its field name and forced
 * close.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public abstract class AbstractPKTempTable implements PKTempTable {

    public abstract int getVersion();

    public abstract String getVersionFieldName();

    public abstract void close(boolean force);

}
