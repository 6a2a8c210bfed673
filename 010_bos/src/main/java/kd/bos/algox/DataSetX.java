/*
 * Fluent interface for describing a dataset pipeline. Most operations return another DataSetX so
 * they can be chained. groupBy instead yields a Grouper, while join, leftJoin, rightJoin, fullJoin
 * and coGroup return builders that are configured further with on and select. output returns
 * nothing and so ends a chain.
 */
package kd.bos.algox;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public interface DataSetX {

  RowMeta getRowMeta();
  
  DataSetX select(String... fields);
  
  DataSetX filter(String condition);

  DataSetX filter(String condition, Map<String, Object> params);
  
  DataSetX filter(FilterFunction filterFunction);

  DataSetX orderBy(String... fields);
  
  DataSetX top(int topSize);
  
  DataSetX distinct(String... fields);
  
  /**
   * Returns a Grouper rather than a DataSetX, so grouped operations continue on that type.
   */
  Grouper groupBy(String... fields);

  DataSetX union(DataSetX other);
  
  /**
   * The returned CoGroupDataSetX still needs its key pairs added through on(leftField,
   * rightField).
   */
  CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction func);
  
  DataSetX map(MapFunction mapFunction);
  
  DataSetX flatMap(FlatMapFunction flatMapFunction);

  DataSetX reduceGroup(GroupReduceFunction groupReduceFunction);

  DataSetX combineGroup(GroupCombineFunction groupCombineFunction);
  
  DataSetX combineReduceGroup(GroupCombineReduceFunction groupCombineReduceFunction);
  
  DataSetX partitionByHash(String...fields);
  
  /**
   * Each aggregate has an alias form and a single-argument form; the latter takes only the field
   * name.
   */
  DataSetX sum(String field, String alias);
  
  DataSetX sum(String field);
  
  DataSetX max(String field, String alias);
  
  DataSetX max(String field);
  
  DataSetX min(String field, String alias);
  
  DataSetX min(String field);
  
  DataSetX count(String field, String alias);
  
  DataSetX count(String field);
  
  /**
   * All four join variants return a JoinDataSetX whose on, select, withFunc and hint calls
   * complete the join definition.
   */
  JoinDataSetX join(DataSetX other);
  
  JoinDataSetX leftJoin(DataSetX other);
  
  JoinDataSetX rightJoin(DataSetX other);
  
  JoinDataSetX fullJoin(DataSetX other);
  
  DataSetX addFields(Field[] addedFields, Object[] addedValues);
  
  DataSetX removeFields(String...fields);
  
  void output(Output output);
  
  /**
   * 设置DataSet串行执行，并行度为 1
   * @param singleParallel 是否串行执行
   */
  void setSingleParallel(boolean singleParallel);
  
  boolean isSingleParallel();
}
