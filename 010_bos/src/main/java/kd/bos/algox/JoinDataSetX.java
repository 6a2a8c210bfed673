/*
 * Builds a two-input join node. The constructor casts both sources to AbstractDataSetX, on()
 * collects key pairs, and select() resolves requested columns into JoinSelectedField entries
 * (side, name, index, alias). withFunc() and hint() optionally attach a row combiner and a join
 * hint. createRowMeta derives the schema: a function's result meta wins, then the selected fields,
 * and otherwise every left field followed by every right field. Names are resolved when select is
 * called, so unknown or malformed names throw AlgoException immediately.
 */
package kd.bos.algox;

import java.util.ArrayList;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.core.JoinSelectedField;

public class JoinDataSetX extends AbstractDataSetX {
  
  private JoinType joinType;
  private ArrayList<Tuple2<String, String>> onList = new ArrayList<>(); 
  private AbstractDataSetX leftDataSet; 
  private AbstractDataSetX rightDataSet;
  
  /**
   * Entry order follows select call order and becomes the output column order.
   */
  private ArrayList<JoinSelectedField> selectFields = new ArrayList<>();
  
  /**
   * Stays null unless hint() is called.
   */
  private JoinHint hint;
  
  private JoinFunction func;

  public JoinDataSetX(JobContext context, DataSetX source1, DataSetX source2, JoinType joinType) {
    super(context, source1, source2);
    this.leftDataSet = (AbstractDataSetX)source1;
    this.rightDataSet = (AbstractDataSetX)source2;
    this.joinType = joinType;
  }
  
  public JoinDataSetX on(String leftField, String rightField) {
    this.onList.add(new Tuple2<>(leftField, rightField));
    return this;
  }
  
  /**
   * A 'left.' or 'right.' prefix is stripped, and one space-separated alias is allowed. For
   * example, 'left.amt total' selects left field amt aliased total. The AS keyword is not accepted
   * here, unlike in select(String...).
   */
  public JoinDataSetX select(String[] leftFields, String[] rightFields) {
    if(leftFields != null) {
      for(String leftFieldName : leftFields) {
        String actualFieldName = null;
        String alias = null;
        if(leftFieldName.startsWith("left.")) {
          actualFieldName = leftFieldName.substring(5);
        } else {
          actualFieldName = leftFieldName;
        }
        
        // Splits on single spaces, so 'a  b' yields ["a", "", "b"], three tokens, and is rejected.
        String[] fs = actualFieldName.split(" ");
        if(fs.length > 2) {
          throw new AlgoException("Illegal field: " + leftFieldName);
        }
        if(fs.length == 2) {
          actualFieldName = fs[0];
          alias = fs[1];
        }
        addField(true, actualFieldName, alias, leftFieldName);
      }
    }
    
    if(rightFields != null) {
      for(String rightFieldName : rightFields) {
        String actualFieldName = null;
        String alias = null;
        if(rightFieldName.startsWith("right.")) {
          actualFieldName = rightFieldName.substring(6);
        } else {
          actualFieldName = rightFieldName;
        }
        
        String[] fs = actualFieldName.split(" ");
        if(fs.length > 2) {
          throw new AlgoException("Illegal field: " + rightFieldName);
        }
        if(fs.length == 2) {
          actualFieldName = fs[0];
          alias = fs[1];
        }
        
        // The right side is resolved inline rather than through addField, but applies the same
        // not-found rule.
        int idx = rightDataSet.getRowMeta().getFieldIndex(actualFieldName, false);
        if(idx < 0) {
          throw new AlgoException("Field " + rightFieldName + " not found.");
        }
        this.selectFields.add(new JoinSelectedField(false, actualFieldName, idx, alias));
      }
    }
    return this;
  }
  
  /**
   * Looks the name up in one side's row meta and records the index. originFieldName only feeds the
   * error message.
   */
  private void addField(boolean isLeft, String actualFieldName, String alias, String originFieldName) {
    AbstractDataSetX ds = (isLeft ? leftDataSet : rightDataSet);
    int idx = ds.getRowMeta().getFieldIndex(actualFieldName, false);
    if(idx < 0) {
      throw new AlgoException("Field " + originFieldName + " not found.");
    }
    this.selectFields.add(new JoinSelectedField(isLeft, actualFieldName, idx, alias));
  }

  @Override
  public JoinDataSetX select(String... fields) {
    for(String element : fields) {
      String fieldName = element;
      String alias = null;
      String[] fs = fieldName.split(" ");
      // Four or more tokens, or three tokens whose middle is not AS, are rejected.
      if(fs.length > 3) {
        throw new AlgoException("Illegal field: " + fieldName);
      } else if(fs.length == 2) {
        fieldName = fs[0];
        alias = fs[1];
      } else if(fs.length == 3) {
        if(!"AS".equalsIgnoreCase(fs[1])) {
          throw new AlgoException("Illegal field: " + fieldName);
        }
        fieldName = fs[0];
        alias = fs[2];
      }
      
      if(fieldName.startsWith("left.")) {
        String actualFieldName = fieldName.substring(5);
        addField(true, actualFieldName, alias, fieldName);
      } else if(fieldName.startsWith("right.")) {
        String actualFieldName = fieldName.substring(6);
        addField(false, actualFieldName, alias, fieldName);
      } else {
        // An unprefixed name is tried on the left first, so a name present on both sides resolves
        // to the left. For example, 'id' with id on both sides selects left.id.
        int idx = leftDataSet.getRowMeta().getFieldIndex(fieldName, false);
        if(idx < 0) {
          idx = rightDataSet.getRowMeta().getFieldIndex(fieldName, false);
          if(idx < 0) {
            throw new AlgoException("Field " + fieldName + " not found.");
          } else {
            this.selectFields.add(new JoinSelectedField(false, fieldName, idx, alias));
          }
        } else {
          this.selectFields.add(new JoinSelectedField(true, fieldName, idx, alias));
        }
      }
    }
    return this;
  }

  /**
   * Replaces any previous function. setLeftSourceRowMeta writes the same inherited field as
   * setSourceRowMeta, so both calls store the left schema.
   */
  public JoinDataSetX withFunc(JoinFunction func) {
    this.func = func;
    func.setSourceRowMeta(leftDataSet.getRowMeta());
    func.setLeftSourceRowMeta(leftDataSet.getRowMeta());
    func.setRightSourceRowMeta(rightDataSet.getRowMeta());
    return this;
  }
  
  public JoinDataSetX hint(JoinHint hint) {
    this.hint = hint;
    return this;
  }
  
  @Override
  protected RowMeta createRowMeta() {
    // When a function is set, any selected fields have no effect on the schema.
    if(func != null) {
      return func.getResultRowMeta();
    }
    // Without a select call, the output concatenates both sides, and names present on both sides
    // appear twice.
    if(selectFields.isEmpty()) {
      return createFullRowMeta();
    } 
    
    ArrayList<Field> fields = new ArrayList<>();
    for(JoinSelectedField sf : selectFields) {
      if(sf.left) {
        Field f = leftDataSet.getRowMeta().getField(sf.fieldIndex);
        // The output column is named from the alias and typed from the source field at the
        // recorded index.
        fields.add(new Field(sf.alias, f.getDataType()));
      } else {
        Field f = rightDataSet.getRowMeta().getField(sf.fieldIndex);
        fields.add(new Field(sf.alias, f.getDataType()));
      }
    }
    return new RowMeta(fields.toArray(new Field[fields.size()]));
  }

  private RowMeta createFullRowMeta() {
    ArrayList<Field> fields = new ArrayList<>();
    for(Field f : leftDataSet.getRowMeta().getFields()) {
      fields.add(f);
    }
    for(Field f : rightDataSet.getRowMeta().getFields()) {
      fields.add(f);
    }
    return new RowMeta(fields.toArray(new Field[fields.size()]));
  }

  public JoinType getJoinType() {
    return joinType;
  }

  /**
   * The getters return the live internal lists, so changes made through them alter this node.
   */
  public ArrayList<Tuple2<String, String>> getOnList() {
    return onList;
  }

  public ArrayList<JoinSelectedField> getSelectFields() {
    return selectFields;
  }

  public JoinHint getHint() {
    return hint;
  }
  
  public JoinFunction getFunc() {
    return func;
  }
}
