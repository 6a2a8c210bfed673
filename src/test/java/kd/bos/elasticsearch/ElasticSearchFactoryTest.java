package kd.bos.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.elasticsearch.common.EsConstants;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testsupport.TestElasticsearch;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.Test;

class ElasticSearchFactoryTest {
    private final String region = "EsTest" + UUID.randomUUID().toString().replace("-", "");

    @Test
    void clientPerRegionIndexesAndFinds() throws Exception {
        String[] host = TestElasticsearch.httpHost().split(":");
        System.setProperty("elasticsearch.server." + region, "ip=" + host[0] + "\nhttpport=" + host[1]);
        RestHighLevelClient client = ElasticSearchFactory.getEsClient(region);
        assertSame(client, ElasticSearchFactory.getEsClient(region));
        String index = ElasticSearchFactory.getServerConfig(region).get(EsConstants.SERVER_INDEX);
        client.index(new IndexRequest(index, "_doc", "1").source(Collections.singletonMap("title", "kingdee cloud"))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        SearchRequest search = new SearchRequest(index)
                .source(new SearchSourceBuilder().query(QueryBuilders.matchQuery("title", "cloud")));
        assertEquals(1, client.search(search, RequestOptions.DEFAULT).getHits().getTotalHits());
    }

    @Test
    void configDefaultsAndHostRules() {
        System.setProperty("elasticsearch.server." + region, "ip=127.0.0.1\nport=9300\nusername=u\npassword=p");
        Map<String, String> config = ElasticSearchFactory.getServerConfig(region);
        assertEquals("127.0.0.1:9300", config.get(EsConstants.SERVER_HOST));
        assertEquals(region.toLowerCase(), config.get(EsConstants.SERVER_INDEX));
        assertEquals("true", config.get(EsConstants.SERVER_ENABLE));
        assertEquals("5", config.get(EsConstants.SERVER_SHARDS_NUMBER));
        assertEquals("u", config.get(EsConstants.SERVER_USERNAME));
        // an explicit host wins over ip and ports
        System.setProperty("elasticsearch.server." + region, "host=A:1,b:2\nip=c\nport=3");
        config = ElasticSearchFactory.getServerConfig(region);
        assertEquals("a:1,b:2", config.get(EsConstants.SERVER_HOST));
        assertFalse(config.containsKey(EsConstants.SERVER_IP));
    }

    @Test
    void missingServerSettingsAreRefused() {
        String none = region + "none";
        KDException e = assertThrows(KDException.class, () -> ElasticSearchFactory.getEsClient(none));
        assertEquals(BosErrorCode.bosElasticSearch, e.getErrorCode());
        System.setProperty("elasticsearch.server." + none, "port=9200");
        assertTrue(assertThrows(KDException.class, () -> ElasticSearchFactory.getEsClient(none)).getMessage()
                .contains("ip or host can't be all empty"));
        System.setProperty("elasticsearch.server." + none, "ip=127.0.0.1");
        assertTrue(assertThrows(KDException.class, () -> ElasticSearchFactory.getEsClient(none)).getMessage()
                .contains("port or httpport can't be all empty"));
    }
}
