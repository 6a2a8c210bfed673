/*
 * Static entry points that look up the service for a route's database and borrow one kind of table
 * from it, with reuse inside a transaction switched off by passing false.
 */
package kd.bos.db.pktemptable;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;

/**
 * Borrows PK temp tables (new version) on a route's database.
 */
public final class PKTempTables {

    private PKTempTables() {
    }

    public static PKTempTable createPKLong(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKLong(false);
    }

    public static PKTempTable createPKString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKString(false);
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return PKTempTableServiceFactory.getService(route).createPKBigString(false);
    }
}
