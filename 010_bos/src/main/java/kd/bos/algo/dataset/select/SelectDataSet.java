/*
 * Parses the select strings against the input row meta into aliased expressions and compiles them
 * to calcs. Each calc is evaluated lazily on each input row as the row is read. The output fields
 * follow the select order.
 */
package kd.bos.algo.dataset.select;

import java.util.Iterator;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

/**
 * One output column per select expression, named by its alias (a field keeps its name).
 */
public class SelectDataSet extends AbstractDataSet {

	private final Calc[] calcs;

	public SelectDataSet(AbstractDataSet dataSet, String[] fields) {
		super("Select", dataSet);
		RowMeta inner = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(inner);
		// transformAlias gives every expression an output name. The same alias array drives both
		// the field list and the calcs, so column i of the meta always matches calcs[i].
		Alias[] aliases = parser.transformAlias(parser.parse(fields));
		Field[] targetFields = new Field[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			targetFields[i] = new Field(aliases[i].getAlias(), aliases[i].getDataType());
		}
		this.rowMeta = new RowMeta(targetFields);
		this.calcs = CalcCompiler.compile(inner, aliases);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		final Iterator<Row> iter = getInput(0).innerIterator();
		return new InnerRowIterator() {
			@Override
			protected boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			protected Row _next() {
				Row row = iter.next();
				// A fresh value array is made for each row, one slot per select expression in
				// select order.
				Object[] values = new Object[calcs.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = calcs[i].execute(row, null);
				}
				return RowFactory.createRow(rowMeta, values);
			}
		};
	}

	@Override
	public void realClose() {
	}
}
