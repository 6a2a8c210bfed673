package kd.bos.orm.dataentity;

/**
 * The aggregate functions of an aggregate query: for each field ("sum(entry.qty)" or "count(id)")
 * the function, the property and its column alias in the query.
 */
public class AggregateFuncs {

    private final String[] funcs;
    private final String[] fields;
    private final String[] aliasFields;

    public AggregateFuncs(String[] funcs, String[] fields, String[] aliasFields) {
        this.funcs = funcs;
        this.fields = fields;
        this.aliasFields = aliasFields;
    }

    public String[] getFuncs() {
        return funcs;
    }

    public String[] getFields() {
        return fields;
    }

    public String[] getAliasFields() {
        return aliasFields;
    }
}
