package kd.bos.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;

/**
 * Translates KSQL, the platform's database-neutral SQL, into the SQL of a database kind. SQL whose
 * leading comments hold the dialect marker is the database's own and passes unchanged (less the
 * marker; on MySQL its table names in lower case). For MySQL and PostgreSQL (and Gauss, a PostgreSQL): the catalog views KSQL_USERTABLES
 * (KSQL_TABNAME), KSQL_USERCOLUMNS (KSQL_COL_TABNAME, KSQL_TABNAME, KSQL_COL_NAME) and
 * KSQL_INDEXES (KSQL_TABNAME, KSQL_INDNAME) of the current schema, their names upper case and
 * compared upper case; SELECT TOP n[, offset]; FROM DUAL (left out on PostgreSQL); ISNULL(a, b) (COALESCE); DATEADD(date, seconds);
 * the column types DATETIME, NVARCHAR, NCHAR, NTEXT and NCLOB; ALTER
 * TABLE t ADD (columns); [quoted] names; the procedures P_ALTERPK, P_DROPIDX and P_MODIFYOBJECTNAME; SHOW TABLES;
 * IF NOT EXISTS (SELECT ... KSQL_USERTABLES ...) CREATE TABLE t (...) as CREATE TABLE IF NOT EXISTS t (...). For
 * MySQL the table names in lower case (as MySQL with lower_case_table_names=1 makes them), and the catalog
 * views list only such tables. The other kinds get the statement as it is.
 */
public final class KSqlTranslator {
    public static final String DIALECT_PREFIX = "/*dialect*/";

    private static final Set<String> VIEW_COLUMNS = new HashSet<>(
            Arrays.asList("KSQL_TABNAME", "KSQL_COL_TABNAME", "KSQL_COL_NAME", "KSQL_INDNAME"));
    private static final Set<String> CLAUSE_WORDS = new HashSet<>(Arrays.asList("WHERE", "ORDER", "GROUP",
            "HAVING", "LIMIT", "JOIN", "LEFT", "RIGHT", "INNER", "FULL", "CROSS", "ON", "UNION", "AS"));
    private static final Set<String> TABLE_WORDS = new HashSet<>(Arrays.asList("FROM", "JOIN", "UPDATE", "INTO", "TABLE"));

    private KSqlTranslator() {
    }

    public static String translate(String sql, int dbType) {
        if (sql == null) {
            return null;
        }
        List<Token> tokens = tokenize(sql);
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.type == Token.COMMENT && DIALECT_PREFIX.equals(t.getOrgValue())) {
                tokens.remove(i);
                BitSet tables = dbType == DbType.MYSQL ? tableNames(tokens) : new BitSet();
                StringBuilder out = new StringBuilder(sql.length());
                for (int j = 0; j < tokens.size(); j++) {
                    out.append(tables.get(j) ? tokens.get(j).getOrgValue().toLowerCase() : tokens.get(j).getOrgValue());
                }
                return out.toString();
            }
            if (t.type != Token.COMMENT && t.type != Token.WHITESPACE) {
                break;
            }
        }
        boolean pg = dbType == DbType.POSTGRESQL || dbType == DbType.GS;
        if (!pg && dbType != DbType.MYSQL) {
            return sql;
        }
        int first = nextSignificant(tokens, 0);
        if (first == -1) {
            return sql;
        }
        Token cmd = tokens.get(first);
        if (cmd.is(Token.IDENTIFIER, "exec") || cmd.is(Token.IDENTIFIER, "execute")) {
            String proc = procedure(tokens, first, pg);
            if (proc != null) {
                return proc;
            }
        }
        int not = nextSignificant(tokens, first + 1);
        if (cmd.is(Token.IDENTIFIER, "if") && not != -1 && tokens.get(not).is(Token.IDENTIFIER, "not")) {
            // IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES ...) CREATE TABLE t (...): CREATE TABLE IF NOT EXISTS t (...)
            for (int i = not, d = 0; i < tokens.size(); i++) {
                String v = tokens.get(i).type == Token.OPERATOR ? tokens.get(i).value : "";
                if ("(".equals(v)) {
                    d++;
                } else if (")".equals(v) && --d == 0) {
                    String create = translate(join(tokens, i + 1, tokens.size()).trim(), dbType);
                    if (create.regionMatches(true, 0, "CREATE TABLE ", 0, 13)) {
                        return create.substring(0, 13) + "IF NOT EXISTS " + create.substring(13);
                    }
                    break;
                }
            }
        }
        if (pg && cmd.is(Token.IDENTIFIER, "show")) {
            int n = nextSignificant(tokens, first + 1);
            if (n != -1 && tokens.get(n).is(Token.IDENTIFIER, "tables")) {
                return "SELECT tablename FROM pg_tables WHERE schemaname = current_schema()";
            }
        }
        boolean ddl = cmd.is(Token.IDENTIFIER, "create") || cmd.is(Token.IDENTIFIER, "alter");
        StringBuilder out = new StringBuilder(sql.length() + 64);
        String limit = null;
        int topAt = cmd.is(Token.IDENTIFIER, "select") ? nextSignificant(tokens, first + 1) : -1;
        boolean alterAdd = false;
        int addDepth = -1;
        int depth = 0;
        BitSet tables = pg ? new BitSet() : tableNames(tokens);
        BitSet dateComma = new BitSet();
        BitSet dateClose = new BitSet();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            String upper = t.value.toUpperCase();
            if (dateComma.get(i) || dateClose.get(i)) {
                // the arguments trimmed, as DATEADD(date, seconds) has them
                while (Character.isWhitespace(out.charAt(out.length() - 1))) {
                    out.setLength(out.length() - 1);
                }
                if (dateClose.get(i)) {
                    out.append(pg ? ") * INTERVAL '1 second')" : ") SECOND)");
                    continue;
                }
                out.append(pg ? " + (" : ", INTERVAL (");
                i = nextSignificant(tokens, i + 1) - 1;
                continue;
            }
            if (t.type == Token.OPERATOR && "(".equals(t.value)) {
                depth++;
                if (addDepth == depth) {
                    continue;
                }
            } else if (t.type == Token.OPERATOR && ")".equals(t.value)) {
                if (addDepth == depth) {
                    addDepth = -1;
                    depth--;
                    continue;
                }
                depth--;
            } else if (addDepth == depth && t.type == Token.OPERATOR && ",".equals(t.value)) {
                out.append(", ADD COLUMN");
                continue;
            }
            if (t.type != Token.IDENTIFIER) {
                out.append(t.getOrgValue());
                continue;
            }
            int open = nextSignificant(tokens, i + 1);
            if (pg && "FROM".equals(upper) && open != -1 && tokens.get(open).is(Token.IDENTIFIER, "dual")) {
                i = open;
                continue;
            }
            if (open != -1 && "(".equals(tokens.get(open).value) && "ISNULL".equals(upper)) {
                out.append("COALESCE");
                continue;
            }
            if (open != -1 && "(".equals(tokens.get(open).value) && "DATEADD".equals(upper)) {
                int comma = -1;
                int close = -1;
                for (int j = open + 1, d = 0; j < tokens.size() && close == -1; j++) {
                    String v = tokens.get(j).type == Token.OPERATOR ? tokens.get(j).value : "";
                    if ("(".equals(v)) {
                        d++;
                    } else if (")".equals(v) && d-- == 0) {
                        close = j;
                    } else if (",".equals(v) && d == 0 && comma == -1) {
                        comma = j;
                    }
                }
                if (comma != -1 && close != -1) {
                    // the arguments are translated in place as the loop goes on
                    out.append(pg ? "(" : "DATE_ADD(");
                    dateComma.set(comma);
                    dateClose.set(close);
                    i = nextSignificant(tokens, open + 1) - 1;
                    continue;
                }
            }
            if (i == topAt && "TOP".equals(upper)) {
                int n = nextSignificant(tokens, i + 1);
                if (n != -1 && tokens.get(n).type == Token.NUMBER) {
                    limit = tokens.get(n).value;
                    int c = nextSignificant(tokens, n + 1);
                    int m = c == -1 || !",".equals(tokens.get(c).value) ? -1 : nextSignificant(tokens, c + 1);
                    if (m != -1 && tokens.get(m).type == Token.NUMBER) {
                        // "TOP 10,0fid" lexes the offset and the first column as one token
                        String v = tokens.get(m).value;
                        int digits = 0;
                        while (digits < v.length() && Character.isDigit(v.charAt(digits))) {
                            digits++;
                        }
                        limit += " OFFSET " + v.substring(0, digits);
                        if (digits < v.length()) {
                            out.append(v.substring(digits));
                            i = m;
                            continue;
                        }
                        n = m;
                    }
                    i = n + 1 < tokens.size() && tokens.get(n + 1).type == Token.WHITESPACE ? n + 1 : n;
                    continue;
                }
            }
            if (ddl && cmd.is(Token.IDENTIFIER, "alter") && "ADD".equals(upper)) {
                alterAdd = true;
                int n = nextSignificant(tokens, i + 1);
                if (pg && n != -1 && "(".equals(tokens.get(n).value)) {
                    out.append("ADD COLUMN");
                    addDepth = depth + 1;
                    continue;
                }
            }
            if (ddl && (depth > 0 || alterAdd)) {
                String type = columnType(upper, pg);
                if (type != null) {
                    out.append(type);
                    continue;
                }
            }
            String view = catalogView(upper, pg);
            if (view != null && (open == -1 || !".".equals(tokens.get(open).value))) {
                out.append('(').append(view).append(')');
                int n = nextSignificant(tokens, i + 1);
                if (n == -1 || tokens.get(n).type != Token.IDENTIFIER
                        || (CLAUSE_WORDS.contains(tokens.get(n).value.toUpperCase())
                        && !"AS".equalsIgnoreCase(tokens.get(n).value))) {
                    out.append(' ').append(t.value);
                }
                continue;
            }
            out.append(pg ? quotePG(t) : tables.get(i) ? quoteMySQL(t).toLowerCase() : quoteMySQL(t));
            if (VIEW_COLUMNS.contains(upper)) {
                i = upperOperand(tokens, i, out);
            }
        }
        if (limit != null) {
            out.append(" LIMIT ").append(limit);
        }
        return out.toString();
    }

    /**
     * A quoted name that is no plain identifier (an alias such as "entry.qty" or [entry.qty]) is
     * double-quoted on PostgreSQL; other names go unquoted.
     */
    private static String quotePG(Token t) {
        return !t.value.matches("\\w+") && t.getOrgValue().startsWith("\"") ? t.getOrgValue()
                : !t.value.matches("[\\w$]+") && t.getOrgValue().startsWith("[") ? '"' + t.value + '"' : t.value;
    }

    private static String quoteMySQL(Token t) {
        return t.getOrgValue().startsWith("[") ? '`' + t.value + '`' : t.getOrgValue();
    }

    /**
     * After a catalog view column: "= x", "like x" or "<> x" with x a parameter or a literal is
     * written as "= UPPER(x)". Returns the index of the last token used.
     */
    private static int upperOperand(List<Token> tokens, int i, StringBuilder out) {
        int op = nextSignificant(tokens, i + 1);
        if (op == -1) {
            return i;
        }
        Token o = tokens.get(op);
        boolean isOp = (o.type == Token.OPERATOR && ("=".equals(o.value) || "<>".equals(o.value) || "!=".equals(o.value)))
                || o.is(Token.IDENTIFIER, "like");
        int v = isOp ? nextSignificant(tokens, op + 1) : -1;
        if (v == -1 || (tokens.get(v).type != Token.PARAMETER && tokens.get(v).type != Token.STRING)) {
            return i;
        }
        out.append(' ').append(o.value).append(" UPPER(").append(tokens.get(v).getOrgValue()).append(')');
        return v;
    }

    private static String catalogView(String name, boolean pg) {
        switch (name) {
            case "KSQL_USERTABLES":
                return pg ? "SELECT UPPER(tablename) KSQL_TABNAME FROM pg_tables WHERE schemaname = current_schema()"
                        : "SELECT UPPER(TABLE_NAME) KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE' AND BINARY TABLE_NAME = LOWER(TABLE_NAME)";
            case "KSQL_USERCOLUMNS":
                return pg ? "SELECT UPPER(table_name) KSQL_COL_TABNAME, UPPER(table_name) KSQL_TABNAME, UPPER(column_name) KSQL_COL_NAME FROM information_schema.columns WHERE table_schema = current_schema()"
                        : "SELECT UPPER(TABLE_NAME) KSQL_COL_TABNAME, UPPER(TABLE_NAME) KSQL_TABNAME, UPPER(COLUMN_NAME) KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND BINARY TABLE_NAME = LOWER(TABLE_NAME)";
            case "KSQL_INDEXES":
                return pg ? "SELECT UPPER(tablename) KSQL_TABNAME, UPPER(indexname) KSQL_INDNAME FROM pg_indexes WHERE schemaname = current_schema()"
                        : "SELECT DISTINCT UPPER(TABLE_NAME) KSQL_TABNAME, UPPER(INDEX_NAME) KSQL_INDNAME FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND BINARY TABLE_NAME = LOWER(TABLE_NAME)";
            default:
                return null;
        }
    }

    private static String columnType(String name, boolean pg) {
        switch (name) {
            case "DATETIME":
                return pg ? "TIMESTAMP" : "DATETIME";
            case "NVARCHAR":
                return "VARCHAR";
            case "NCHAR":
                return "CHAR";
            case "NTEXT":
            case "NCLOB":
                return pg ? "TEXT" : "LONGTEXT";
            default:
                return null;
        }
    }

    /**
     * EXEC P_ALTERPK 'pk', 'table', 'columns', 'flag', EXEC P_DROPIDX 'index', 'table' and EXEC
     * P_MODIFYOBJECTNAME '', 'table', 'new name', 'OBJECT', '' (a table renamed), the table names in lower case;
     * null for any other procedure.
     */
    private static String procedure(List<Token> tokens, int first, boolean pg) {
        int n = nextSignificant(tokens, first + 1);
        if (n == -1) {
            return null;
        }
        String name = tokens.get(n).value.toUpperCase();
        List<String> args = new ArrayList<>(4);
        for (int i = n + 1; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.type == Token.STRING) {
                String s = t.getOrgValue();
                args.add(s.substring(1, s.length() - 1).replace("''", "'").trim());
            }
        }
        if ("P_ALTERPK".equals(name) && args.size() >= 3) {
            return "ALTER TABLE " + args.get(1).toLowerCase() + " ADD CONSTRAINT " + args.get(0) + " PRIMARY KEY (" + args.get(2) + ")";
        }
        if ("P_DROPIDX".equals(name) && args.size() >= 2) {
            return pg ? "DROP INDEX " + args.get(0) : "DROP INDEX " + args.get(0) + " ON " + args.get(1).toLowerCase();
        }
        if ("P_MODIFYOBJECTNAME".equals(name) && args.size() >= 4 && "OBJECT".equalsIgnoreCase(args.get(3))) {
            // the names in any letter case, as the tables are made (lower case)
            String from = args.get(1).toLowerCase();
            String to = args.get(2).toLowerCase();
            return pg ? "ALTER TABLE " + from + " RENAME TO " + to : "RENAME TABLE " + from + " TO " + to;
        }
        return null;
    }

    /**
     * The tokens that name a table: after FROM, JOIN, UPDATE, INTO or TABLE (past IF [NOT] EXISTS and a schema's
     * name before "."), after a comma of a FROM list and after CREATE INDEX's ON; and such a name before "." where
     * it qualifies a column.
     */
    private static BitSet tableNames(List<Token> tokens) {
        BitSet tables = new BitSet();
        BitSet fromList = new BitSet();
        int first = nextSignificant(tokens, 0);
        boolean create = first != -1 && tokens.get(first).is(Token.IDENTIFIER, "create");
        boolean tableNext = false;
        boolean index = false;
        int depth = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            String upper = t.value.toUpperCase();
            if (t.type != Token.IDENTIFIER) {
                if ("(".equals(t.value)) {
                    depth++;
                } else if (")".equals(t.value) && depth > 0) {
                    fromList.clear(depth--);
                }
                if (t.type != Token.WHITESPACE && t.type != Token.COMMENT && !".".equals(t.value)) {
                    tableNext = ",".equals(t.value) && fromList.get(depth);
                }
                continue;
            }
            int next = nextSignificant(tokens, i + 1);
            boolean schema = next != -1 && ".".equals(tokens.get(next).value);
            boolean table = tableNext && !schema && !"IF".equals(upper) && !"NOT".equals(upper) && !"EXISTS".equals(upper);
            tables.set(i, table);
            tableNext = TABLE_WORDS.contains(upper) || (tableNext && !table) || (index && "ON".equals(upper));
            index |= create && "INDEX".equals(upper);
            if ("FROM".equals(upper)) {
                fromList.set(depth);
            } else if (CLAUSE_WORDS.contains(upper) && !"AS".equals(upper)) {
                fromList.clear(depth);
            }
        }
        Set<String> names = new HashSet<>();
        tables.stream().forEach(i -> names.add(tokens.get(i).value.toUpperCase()));
        for (int i = 0; i < tokens.size(); i++) {
            // a table's own name qualifying a column, as the table
            if (tokens.get(i).type == Token.IDENTIFIER && names.contains(tokens.get(i).value.toUpperCase())) {
                int next = nextSignificant(tokens, i + 1);
                if (next != -1 && ".".equals(tokens.get(next).value)) {
                    tables.set(i);
                }
            }
        }
        return tables;
    }

    private static List<Token> tokenize(String sql) {
        Lexer lexer = new Lexer(sql, false);
        List<Token> tokens = new ArrayList<>();
        for (Token t = lexer.next(); t.type != Token.EOF; t = lexer.next()) {
            tokens.add(t);
        }
        return tokens;
    }

    private static int nextSignificant(List<Token> tokens, int from) {
        for (int i = from; i < tokens.size(); i++) {
            int type = tokens.get(i).type;
            if (type != Token.WHITESPACE && type != Token.COMMENT) {
                return i;
            }
        }
        return -1;
    }

    private static String join(List<Token> tokens, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(tokens.get(i).getOrgValue());
        }
        return sb.toString();
    }
}
