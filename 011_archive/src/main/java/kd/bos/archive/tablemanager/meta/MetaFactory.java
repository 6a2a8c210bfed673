/*
 * Picks the metadata implementation that matches the route's database type. Both supported
 * implementations are shared singletons, so every caller for the same type gets the same object.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

/**
 * The Imeta of a route's database: PostgreSQL or MySQL.
 */
public final class MetaFactory {

    private MetaFactory() {
    }

    public static Imeta getMeta(DBRoute dbRoute) {
        DBType dbType = DB.getDBType(dbRoute);
        switch (dbType) {
            case PostgreSQL:
                return PgMetaImpl.instance;
            case MySQL:
                return MySQLMetaImpl.instance;
            default:
                // Any database type other than PostgreSQL or MySQL fails here, before any metadata
                // is read.
                throw new UnsupportedOperationException("archive table meta not supported for " + dbType);
        }
    }
}
