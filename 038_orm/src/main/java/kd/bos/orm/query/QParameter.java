package kd.bos.orm.query;

/**
 * A piece of SQL with its parameters, as a filter turns into; a full-text filter also keeps the
 * filter it was turned into (the ids the full-text index found).
 */
public class QParameter {

    private final String sql;
    private final Object[] parameters;
    private QContext ctx;
    private QFilter matchTransferQFilter;

    public QParameter(String sql, Object[] parameters) {
        this.sql = sql;
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setQContext(QContext ctx) {
        this.ctx = ctx;
    }

    public QFilter getMatchTransferQFilter() {
        return matchTransferQFilter;
    }

    public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
        this.matchTransferQFilter = matchTransferQFilter;
    }

    @Override
    public String toString() {
        return sql + " " + java.util.Arrays.toString(parameters);
    }
}
