/*
 * Reads tenants and their accounts straight from the management centre's database, with every read
 * going through the query helper. Each query opens its own connection from system properties, runs
 * one prepared statement and passes every row to a RowReader callback. Any failure along the way,
 * including one thrown inside the callback, comes out as a single KDException.
 */
package kd.bos.dc.mc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;

/**
 * Tenants and accounts from the management centre's database (mcdburl_ksql, mcdbdriver_ksql,
 * mcdbuser_ksql, mcdbpassword_ksql): table t_mc_tenant with fnumber, fname and fdata, the
 * tenant's accounts as JSON in the form of the settings' mc.tenant.&lt;number&gt;.data.
 */
public class LoginMCServiceDbImpl implements LoginMCService {

    @Override
    public List<TenantInfo> getAllTenants() {
        List<TenantInfo> ret = new ArrayList<>();
        // If fnumber is null, trim throws inside the row callback. query then catches that and
        // reports it as a KDException, like any other failure.
        query("select fnumber, fname from t_mc_tenant", null, rs -> ret.add(new TenantInfo(rs.getString(1).trim(), rs.getString(2))));
        return ret;
    }

    @Override
    public List<Account> getAccounts(String tenantId) {
        List<Account> ret = new ArrayList<>();
        // Every matching row is read, so several rows with the same fnumber add all their accounts
        // in order. An unknown tenant matches no row and returns an empty list.
        query("select fdata from t_mc_tenant where fnumber = ?", tenantId, rs -> {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = JSONUtils.cast(rs.getString(1), List.class, true);
            for (Map<String, Object> a : list) {
                Account account = MCApiUtil.getAccount(a);
                account.setTenantId(tenantId);
                ret.add(account);
            }
        });
        return ret;
    }

    /**
     * Lets row callbacks throw checked exceptions, such as SQLException or JSON parse errors.
     * query wraps them all the same way.
     */
    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rs) throws Exception;
    }

    /**
     * Opens a new connection on every call, with no pooling. Try-with-resources closes the result
     * set, then the statement, then the connection, even when reading fails.
     */
    private static void query(String sql, String param, RowReader reader) {
        Properties p = MCDBUtil.getDBProperties(System.getProperty("mcdbdriver_ksql"), System.getProperty("mcdburl_ksql"));
        // A missing user or password property becomes an empty string, not null, so setProperty
        // does not throw.
        p.setProperty("username", System.getProperty("mcdbuser_ksql", ""));
        p.setProperty("password", System.getProperty("mcdbpassword_ksql", ""));
        try (Connection con = MCDBUtil.getConnection(p); PreparedStatement ps = con.prepareStatement(sql)) {
            // A null param means the SQL has no placeholder to bind. getAllTenants passes null,
            // and getAccounts binds the tenant id to its one "?".
            if (param != null) {
                ps.setString(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        } catch (Exception e) {
            // Connection, SQL and row-reading failures all become loginMCServerFailed, with the
            // cause kept and its message prefixed "mc database: ".
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, new Object[] { "mc database: " + e.getMessage() });
        }
    }
}
