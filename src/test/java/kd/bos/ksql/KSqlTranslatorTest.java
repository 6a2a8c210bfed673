/*
 * Checks KSqlTranslator.translate against fixed expected text for MySQL and PostgreSQL, with most
 * cases passing through one helper that makes one assertion per dialect. The cases cover dialect
 * markers, TOP paging, function rewrites, type names, ALTER and stored-procedure calls, IF NOT
 * EXISTS creation, bracket quoting, table-name case and the KSQL_USERTABLES view, and they end
 * with SQL Server output left unchanged.
 */
package kd.bos.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The KSQL translation rules for MySQL and PostgreSQL.
 */
class KSqlTranslatorTest {

    /**
     * The same input is translated once per dialect, and assertEquals takes the expected text
     * first.
     */
    static void check(String ksql, String mysql, String pg) {
        assertEquals(mysql, KSqlTranslator.translate(ksql, DbType.MYSQL));
        assertEquals(pg, KSqlTranslator.translate(ksql, DbType.POSTGRESQL));
    }

    @Test
    void rules() {
        check("/*dialect*/select `a` from t limit 1", "select `a` from t limit 1", "select `a` from t limit 1");
        // Only the dialect marker is removed; the XDB hint before it stays at the front.
        check("/*XDB:NOSHARDING*//*dialect*/select 1", "/*XDB:NOSHARDING*/select 1", "/*XDB:NOSHARDING*/select 1");
        // TOP n becomes a trailing LIMIT n, while the same words inside a string literal are left
        // alone.
        check("SELECT TOP 5 a FROM t WHERE b = 'TOP 1'", "SELECT a FROM t WHERE b = 'TOP 1' LIMIT 5",
                "SELECT a FROM t WHERE b = 'TOP 1' LIMIT 5");
        // TOP 10,20 gives LIMIT 10 OFFSET 20, ISNULL becomes COALESCE, and DATEADD by -60 adds -60
        // seconds: DATE_ADD on MySQL and interval arithmetic on PostgreSQL.
        check("SELECT TOP 10,20t.a b, ISNULL(b, 0) c FROM t WHERE DATEADD(now(), -60) > d", "SELECT t.a b, COALESCE(b, 0) c FROM t WHERE"
                + " DATE_ADD(now(), INTERVAL (-60) SECOND) > d LIMIT 10 OFFSET 20", "SELECT t.a b, COALESCE(b, 0) c FROM t WHERE"
                + " (now() + (-60) * INTERVAL '1 second') > d LIMIT 10 OFFSET 20");
        // the arguments of DATEADD are translated too
        check("SELECT a FROM T_A WHERE DATEADD(ISNULL([FDATE], now()), 60) > d",
                "SELECT a FROM t_a WHERE DATE_ADD(COALESCE(`FDATE`, now()), INTERVAL (60) SECOND) > d",
                "SELECT a FROM T_A WHERE (COALESCE(FDATE, now()) + (60) * INTERVAL '1 second') > d");
        // nvarchar maps to VARCHAR for both, while datetime stays DATETIME on MySQL and becomes
        // TIMESTAMP on PostgreSQL.
        check("create table t (a nvarchar(10), b datetime)", "create table t (a VARCHAR(10), b DATETIME)",
                "create table t (a VARCHAR(10), b TIMESTAMP)");
        // A parenthesised column list is kept for MySQL and split into one ADD COLUMN clause per
        // column for PostgreSQL.
        check("ALTER TABLE t ADD (c DATETIME, d INT)", "ALTER TABLE t ADD (c DATETIME, d INT)",
                "ALTER TABLE t ADD COLUMN c TIMESTAMP, ADD COLUMN d INT");
        check("EXEC P_ALTERPK 'PK_T', 't', 'fid', '1'", "ALTER TABLE t ADD CONSTRAINT PK_T PRIMARY KEY (fid)",
                "ALTER TABLE t ADD CONSTRAINT PK_T PRIMARY KEY (fid)");
        // PostgreSQL's DROP INDEX names no table, so the second argument is dropped there.
        check("EXEC p_DropIdx 'IX_T', 't'", "DROP INDEX IX_T ON t", "DROP INDEX IX_T");
        check("exec p_ModifyObjectName '', 'T_A', 'T_A$BAK', 'OBJECT','';", "RENAME TABLE t_a TO t_a$bak", "ALTER TABLE t_a RENAME TO t_a$bak");
        // The existence test on KSQL_USERTABLES folds into CREATE TABLE IF NOT EXISTS, and NCLOB
        // maps to LONGTEXT or TEXT.
        check("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_A') \nCREATE TABLE T_A (FA NCLOB, FB DATETIME);",
                "CREATE TABLE IF NOT EXISTS t_a (FA LONGTEXT, FB DATETIME);", "CREATE TABLE IF NOT EXISTS T_A (FA TEXT, FB TIMESTAMP);");
        // Brackets become backticks on MySQL and are dropped on PostgreSQL, while a column named
        // datetime and the placeholder stay as written.
        check("select [fid] from t where datetime = ?", "select `fid` from t where datetime = ?", "select fid from t where datetime = ?");
        // MySQL: table names in lower case, not their aliases, schemas, columns or values
        check("SELECT A.FID FROM db.T_A A, [T_B] B JOIN T_C C ON C.FID = 'T_D' WHERE A.FID IN (SELECT FXID FROM t_cbs_dtx_RETRY_STAT), T_E",
                "SELECT A.FID FROM db.t_a A, `t_b` B JOIN t_c C ON C.FID = 'T_D' WHERE A.FID IN (SELECT FXID FROM t_cbs_dtx_retry_stat), T_E",
                "SELECT A.FID FROM db.T_A A, T_B B JOIN T_C C ON C.FID = 'T_D' WHERE A.FID IN (SELECT FXID FROM t_cbs_dtx_RETRY_STAT), T_E");
        check("/*dialect*/CREATE INDEX IX_A ON T_A (FID)", "CREATE INDEX IX_A ON t_a (FID)", "CREATE INDEX IX_A ON T_A (FID)");
        // On PostgreSQL the view name becomes a subquery over pg_tables in the current schema with
        // upper-cased names, so the parameter is upper-cased to match.
        String view = KSqlTranslator.translate("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?", DbType.POSTGRESQL);
        assertEquals("SELECT 1 FROM (SELECT UPPER(tablename) KSQL_TABNAME FROM pg_tables WHERE schemaname = current_schema())"
                + " KSQL_USERTABLES WHERE KSQL_TABNAME = UPPER(?)", view);
        assertEquals("select top 1 a from t", KSqlTranslator.translate("select top 1 a from t", DbType.MS_SQL_SERVER));
    }
}
