package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;

/**
 * The row metas an expression is compiled against: that of the row, and that of the second row.
 */
public class CompileContext {

	public final RowMeta rowMeta;
	public final RowMeta rowMeta2;

	public CompileContext(RowMeta rowMeta) {
		this(rowMeta, rowMeta);
	}

	public CompileContext(RowMeta rowMeta, RowMeta rowMeta2) {
		this.rowMeta = rowMeta;
		this.rowMeta2 = rowMeta2;
	}
}
