/*
 * Assembles SQL from an ordered list of segments: either plain SQL text with its parameters, or a
 * field with a list of values for an IN clause. genSQLObject expands each IN segment once, against
 * the given connection. Lists longer than the threshold of Long, Integer or String values go into
 * a table variable or a PK temp table, and the rest become one "?" per value. The text is then
 * joined, and every segment's parameters are flattened, in segment order, into SqlParameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.config.client.util.StringUtils;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public class SqlBuilder {

    private static final Log log = LogFactory.getLog(SqlBuilder.class);

    /**
     * Segment order is also parameter order, so text and values must be appended together in the
     * sequence they appear in the SQL.
     */
    private List<Seg> segs = new ArrayList<Seg>();

    public SqlBuilder() {
    }

    /**
     * The list is copied into an array and each element becomes one parameter.
     */
    public SqlBuilder append(String sqlPart, List<Object> params) {
        return append(sqlPart, params.toArray(new Object[0]));
    }

    public SqlBuilder append(String sqlPart, Object... params) {
        Seg seg = new Seg();

        seg.sqlPart = sqlPart;
        seg.params = params;

        segs.add(seg);

        return this;
    }


    public SqlBuilder appendIn(String field, List<Object> inValues) {
        return appendIn(field, inValues.toArray(new Object[0]));
    }
    
    
    public SqlBuilder appendIn(String field, Object[] inValues) {
        Seg seg = new Seg();

        seg.isIn = true;
        // With an empty field, the IN clause starts with a space and attaches to the preceding
        // text. For example, append("where fid") followed by appendIn("", ids) yields "where fid
        // IN (?,?)".
        if (StringUtils.isEmpty(field)) {
            seg.sqlPart = "";
        } else {
            seg.sqlPart = " " + field;
        }
        seg.params = inValues;

        segs.add(seg);

        return this;
    }

    /**
     * Each segment is expanded before its text is read, because gen rewrites sqlPart and params. A
     * space is inserted only before text that does not already begin with one.
     */
    SqlObject genSQLObject(DelegateConnection con) {
        StringBuilder sb = new StringBuilder();
        for (Seg seg : segs) {
            seg.gen(con);
            if (seg.sqlPart.charAt(0) != ' ') {
                sb.append(' ');
            }
            sb.append(seg.sqlPart);
        }

        // Parameters are gathered after expansion. A temp-table segment therefore contributes
        // none, and a table-variable segment contributes its whole value array as one parameter.
        List<Object> pList = getParams();
        SqlParameter[] ps = new SqlParameter[pList.size()];
        int i = 0;
        for (Object p : pList) {
            ps[i++] = new SqlParameter(p);
        }

        return new SqlObject(sb.toString(), ps);
    }

    /**
     * The other builder's Seg objects are added as the same instances, so expanding them here also
     * marks them expanded there.
     */
    public SqlBuilder appendSqlBuilder(SqlBuilder sqlBuilder) {
        if (sqlBuilder != null) {
            segs.addAll(sqlBuilder.getSegs());
        }
        return this;
    }

    /**
     * Through isToTemp, this can throw for an empty or oversized IN list.
     */
    boolean isUseTempTable() {
        for (SqlBuilder.Seg seg : segs) {
            if (seg.isIn && seg.isToTemp()) {
                return true;
            }
        }
        return false;
    }

    private List<SqlBuilder.Seg> getSegs() {
        return segs;
    }

    private List<Object> getParams() {
        List<Object> list = new ArrayList<>();

        for (Seg seg : segs) {
            Object[] ps = seg.params;
            if (ps != null) {
                for (Object p : ps) {
                    list.add(p);
                }
            }
        }

        return list;
    }

    /**
     * Each unexpanded IN segment shows as " IN(?) " whatever the number of values. Plain segments
     * show their text.
     */
    String getMockSQL() {
        StringBuilder sb = new StringBuilder();

        for (Seg seg : segs) {
            String mockSql = seg.mockSQL();
            if (mockSql.charAt(0) != ' ') {
                sb.append(' ');
            }
            sb.append(mockSql);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getMockSQL() + "\n" + getParams();
    }

    public boolean isEmpty() {
        return segs.isEmpty();
    }

    /**
     * An inner class, so that isToTemp can put the builder's getMockSQL text into its error.
     */
    private class Seg {
        private boolean isIn;
        private boolean isInGenned;

        private String sqlPart;

        private Object[] params;

        void gen(DelegateConnection con) {
            // Guarded by isInGenned, so a second genSQLObject does not expand the same segment
            // again.
            if (!isIn || isInGenned) return;

            // The temp path needs both a large enough list and either permission for temp tables
            // on this thread or a database type with table variables. Table variables are checked
            // first.
            if (isToTemp() && (ThreadReadWriteContext.isAllowUseTempTable() || TableVariableUtil.allowUseTableVariable(con.getDBType()))) {
                DBRoute dbRoute = DBRoute.of(con.getRouteKey());
                if (TableVariableUtil.allowUseTableVariable(con.getDBType())) {
                    if (TableVariableUtil.isDMDbType(con.getDBType())) {
                        sqlPart = sqlPart + " IN (SELECT TV.COLUMN_VALUE FROM TABLE(?) as TV)";
                    } else {
                        sqlPart = sqlPart + " IN (SELECT COLUMN_VALUE FROM TABLE(?))";
                    }
                    // The whole value array becomes the single parameter bound to TABLE(?).
                    params = new Object[]{params};

                } else {
                    // The temp table is filled inside a required transaction. Only read-only
                    // failures are logged and fall back to one "?" per value, and any other
                    // failure propagates.
                    String field = sqlPart;
                    // The required transaction handle is closed by try-with-resources, whether the
                    // insert succeeds or fails.
                    try (TXHandle required = TX.required("ensure_with_tx")) {
                        if (PKTempTableConfig.isNewVersion()) {
                            AbstractPKTempTable tempTable;
                            // The type of the first value chooses the table. String values go to
                            // the string table, and Long or Integer values to the long table.
                            if (params[0] instanceof String) {
                                tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
                                tempTable.insert(Arrays.asList(params));
                            } else {
                                tempTable = PKTempTableServiceFactory.getService(dbRoute).createPKLong(true);
                                tempTable.insert(Arrays.asList(params));
                            }
                            // The version filter restricts the subquery to the rows inserted under
                            // this table's current version.
                            sqlPart = sqlPart + " IN (SELECT FID FROM " + tempTable.getName() + " WHERE " + tempTable.getVersionFieldName() + " = " + tempTable.getVersion() + ")";
                            // The temp table is registered on the connection as a statement
                            // resource.
                            con.__addStmtResource(tempTable);
                        } else {
                            PKTempTable tempTable;
                            if (params[0] instanceof String) {
                                tempTable = PKTempTable.createPKBigString(dbRoute);
                                tempTable.insert(Arrays.asList(params));
                            } else {
                                tempTable = PKTempTable.createPKLong(dbRoute);
                                tempTable.insert(Arrays.asList(params));
                            }
                            sqlPart = sqlPart + " IN (SELECT FID FROM " + tempTable.getTable() + ")";
                            con.__addStmtResource(tempTable);
                        }
                        // Cleared only after a successful insert, so the values are not also bound
                        // as parameters.
                        params = null;
                    } catch (RuntimeException e) {
                        if (PKTempTableUtil.isReadOnlyException(e)) {
                            log.error("create tempTable error:", e);
                            StringBuilder stringBuilder = new StringBuilder(field);
                            stringBuilder.append(" IN (");
                            // params still holds the original values here, because it is cleared
                            // only on success.
                            for (int i = 0; i < params.length; i++) {
                                stringBuilder.append(i == 0 ? "?" : ",?");
                            }
                            stringBuilder.append(')');
                            sqlPart = stringBuilder.toString();
                        } else
                            throw e;
                    }
                }
            } else {
                // Plain expansion: three values for " fid" give " fid IN (?,?,?)".
                StringBuilder stringBuilder = new StringBuilder(sqlPart);
                stringBuilder.append(" IN (");
                for (int i = 0; i < params.length; i++) {
                    if (i == 0) {
                        stringBuilder.append('?');
                    } else {
                        stringBuilder.append(",?");
                    }
                }
                stringBuilder.append(')');
                sqlPart = stringBuilder.toString();
            }

            isInGenned = true;
        }

        boolean isToTemp() {
            // Setting orm.opt.in.enable to false turns the temp path off, and also skips the
            // empty-list and maximum-size checks below.
            if (!Boolean.parseBoolean(System.getProperty("orm.opt.in.enable", "true"))) {
                return false;
            }
            // An empty or null list is rejected, and the message includes the builder's mock SQL.
            if (params == null || params.length == 0) {
                throw new KDException(BosErrorCode.nullError, "in query params can not be null or empty." + getMockSQL());
            }
            int toTempSize;
            PKTempTableHint hint = PKTempTableHint.get();
            if (hint == null) {
                // Without a PKTempTableHint on the thread, the threshold comes from
                // orm.opt.in.threshold, defaulting to 1000.
                toTempSize = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "1000"));
            } else {
                toTempSize = hint.getThreshold();
            }
            int length = params.length;
            // The maximum-size check runs for every value type, before the type test.
            int maxSize = Integer.parseInt(System.getProperty("orm.opt.in.maxsize", "500000"));
            if (length > maxSize) {
                throw new KDException(BosErrorCode.bOS, "in query params length over the maximum:" + length + ">" + maxSize);
            }
            Object param = params[0];
            // For example, with the default threshold, 1001 Long values go to a temp table, while
            // 1001 BigDecimal values stay as placeholders.
            return params.length > toTempSize &&
                    (param instanceof Long || param instanceof Integer || param instanceof String);
        }

        @Override
        public String toString() {
            // Expanded or plain segments print their real text. Unexpanded IN segments print the
            // mock form.
            if (!isIn || isInGenned) return sqlPart;

            return mockSQL();
        }

        private String mockSQL() {
            if (isIn) {
                return sqlPart + " IN(?) ";
            } else {
                return sqlPart;
            }
        }

    }
}
