/*
 * Base class for user co-group logic, which receives both sides' rows and a collector. The left
 * row meta reuses the inherited sourceRowMeta field, while the right row meta lives in its own
 * field.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction extends Function implements ResultAwarable {

  private static final long serialVersionUID = 1L;

  public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> rigth, Collector out);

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
