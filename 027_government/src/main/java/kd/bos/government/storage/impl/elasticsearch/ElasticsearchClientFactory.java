/*
 * Builds one Elasticsearch client when the class is first initialised and returns that same object
 * from every getElasticsearchClient call.
 */
package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;
import kd.bos.government.storage.impl.elasticsearch.client.TransportAccessClient;

public class ElasticsearchClientFactory {

    /**
     * shared client, high level or transport depending on the configured type
     */
    private static final ElasticsearchClient instance = getInstance();

    private static ElasticsearchClient getInstance() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        // A configured type of "highLevel", in any letter case, selects the high-level client; any
        // other value, including null, falls back to the transport client.
        if ("highLevel".equalsIgnoreCase(elasticsearchConfig.getType())) {
            return new HighLevelAccessClient(elasticsearchConfig);
        } else {
            return new TransportAccessClient(elasticsearchConfig);
        }
    }

    public static ElasticsearchClient getElasticsearchClient() {
        return instance;
    }

}
