package kd.bos.dts.es;

import java.util.Map;

import kd.bos.dts.RowInfo;

/**
 * A mapping rule's extension (META-INF/kd-extensions/kd.bos.dts.es.Mapping): which tables it takes,
 * the index and type they go to, and a row's document id and fields.
 */
public interface Mapping {
    boolean checkTable(String tableName);

    String getIndexName(String entityNumber);

    String getESDataType();

    String getKeyId(RowInfo row);

    Map<?, ?> convert2Es(String tableName, RowInfo row);
}
