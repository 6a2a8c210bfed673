/*
 * Lexes a SQL statement with the KSQL lexer to classify it as a read, a write or DDL. It also
 * collects the table the statement mainly touches, plus any tables joined in a select.
 * parseRWTableInfo is the only way to build an instance. It memoizes results in a per-thread LRU
 * map keyed by the exact SQL text, whose capacity comes from a system property read once at class
 * load. Table names are lowercased and stripped of square brackets.
 */
package kd.bos.db.tx;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * Extracts the main table and the involved tables of a SQL statement; results are cached per thread.
 */
public class RWTableInfo {

    /**
     * Stays null when no table is found, as for DDL or an insert whose next token is not into.
     */
    private String mainTable;
    private Set<String> allTables = new HashSet<>();
    private boolean writedSQL = true; // false only for select
    private boolean isDDL = false;

    /**
     * Default capacity of each thread's cache; the xdb.sql.rwtable.cache.size property replaces it
     * only when all digits, so "2048" is used while "2k" or "-1" keeps 1024.
     */
    private static int sql_rwtable_cache_size = 1024;

    static {
        String size = System.getProperty("xdb.sql.rwtable.cache.size");
        if (size != null && size.matches("\\d+"))
            sql_rwtable_cache_size = Integer.parseInt(size);
    }

    /**
     * The withInitial lambda runs once per thread, so each thread gets a separate map and no
     * thread sees another's cached instances.
     */
    private static ThreadLocal<Map<String, RWTableInfo>> threadCacheMap = ThreadLocal
            .withInitial(() -> new LRUCacheMap<>(sql_rwtable_cache_size));

    public String getMainTable() {
        return mainTable;
    }

    /**
     * Returns the set held by the cached instance, so changing it also changes what later lookups
     * of the same SQL on this thread return.
     */
    public Set<String> getAllTables() {
        return allTables;
    }

    /**
     * Only a leading select makes writedSQL false; any other first keyword is either DML or
     * counted as DDL.
     */
    public boolean isWritedSQL() {
        // for DDL return true
        return writedSQL || isDDL;
    }

    public static RWTableInfo parseRWTableInfo(String sql) {
        // The same SQL string on the same thread is lexed once until evicted from the LRU map. By
        // the Map contract, a lexer failure records no entry and is rethrown wrapped as a runtime
        // exception.
        return threadCacheMap.get().computeIfAbsent(sql, k -> {
            try {
                RWTableInfo ret = new RWTableInfo();
                ret.writedSQL = true;

                Lexer lexer = new Lexer(sql, true);
                Token t;
                // Skips leading comment and whitespace tokens, so t is the command keyword.
                for (t = lexer.next(); t.type == Token.COMMENT || t.type == Token.WHITESPACE; t = lexer.next())
                    ;

                // 找到第一个token,可以是ddl
                String cmd = t.value.toLowerCase();
                // Any first keyword besides select, update, insert and delete, such as create or
                // alter, is classed as DDL.
                switch (cmd) {
                    case "select":
                        ret.isDDL = false;
                        ret.writedSQL = false;
                        break;
                    case "update":
                    case "insert":
                    case "delete":
                        ret.isDDL = false;
                        break;
                    default:
                        ret.isDDL = true;
                        break;
                }

                // 读取表名
                switch (cmd) {
                    case "select":
                        // Scans up to the EOF token. The token after each from becomes the
                        // main table, and a later from overwrites it. The token after each join is
                        // added to the involved tables.
                        do {
                            t = lexer.next();
                            if (t.type == Token.IDENTIFIER) {
                                String lv = t.value.toLowerCase();
                                if ("from".equals(lv)) {
                                    // 主表
                                    ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                                    ret.allTables.add(ret.mainTable);
                                } else if ("join".equals(lv)) {
                                    // 其他表
                                    ret.allTables.add(unwrapTableName(lexer.next().getOrgValue().toLowerCase()));
                                }
                            }
                        } while (t.type != Token.EOF);
                        break;
                    case "delete":
                        // Stops at the first from, taking the token after it, or at the first
                        // token that is not *, taking that token itself. Each break leaves only
                        // the do-while, and the break after the loop ends the case.
                        do {
                            t = lexer.next();
                            if (t.type == Token.IDENTIFIER && "from".equals(t.value.toLowerCase())) {
                                ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                                ret.allTables.add(ret.mainTable);
                                break;
                            } else {
                                // delete without from: the first token other than * is the table
                                String tableName = t.getOrgValue().toLowerCase();
                                if (!"*".equals(tableName)) {
                                    ret.mainTable = unwrapTableName(tableName);
                                    ret.allTables.add(ret.mainTable);
                                    break;
                                }
                            }
                        } while (t.type != Token.EOF);
                        break;
                    case "update":
                        // The very next token is taken as the table, so "update t1 set ..." yields
                        // t1.
                        ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                        ret.allTables.add(ret.mainTable);
                        break;
                    case "insert":
                        // Only "insert into name" is recognized; otherwise mainTable stays null
                        // and allTables stays empty.
                        t = lexer.next();
                        if ("into".equals(t.value.toLowerCase())) {
                            ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                            ret.allTables.add(ret.mainTable);
                        }
                        break;
                }

                return ret;
            } catch (Exception e) {
                throw KDExceptionKit.wrapRuntimeException(e);
            }
        });
    }

    /**
     * Strips one bracket pair by position, so "[t_bd]" becomes "t_bd"; a non-empty name is
     * required, since charAt(0) fails on an empty string.
     */
    private static String unwrapTableName(String tableName) {
        if (tableName.charAt(0) == '[')
            tableName = tableName.substring(1, tableName.length() - 1).trim();
        return tableName;
    }
}
