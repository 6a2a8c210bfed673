/*
 * An Elasticsearch IndexRequest that is also a StorageRequest, so index writes can be queued
 * alongside other storage requests.
 */
package kd.bos.government.storage.impl.elasticsearch;

import java.util.Map;

import kd.bos.government.storage.StorageRequest;

import org.elasticsearch.ElasticsearchGenerationException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class ElasticsearchInsertStorageRequest extends IndexRequest implements StorageRequest {

    public ElasticsearchInsertStorageRequest(String index, String type) {
        super(index, type);
    }

    /**
     * Narrowing the return type keeps a chained constructor-then-source call typed as this class
     * rather than as plain IndexRequest.
     */
    @Override
    public ElasticsearchInsertStorageRequest source(Map source) throws ElasticsearchGenerationException {
        super.source(source);
        return this;
    }


    @Override
    public ElasticsearchInsertStorageRequest source(XContentBuilder sourceBuilder) {
        super.source(sourceBuilder);
        return this;
    }
}
