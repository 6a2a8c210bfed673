package kd.bos.orm.query.multi;

/**
 * Builds the MultiQuery of a query parameter: one SQL joining the main entity's table with the
 * tables of the entries and references its fields, filters and order reach.
 */
public class MultiQueryBuilder {

    private final MultiQueryParameter mp;

    public MultiQueryBuilder(MultiQueryParameter mp) {
        this.mp = mp;
    }

    public MultiQuery build() {
        SingleQuery query = new SingleQuery(mp, null, null);
        return new MultiQuery(new SingleQuery[] { query }, query.getSelectFields(), mp.optimization, query.getCtx());
    }
}
