/*
 * Implements Storage on top of TransportAccess: each instance takes a Client from a static cache
 * keyed by the region's configured ip, so every instance for the same ip shares one client. Its
 * methods turn the storage model (FieldValue, BatchFieldValue, FilterField, SortField,
 * HighLightTag) into maps and QueryBuilders through inherited BaseStorage helpers, then delegate
 * to TransportAccess. query also resets the inherited likeHighLightMap before every search, so
 * that field is per-call state on the instance.
 */
package kd.bos.fulltext.storage.transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.storage.BaseStorage;
import kd.bos.fulltext.storage.BatchFieldValue;
import kd.bos.fulltext.storage.FieldIndex;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.HighLightTag;
import kd.bos.fulltext.storage.SortField;
import kd.bos.fulltext.storage.Storage;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * @description 通过transport client 查询
 */
public class TransportStorage extends BaseStorage implements Storage {
    private Client client = null;
    /**
     * Shared by every instance. Because the key is the ip only, regions with the same ip reuse the
     * first client built, even if their port or cluster name differ.
     */
    private static Map<String, Client> clientCacheMap = new ConcurrentHashMap<>(8);

    public TransportStorage(String region) {
        this.client = getClient(region);
    }

    /**
     * @description TransportClient获取，按ip缓存
     */
    private Client getClient(String region) {
        Map<String, String> configMap = ElasticSearchFactory.getServerConfig(region);
        String port = configMap.get("port");
        String clusterName = configMap.get("clustername");
        String ip = configMap.get("ip");
        // ConcurrentHashMap builds at most one client per ip; if building throws, nothing is
        // cached and the next call tries again.
        return clientCacheMap.computeIfAbsent(ip, i -> {
            return TransportAccess.getTransPortClient(ip, Integer.parseInt(port), clusterName);
        });
    }

    /**
     * 创建索引，当索引存在，执行更新索引设置
     */
    @Override
    public void createIndex(String indexName, Map<String, Integer> settingsMap) {
        // Exists-then-create is not atomic. For an existing index the shard count is dropped by
        // updateIndexSettings and the other settings are applied.
        if (!TransportAccess.existIndex(client, indexName)) {
            TransportAccess.createIndex(client, indexName, settingsMap);
        } else {
            TransportAccess.updateIndexSettings(client, new String[]{indexName}, settingsMap);
        }
    }


    /**
     * @description 设置更新
     */
    @Override
    public void updateIndexSetting(String indexName, Map<String, Integer> settingsMap) {
        // Does nothing when the index is missing.
        if (TransportAccess.existIndex(client, indexName)) {
            TransportAccess.updateIndexSettings(client, new String[]{indexName}, settingsMap);
        }
    }


    /**
     * @description 为索引添加字段
     */
    @Override
    public void addFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs) {
        TransportAccess.addFieldIndex(client, indexName, typeName, getFieldsMapping(typeName, fieldIndexs));
    }

    /**
     * @description 删除字段索引，将字段值置空
     */
    @Override
    public void delFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs) {
        // The mapping is left in place; every document of the type gets each listed field set to
        // null through the script, since the filter passed is null.
        Map<String, Object> upMap = new HashMap<>(8);
        for (FieldIndex index : fieldIndexs) {
            upMap.put(index.getName(), null);
        }
        TransportAccess.updateByQuery(client, indexName, typeName, null, upMap);
    }


    /**
     * @description 刷新到disk
     */
    @Override
    public void refreshDataBase(String indexName) {
        TransportAccess.refreshIndex(client, indexName);
    }


    /**
     * @param values    全文插入或更新
     * @description 批量插入或更新
     */
    @Override
    public void batchSave(String indexName, String typeName, BatchFieldValue... values) {
        List<BulkItemResponse> failureRespList = new ArrayList<>(8);
        List<Map<String, Object>> mapList = new ArrayList<>(8);
        int batchFlag = 0;
        int saveSize = 0;
        //处理数据
        for (BatchFieldValue bv : values) {
            // batchFlag counts documents in the current chunk; when it would pass BATCH_SIZE, the
            // full chunk is sent and counting restarts at 1 for this document. With 2×BATCH_SIZE+1
            // values, chunks of BATCH_SIZE, BATCH_SIZE and 1 are sent.
            if (++batchFlag > ConstantKeys.BATCH_SIZE) {
                failureRespList.addAll(TransportAccess.batchSave(client, indexName, typeName, mapList));
                batchFlag = 1;
                // Reusing the list is possible because TransportAccess.batchSave has finished with
                // it by this point.
                mapList.clear();
            }
            FieldValue[] upFields = bv.getValues();
            Map<String, Object> map = new HashMap<>(8);
            for (FieldValue fv : upFields) {
                String name = fv.getName();
                Object value = fv.getValue();
                map.put(name, value);
            }
            // Put last, so it overrides any FieldValue also named "_id".
            map.put("_id", bv.getId());
            saveSize++;
            mapList.add(map);
        }
        //提交数据
        failureRespList.addAll(TransportAccess.batchSave(client, indexName, typeName, mapList));
        if (!failureRespList.isEmpty()) {
            // Throws only after all chunks are sent, so documents from chunks that succeeded stay
            // written.
            throw new KDException(BosErrorCode.fulltextException, buildBulkFailureMessage(saveSize, failureRespList));
        }
    }

    /**
     * @param indexName      索引名称
     * @param typeName       类型名称
     * @param selectFileds   查询字段
     * @param filter         查询条件
     * @param highLightTag   高亮前后缀
     * @param sortFields     排序字段
     * @param score          相关性
     * @param start          from
     * @param size           size 查询数量
     * @description 常规查询
     */
    @Override
    public List<BatchFieldValue> query(String indexName, String typeName, String[] selectFileds, FilterField filter, HighLightTag highLightTag, SortField[] sortFields, boolean score, int start, int size) {
        // Inherited field, cleared before getQueryBuilder and queryMapListToResult run for this
        // call.
        likeHighLightMap = new HashMap<>();
        Map<String, SortOrder> sortMap = null;
        if (sortFields != null && sortFields.length > 0) {
            // A LinkedHashMap keeps insertion order, so with several sort fields their priority
            // follows the order of sortFields. A repeated name keeps the last direction.
            sortMap = new LinkedHashMap<>();
            for (SortField info : sortFields) {
                if (info.isAsc()) {
                    sortMap.put(info.getName(), SortOrder.ASC);
                } else {
                    sortMap.put(info.getName(), SortOrder.DESC);
                }
            }
        }
        //过滤建立
        QueryBuilder queryBuilder = getQueryBuilder(filter);
        //执行查询
        List<Map<String, Object>> result;
        // A null highLightTag selects the plain query; otherwise the tags wrap matched terms.
        if (highLightTag == null) {
            result = TransportAccess.query(client, indexName, typeName, selectFileds, queryBuilder, sortMap, score, start, size);
        } else {
            result = TransportAccess.queryHighLight(client, indexName, typeName, selectFileds, queryBuilder, sortMap,
                    score, highLightTag.getPreTags(), highLightTag.getPostTags(), start, size);
        }
        return queryMapListToResult(result, selectFileds, highLightTag);
    }


    /**
     * @param indexName 索引名称
     * @param typeName  类型名
     * @param filter    过滤条件
     * @return 返回全文数量
     * @description 全文查询，返回数量
     */
    @Override
    public int getCount(String indexName, String typeName, FilterField filter) {
        long count = TransportAccess.getCount(client, indexName, typeName, getQueryBuilder(filter));
        // The cast keeps only the low 32 bits, so counts above Integer.MAX_VALUE wrap.
        return (int) count;
    }


    /**
     * @param indexName 索引名称
     * @param typeName  类型名
     * @param filter    过滤条件
     * @return 返回全文是否存在
     * @description 全文查询，是否存在
     */
    @Override
    public boolean exist(String indexName, String typeName, FilterField filter) {
        long count = TransportAccess.getCount(client, indexName, typeName, getQueryBuilder(filter));
        return count > 0;
    }

    /**
     * @param indexName 索引名
     * @param typeName  类型名
     * @param _id       主键id
     * @description 通过主键删除
     */
    @Override
    public void delete(String indexName, String typeName, String _id) {
        // Deletes through delete-by-query on a term match of _id, so the removal is visible once
        // the call returns.
        TransportAccess.deleteByQuery(client, indexName, typeName, QueryBuilders.termQuery("_id", _id));
    }


    /**
     * 全文删除
     */
    @Override
    public void deleteByQuery(String indexName, String typeName, FilterField filter) {
        TransportAccess.deleteByQuery(client, indexName, typeName, getQueryBuilder(filter));
    }

    /**
     * 全文更新
     */
    @Override
    public void updateByQuery(String indexName, String typeName, FilterField filter, FieldValue[] upFields) {
        // With duplicate field names, the last value wins.
        Map<String, Object> upMap = new HashMap<>(8);
        for (FieldValue fv : upFields) {
            upMap.put(fv.getName(), fv.getValue());
        }
        TransportAccess.updateByQuery(client, indexName, typeName, getQueryBuilder(filter), upMap);
    }


}
