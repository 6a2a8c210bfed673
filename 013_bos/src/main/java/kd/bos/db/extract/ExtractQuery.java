package kd.bos.db.extract;

import java.sql.ResultSet;

import kd.bos.db.DBRoute;

/**
 * One query of a full extraction (DB.extractQuery): the database's own SQL for one physical table
 * and its parameters, run when asked.
 */
public interface ExtractQuery {

    DBRoute getDBRoute();

    String getSQL();

    Object[] getParams();

    /**
     * Runs the query; closing the result set releases its statement and connection.
     */
    ResultSet query();
}
