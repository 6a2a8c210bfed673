/*
 * Holds a statement's SQL text in a reusable StringBuilder together with an ordered list of
 * SqlParameter. The text and the list are built up or replaced independently, and the caller keeps
 * placeholders and parameters in step.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 此类<STRONG>关心</STRONG>占位符。
 * <p>
 * 执行此对象之前，<STRONG>应</STRONG>保证sql正确。
 */

public class SqlObject {

    private final StringBuilder sql = new StringBuilder(128);
    private final List<SqlParameter> params = new ArrayList<SqlParameter>();

    public SqlObject() {
    }

    public SqlObject(String sql, SqlParameter[] params) {
        setSql(sql);
        setParams(params);
    }

    public String getSql() {
        return sql.toString();
    }

    /**
     * Trims the last len characters, for example a trailing ", " with len 2. A len greater than
     * the current length throws.
     */
    public void removeLast(int len) {
        sql.setLength(sql.length() - len);
    }

    public final void setSql(String sql) {
        this.sql.setLength(0); // reuse memory
        if (sql != null) {
            this.sql.append(sql);
        }
    }

    /**
     * Returns a new array on each call, so changing that array does not change the held list.
     */
    public SqlParameter[] getParams() {
        return params.toArray(new SqlParameter[params.size()]);
    }

    /**
     * A null or empty array simply leaves the list empty.
     */
    public final void setParams(SqlParameter[] params) {
        this.params.clear();
        if (params != null && params.length > 0) {
            this.params.addAll(Arrays.asList(params));
        }
    }

    public SqlObject appendSql(char ch) {
        sql.append(ch);
        return this;
    }

    public SqlObject appendSql(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlObject addParam(SqlParameter sp) {
        this.params.add(sp);
        return this;
    }


    public void clearParams() {
        this.params.clear();
    }

    @Override
    public String toString() {
        return sql + params.toString();
    }

}
