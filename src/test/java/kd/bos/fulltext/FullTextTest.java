/*
 * Runs the full-text API against a test Elasticsearch: a region of its own is configured through
 * system properties, and the factory hands out updater, query, monitor and custom sync query
 * objects that work on that region's index. indexUpdateAndQuery is one sequence, so each step
 * depends on the documents the earlier steps left. A second test reads a directly filled index
 * through both the REST high-level and the transport access, and a third covers a disabled or
 * unknown region and a malformed filter expression.
 */
package kd.bos.fulltext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fulltext.impl.DummyFullTextImpl;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.fulltext.storage.transport.TransportAccess;
import kd.bos.testsupport.TestElasticsearch;
import kd.bos.testsupport.TestZooKeeper;

import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Full text on Elasticsearch: properties added, rows inserted, updated and deleted, and found by
 * normal, pinyin, filtered and highlighted searches; the monitor and the custom sync query.
 */
class FullTextTest {
    /**
     * A base-36 nanoTime suffix gives each run its own region and index names, so documents from
     * earlier runs do not show up.
     */
    private static final String REGION = "ft" + Long.toString(System.nanoTime(), 36);
    private static final String ENTITY = "bd_ftent";

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        // httpHost is host:port; element 0 is the host and element 1 the HTTP port.
        String[] host = TestElasticsearch.httpHost().split(":");
        // A region's settings are newline-separated key=value pairs; this index has one shard and
        // no replica.
        System.setProperty("elasticsearch.server." + REGION, "ip=" + host[0] + "\nhttpport=" + host[1]
                + "\nindex=" + REGION + "\nshardsnumber=1\nreplicasnumber=0");
        // The same server with enable=false, used as the disabled region.
        System.setProperty("elasticsearch.server." + REGION + "off", "ip=" + host[0] + "\nhttpport=" + host[1]
                + "\nenable=false");
        // Tenant and account are set on a request context before any full-text call.
        RequestContext rc = RequestContext.create();
        rc.setTenantId("t1");
        rc.setAccountId("acc_1");
    }

    /**
     * The value's property is spelled Name while the mapping says name; reads by NAME and by name
     * below both find it.
     */
    private static PropertyValue[] row(String name, long qty) {
        return new PropertyValue[] { new PropertyValue("Name", name, FTDataType.STRING, null, true),
                new PropertyValue("qty", qty, FTDataType.LONG, null, false) };
    }

    @Test
    void indexUpdateAndQuery() {
        FullTextUpdater updater = FullTextFactory.getFullTextUpdater(REGION);
        MatchProperty name = new MatchProperty("name", FTDataType.STRING, null, true);
        // The true flag on name goes with the name_py property the monitor reports and with the
        // pinyin searches below; qty has it false.
        updater.addProperty(ENTITY, new MatchProperty[] { name, new MatchProperty("qty", FTDataType.LONG, null, false) });
        updater.insert(ENTITY, new BatchValue[] { new BatchValue(1L, row("张三丰", 5)), new BatchValue(2L, row("李四", 7)) });
        updater.insert(ENTITY, 3L, row("王五", 9));

        FullTextQuery query = FullTextFactory.getFullTextQuery(REGION);
        // Results are document ids as strings; 三 occurs only in row 1's name.
        assertArrayEquals(new String[] { "1" }, query.queryNormal(ENTITY, "name", "三"));
        // The pinyin initials match row 1 only.
        assertArrayEquals(new String[] { "1" }, query.queryPinyin(ENTITY, "name", "ZS"));
        // qty > 6 keeps rows 2 and 3 (7 and 9), and the LIKE with setOr matches either 四 or 五,
        // which again keeps rows 2 and 3.
        FTFilter filter = new FTFilter("qty", FTCompare.GT, FTValue.normal(FTDataType.LONG, 6))
                .and(new FTFilter("name", FTCompare.LIKE, FTValue.normal(FTDataType.STRING, "四", "五").setOr()));
        // Sorted by qty descending, row 3 (9) comes before row 2 (7); the last two arguments page
        // the result.
        List<FTRowData> rows = query.search(ENTITY, "name,qty", filter, new String[] { "qty desc" }, 0, 10);
        assertEquals("[bd_ftent:3, bd_ftent:2]", rows.toString());
        // the sort fields keep the caller's order
        assertEquals(rows.toString(), query.search(ENTITY, "name,qty", filter, new String[] { "qty desc", "name" }, 0, 10).toString());
        // qty comes back as an Integer 7 although it was written as a long.
        assertEquals("李四", rows.get(1).get("NAME"));
        assertEquals(7, rows.get(1).get("qty"));
        // The matched text is wrapped in the given tags inside the returned name value.
        List<FTRowData> hl = query.searchWithHighLight(ENTITY, "name", new HighLightTags("<b>", "</b>"),
                new FTFilter("name", FTCompare.LIKE, FTValue.normal(FTDataType.STRING, "李")), 0, 10);
        assertEquals("<b>李</b>四", hl.get(0).get("name"));

        // Row 2's name is replaced and row 1 deleted; the queries right after see both changes
        // without waiting.
        updater.update(ENTITY, 2L, row("赵六", 7));
        updater.delete(ENTITY, new Object[] { 1L });
        assertArrayEquals(new String[] { "2" }, query.queryNormal(ENTITY, "name", "赵"));
        assertEquals(0, query.queryNormal(ENTITY, "name", "三").length);

        FullTextMonitor monitor = FullTextFactory.getFullTextMonitor(REGION);
        // getCount maps the entity name to its count: rows 2 and 3 remain.
        assertEquals(Integer.valueOf(2), monitor.getCount(ENTITY).get(ENTITY));
        // The property comes first, then its pinyin companion name_py, reported as added.
        List<MonitorValue> mvs = monitor.getMonitorValue(ENTITY, name);
        assertEquals("name", mvs.get(0).getPropertyName());
        assertEquals("name_py", mvs.get(1).getPropertyName());
        assertEquals(FTStatuEnum.ADDED, mvs.get(1).getStatus());

        FullTextCustSyncQuery cust = FullTextFactory.getFullTextCustSyncQuery(REGION);
        assertTrue(cust.isConfigFullText(ENTITY));
        assertFalse(cust.isConfigFullText("bd_other"));
        // A full pinyin value finds row 3 through the custom sync query.
        assertArrayEquals(new String[] { "3" }, cust.query(ENTITY, new FTFilter("name", FTCompare.LIKE, FTValue.pinyin("wangwu"))));

        updater.deleteAll(ENTITY);
        // After deleteAll the entity's count is 0.
        assertEquals(Integer.valueOf(0), monitor.getCount(ENTITY).get(ENTITY));
    }

    @Test
    void queryAllReadsEveryDocumentOfAType() throws Exception {
        // A separate index of the same run, filled directly with the REST client and not through
        // the updater.
        String index = REGION + "all";
        String[] host = TestElasticsearch.httpHost().split(":");
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost(host[0], Integer.parseInt(host[1]))))) {
            // IMMEDIATE refresh makes the 12 documents searchable once bulk returns, so queryAll
            // needs no wait.
            BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            // more documents than a search's default page of ten
            for (int i = 0; i < 12; i++) {
                bulk.add(new IndexRequest(index, "doc", String.valueOf(i)).source("n", i));
            }
            client.bulk(bulk, RequestOptions.DEFAULT);
            assertEquals(12, HighLevelAccess.queryAll(client, index, "doc").size());
            // The transport client uses its own port and the cluster name test-es.
            Client transport = TransportAccess.getTransPortClient(host[0], TestElasticsearch.transportPort(), "test-es");
            try {
                assertEquals(12, TransportAccess.queryAll(transport, index, "doc").size());
            } finally {
                // Closed in finally because it is not one of the try-with-resources.
                transport.close();
            }
        }
    }

    @Test
    void disabledRegionAndBadExpression() {
        // A region with enable=false gets a dummy implementation instead of an error.
        assertTrue(FullTextFactory.getFullTextQuery(REGION + "off") instanceof DummyFullTextImpl);
        // A region with no configuration answers false rather than throwing.
        assertFalse(FullTextFactory.getFullTextCustSyncQuery("nosuchregion").isConfigFullText(ENTITY));
        // The expression lacks its closing parenthesis, and searchExp reports it as a KDException.
        FTFilterExp bad = new FTFilterExp("(name like ?", new FTValue[] { FTValue.pinyin("a") });
        assertThrows(KDException.class, () -> FullTextFactory.getFullTextQuery(REGION).searchExp(ENTITY, "name", bad, 0, 10));
    }
}
