package kd.bos.dts.impl.fulltext;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.fulltext.MatchProperty;

/**
 * How rows of the source tables become Elasticsearch documents of a region: the tables taken, the
 * index and type, a row's document id and fields, and the index's entity fields.
 */
public interface Mapper {
    boolean checkTable(String tableName);

    Map<?, ?> convert2Es(String tableName, RowInfo row);

    String getKeyId(RowInfo row);

    String getFieldStoredName(String tableName, String filed);

    String getIndexName(String object);

    String getESDataType();

    void setRegion(String region);

    List<RowInfo> preHandle(List<RowInfo> rowInfos);

    void deleteEntity(String entityNumber);

    void deleteEntityFileds(String entityNumber, List<MatchProperty> match);

    void initCreateEntityMeta(String entityNumber, List<MatchProperty> match);
}
