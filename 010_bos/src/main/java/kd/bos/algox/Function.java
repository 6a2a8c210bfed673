/*
 * Serializable base for user functions. sourceRowMeta carries the input schema, and
 * JoinDataSetX.withFunc and the co-group setters fill it in.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class Function implements Serializable {
  protected RowMeta sourceRowMeta;

  public RowMeta getSourceRowMeta() {
    return sourceRowMeta;
  }

  public void setSourceRowMeta(RowMeta sourceRowMeta) {
    this.sourceRowMeta = sourceRowMeta;
  }
}
