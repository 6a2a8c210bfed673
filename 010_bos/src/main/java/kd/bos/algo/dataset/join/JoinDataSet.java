/*
 * Builds an outer join of two inputs. The constructor resolves the key field pairs to column
 * indexes and ascending order items for each side. It also compiles each side's select expressions
 * into calcs, and their fields, left ones first, form the output row meta. createIterator stores
 * the right input, then hands the streaming left rows, both sets of key columns, the right store
 * and makeTargetRow to NotInnerNestJoinResult, which uses makeTargetRow to build each output row.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

/**
 * A join of two DataSets on key pairs. As it stands it does the outer joins: the right side is
 * stored and indexed, the left side streams past it, and unmatched rows get nulls for the other
 * side. InnerJoinDataSet does inner joins.
 */
public class JoinDataSet extends AbstractDataSet {

	private final JoinType joinType;
	private final int[] leftJoinOnColumns;
	private final int[] rightJoinOnColumns;
	private final OrderItem[] leftOrderItems;
	private final OrderItem[] rightOrderItems;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;

	public JoinDataSet(String name, AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super(name, leftDataSet, rightDataSet);
		this.joinType = builder.getJoinType();
		RowMeta leftMeta = leftDataSet.getRowMeta();
		RowMeta rightMeta = rightDataSet.getRowMeta();
		String[] leftKeys = builder.getLeftJoinFields();
		String[] rightKeys = builder.getRightJoinFields();
		leftJoinOnColumns = new int[leftKeys.length];
		rightJoinOnColumns = new int[rightKeys.length];
		leftOrderItems = new OrderItem[leftKeys.length];
		rightOrderItems = new OrderItem[rightKeys.length];
		// The loop runs over the left keys and reads rightKeys[i] at the same index, so both key
		// arrays must have equal length; the builder's on() adds the fields in pairs, which keeps
		// them equal.
		for (int i = 0; i < leftKeys.length; i++) {
			leftJoinOnColumns[i] = leftMeta.getFieldIndex(leftKeys[i]);
			rightJoinOnColumns[i] = rightMeta.getFieldIndex(rightKeys[i]);
			leftOrderItems[i] = new OrderItem(leftMeta.getFieldAlias(leftJoinOnColumns[i]), true);
			rightOrderItems[i] = new OrderItem(rightMeta.getFieldAlias(rightJoinOnColumns[i]), true);
		}
		List<Field> fields = new ArrayList<>();
		// Left calcs are compiled first, so left fields come first in the output meta, and
		// makeTargetRow writes left values from index 0 and right values from offset
		// leftCalcs.length.
		leftCalcs = selectCalcs(leftMeta, builder.getLeftSelects(), fields);
		rightCalcs = selectCalcs(rightMeta, builder.getRightSelects(), fields);
		this.rowMeta = new RowMeta(fields.toArray(new Field[0]));
	}

	private static Calc[] selectCalcs(RowMeta meta, String[] selects, List<Field> fields) {
		ExprParser parser = new ExprParser(meta);
		// A null select list keeps every field of that side, because the builder returns null when
		// select was never called.
		Alias[] aliases = parser.transformAlias(parser.parse(selects == null ? meta.getFieldNames() : selects));
		for (Alias alias : aliases) {
			fields.add(new Field(alias.getAlias(), alias.getDataType()));
		}
		return CalcCompiler.compile(meta, aliases);
	}

	public AbstractDataSet getLeftDataSet() {
		return getInput(0);
	}

	public AbstractDataSet getRightDataSet() {
		return getInput(1);
	}

	public int[] getLeftJoinOnColumns() {
		return leftJoinOnColumns;
	}

	public int[] getRightJoinOnColumns() {
		return rightJoinOnColumns;
	}

	public OrderItem[] getLeftOrderItems() {
		return leftOrderItems;
	}

	public OrderItem[] getRightOrderItems() {
		return rightOrderItems;
	}

	/**
	 * The output row of a left and a right row; a missing side gives nulls.
	 */
	public Row makeTargetRow(Row left, Row right) {
		Object[] values = new Object[leftCalcs.length + rightCalcs.length];
		// The null check sits in the loop condition, so a missing left row leaves its slots null.
		// Example: with 2 left calcs, 3 right calcs and a null left row, values is [null, null,
		// r0, r1, r2].
		for (int i = 0; left != null && i < leftCalcs.length; i++) {
			values[i] = leftCalcs[i].execute(left, null);
		}
		for (int i = 0; right != null && i < rightCalcs.length; i++) {
			values[leftCalcs.length + i] = rightCalcs[i].execute(right, null);
		}
		return RowFactory.createRow(rowMeta, values);
	}

	/**
	 * makeTargetRow for a join run with the right side outer.
	 */
	public Row makeTargetRowX(Row right, Row left) {
		return makeTargetRow(left, right);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet left = getLeftDataSet();
		AbstractDataSet right = getRightDataSet();
		// ensureStore is called before the right side's store is read below.
		right.ensureStore();
		// LEFT maps to Outter, which keeps unmatched streamed left rows, and RIGHT maps to Inner,
		// which keeps unmatched stored right rows; every other join type maps to Both.
		NotInnerType nit = joinType == JoinType.LEFT ? NotInnerType.Outter
				: joinType == JoinType.RIGHT ? NotInnerType.Inner : NotInnerType.Both;
		return new NotInnerNestJoinResult(left.innerIterator(), leftJoinOnColumns, right.getStore(), right.getRowMeta(),
				rightJoinOnColumns, this::makeTargetRow, nit);
	}

	@Override
	public void realClose() {
	}
}
