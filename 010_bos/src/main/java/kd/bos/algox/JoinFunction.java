/*
 * Base class for user join logic that merges one left row and one right row into a result row. The
 * left row meta is the inherited sourceRowMeta, and the right row meta has its own field.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction extends Function implements ResultAwarable {
  
  private static final long serialVersionUID = 1L;

  public abstract RowX join(RowX row1, RowX row2);

  private RowMeta rightSourceRowMeta;
  
  public void setLeftSourceRowMeta(RowMeta rowMeta) {
    setSourceRowMeta(rowMeta);
  }
  
  public void setRightSourceRowMeta(RowMeta rowMeta) {
    this.rightSourceRowMeta = rowMeta;
  }
  
  public RowMeta getRightSourceRowMeta() {
    return rightSourceRowMeta;
  }
  
  public RowMeta getLeftSourceRowMeta() {
    return this.getSourceRowMeta();
  }

}
