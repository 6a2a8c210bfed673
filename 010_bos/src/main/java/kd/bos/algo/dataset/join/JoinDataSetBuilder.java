package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;

/**
 * Collects a join: its key pairs (on), the output fields of each side (select) and a hint;
 * finish() gives the joined DataSet. Without select, all fields of both sides are kept.
 */
public class JoinDataSetBuilder {

	private final AbstractDataSet left;
	private final AbstractDataSet right;
	private final JoinType joinType;
	private final List<String> leftJoinFields = new ArrayList<>();
	private final List<String> rightJoinFields = new ArrayList<>();
	private List<String> leftSelects;
	private List<String> rightSelects;
	private JoinHint joinHint = new JoinHint();

	public JoinDataSetBuilder(AbstractDataSet left, AbstractDataSet right, JoinType joinType) {
		this.left = left;
		this.right = right;
		this.joinType = joinType;
	}

	public JoinDataSetBuilder on(String leftField, String rightField) {
		leftJoinFields.add(leftField);
		rightJoinFields.add(rightField);
		return this;
	}

	/**
	 * Expressions over the left, then over the right side.
	 */
	public JoinDataSetBuilder select(String[] leftFields, String[] rightFields) {
		initSelects();
		if (leftFields != null) {
			leftSelects.addAll(List.of(leftFields));
		}
		if (rightFields != null) {
			rightSelects.addAll(List.of(rightFields));
		}
		return this;
	}

	/**
	 * Expressions over either side; one the left side can compute is taken from the left.
	 */
	public JoinDataSetBuilder select(String... fields) {
		initSelects();
		for (String field : fields) {
			try {
				new ExprParser(left.getRowMeta()).parse(field);
				leftSelects.add(field);
			} catch (AlgoException e) {
				new ExprParser(right.getRowMeta()).parse(field);
				rightSelects.add(field);
			}
		}
		return this;
	}

	private void initSelects() {
		if (leftSelects == null) {
			leftSelects = new ArrayList<>();
			rightSelects = new ArrayList<>();
		}
	}

	public JoinDataSetBuilder hint(JoinHint hint) {
		this.joinHint = hint;
		return this;
	}

	public JoinHint getJoinHint() {
		return joinHint;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public String[] getLeftJoinFields() {
		return leftJoinFields.toArray(new String[0]);
	}

	public String[] getRightJoinFields() {
		return rightJoinFields.toArray(new String[0]);
	}

	/**
	 * Null when select was not called.
	 */
	public String[] getLeftSelects() {
		return leftSelects == null ? null : leftSelects.toArray(new String[0]);
	}

	public String[] getRightSelects() {
		return rightSelects == null ? null : rightSelects.toArray(new String[0]);
	}

	public DataSet finish() {
		if (leftJoinFields.isEmpty()) {
			throw new AlgoException("Join needs on(leftField, rightField).");
		}
		if (joinType == JoinType.INNER) {
			return new InnerJoinDataSet(left, right, this);
		}
		return new JoinDataSet(joinType.name() + "Join", left, right, this);
	}
}
