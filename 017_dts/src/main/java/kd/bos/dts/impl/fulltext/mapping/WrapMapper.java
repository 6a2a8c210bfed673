package kd.bos.dts.impl.fulltext.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.es.Mapping;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.fulltext.MatchProperty;

/**
 * A Mapping extension used as a Mapper: the mapping decides the tables, index, ids and fields; rows
 * pass as they are and the entity's index fields are left to the mapping's own index.
 */
public class WrapMapper implements Mapper {
    private final Mapping mapping;
    private String region;

    public WrapMapper(Mapping mapping) {
        this.mapping = mapping;
    }

    @Override
    public boolean checkTable(String tableName) {
        return mapping.checkTable(tableName);
    }

    @Override
    public Map<?, ?> convert2Es(String tableName, RowInfo row) {
        return mapping.convert2Es(tableName, row);
    }

    @Override
    public String getKeyId(RowInfo row) {
        return mapping.getKeyId(row);
    }

    @Override
    public String getFieldStoredName(String tableName, String filed) {
        return filed;
    }

    @Override
    public String getIndexName(String object) {
        return mapping.getIndexName(object);
    }

    @Override
    public String getESDataType() {
        return mapping.getESDataType();
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public List<RowInfo> preHandle(List<RowInfo> rowInfos) {
        return rowInfos;
    }

    @Override
    public void deleteEntity(String entityNumber) {
    }

    @Override
    public void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {
    }

    @Override
    public void initCreateEntityMeta(String entityNumber, List<MatchProperty> match) {
    }
}
