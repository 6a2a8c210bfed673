/*
 * Builds a co-group node over two inputs. The constructor casts both sources to AbstractDataSetX
 * and hands their row metadata to the user function. on() collects key field pairs, and the
 * function's result row meta becomes this node's schema.
 */
package kd.bos.algox;

import java.util.ArrayList;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JobContext;

public class CoGroupDataSetX extends AbstractDataSetX {
  
  private AbstractDataSetX leftDataSet; 
  private AbstractDataSetX rightDataSet;
  
  /**
   * Holds (left field, right field) pairs in call order; names are not checked against either
   * schema here.
   */
  private ArrayList<Tuple2<String, String>> onList = new ArrayList<>(); 
  private CoGroupFunction func;
  
  public CoGroupDataSetX(JobContext context, DataSetX source1, DataSetX source2, CoGroupFunction func) {
    super(context, source1, source2);
    // A source that is not an AbstractDataSetX fails here with ClassCastException.
    this.leftDataSet = (AbstractDataSetX)source1;
    this.rightDataSet = (AbstractDataSetX)source2;
    
    func.setLeftSourceRowMeta(leftDataSet.getRowMeta());
    func.setRightSourceRowMeta(rightDataSet.getRowMeta());
    this.func = func;
  }
  
  public CoGroupDataSetX on(String leftField, String rightField) {
    onList.add(new Tuple2<>(leftField, rightField));
    return this;
  }

  public ArrayList<Tuple2<String, String>> getOnList() {
    return onList;
  }
  
  public CoGroupFunction getFunc() {
    return func;
  }

  @Override
  protected RowMeta createRowMeta() {
    return func.getResultRowMeta();
  }

}
