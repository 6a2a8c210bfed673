/*
 * Passes through only those rows of a single input dataset for which a boolean expression
 * evaluates to true, keeping the input's columns unchanged. The condition is given either as an
 * expression tree or as a string with parameters. When an iterator is created, it is parsed or
 * resolved against the input row meta and compiled into a Calc. The returned iterator looks ahead
 * one row, so hasNext can be called repeatedly without losing rows.
 */
package kd.bos.algo.dataset.filter;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class FilterDataSet extends AbstractDataSet {

    private String expression;
    private Map<String, Object> params;
    private Expr expr;

    public FilterDataSet(AbstractDataSet dataSet, Expr expr) {
        super("Filter",dataSet);
        this.expr = expr;
        this.rowMeta = createTargetRowMeta();
    }

    public FilterDataSet(AbstractDataSet dataSet, String expr, Map<String, Object> params) {
        super("Filter",dataSet);
        this.expression = expr;
        this.params=params;
        this.rowMeta = createTargetRowMeta();
    }
    

    @Override
    public InnerRowIterator createIterator() {
    	checkClosed();
        AbstractDataSet inner = getInput(0);
        final Iterator<Row> iter = inner.innerIterator();
        RowMeta rowMeta = inner.getRowMeta();
        // The parsed or resolved tree replaces the field, so a later iterator on the same dataset
        // takes the resolve branch instead of reparsing the string.
        if(expr==null) {
        	expr = new ExprParser(rowMeta, params).parse(expression);
        } else {
        	expr = new ExprParser(rowMeta, params).resolve(expr);
        }
        final Calc calc = CalcCompiler.compile(rowMeta, expr);
        return new InnerRowIterator() {
            private Row current;

            @Override
            public boolean _hasNext() {
                // A matching row already fetched by an earlier call is still pending, so report it
                // again without consuming more input.
                if (current != null) {
                    return true;
                }
                while (iter.hasNext()) {
                    Row r = iter.next();
                    if (filterRow(calc, r)) {
                        current = r;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Row _next() {
                // Clearing current makes the next _hasNext pull a fresh row; if _hasNext was not
                // called first this returns null.
                Row result = current;
                current = null;
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected boolean filterRow(Calc calc, Row r) {
        // The compiled expression must yield a non-null Boolean for every row, or the cast or
        // unboxing fails.
        return (Boolean) calc.execute(r, null);
    }

    @Override
    public final RowMeta createTargetRowMeta() {
        // Filtering drops rows but never columns, so the output schema is the input's schema.
        return getInput(0).getRowMeta();
    }

	@Override
	public void realClose() {
	}

}
