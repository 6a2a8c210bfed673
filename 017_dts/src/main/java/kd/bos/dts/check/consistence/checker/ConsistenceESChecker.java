/*
 * Checks consistency against an Elasticsearch index chosen by region. The index name is the
 * region's prefix plus "_data", documents are filtered on "entityname", and keys are read from
 * "pkid". setRegion has to run before the other methods because they all read region. Keys come
 * back from the index as strings and are converted to Long when the source key type allows it, so
 * they compare equal to source keys.
 */
package kd.bos.dts.check.consistence.checker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.check.consistence.ConsistenceChecker;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.fulltext.common.util.CommonUtil;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ConsistenceESChecker implements ConsistenceChecker {

    private String region;

    /**
     * Read from the system property dts.es.maxresultwindow. It also caps the paging loop in
     * checkPksNotIn, and a value of zero or less skips the window update.
     */
    private int maxwindow = Integer.getInteger("dts.es.maxresultwindow", 100000000);

    @Override
    public void setRegion(String region) {
        this.region = region;
        if (maxwindow > 0) {
            try {
                ESAccess.get(region).setMaxWindow(getIndexName(), maxwindow);
            } catch (Exception e) {
                ExceptionLogger.error(ConsistenceESChecker.class, "dts set max_result_window error", e);
            }
        }
    }

    @Override
    public long getDiffCount(long sourceCount, String entityNumber) {
        // Counts the documents whose entityname equals entityNumber. A positive result means the
        // index holds fewer records than the source.
        return sourceCount - ESAccess.get(region).queryCount(getIndexName(), getIndexType(),
                "entityname='" + entityNumber + "'");
    }

    private String getIndexName() {
        return CommonUtil.getIndexNamePrefix(region) + "_data";
    }

    private String getIndexType() {
        return "t_data";
    }

    @Override
    public Set<Object> checkPksExists(String entityNumber, Set<Object> pks, Class<?> idType) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("entityname", entityNumber));
        // Matches the batch keys exactly on pkid.keyword and fetches at most 1000 hits from offset
        // 0, which equals the batch size Checker sends.
        boolQueryBuilder.must(QueryBuilders.termsQuery("pkid.keyword", pks));
        List<Map<String, String>> esPksMap = ESAccess.get(region).query(getIndexName(), getIndexType(),
                new String[] { "pkid" }, boolQueryBuilder, 0, 1000);
        Set<Object> esids = new HashSet<>();
        // True when idType is Long or a supertype of it such as Number or Object.
        boolean isLong = idType.isAssignableFrom(Long.class);
        esPksMap.forEach(v -> {
            String value = v.get("pkid");
            if (isLong) {
                esids.add(Long.parseLong(value));
            } else {
                esids.add(Checker.parseIdStringInES(value));
            }
        });
        Set<Object> compare = new HashSet<>();

        // Keeps the batch keys that have no hit. For example, batch {1,2,3} with hits "1" and "3"
        // yields {2}.
        pks.forEach(v -> {
            // 不存在于目标源的话, 就记录出来
            if (!esids.contains(v)) {
                compare.add(v);
            }
        });
        return compare;
    }

    @Override
    public Set<Object> checkPksNotIn(String entityNumber, Set<Object> allSourcepks, Class<?> idType) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("entityname", entityNumber));
        int batchSize = 1000;
        Set<Object> notExistInSource = new HashSet<>();
        boolean isLong = idType.isAssignableFrom(Long.class);
        // Chooses between cursor paging (search-after) and offset paging.
        boolean isSearchAfter=DtsUtils.isSearchAfter();
        Object lastSearchAfter = null;
        // Walks pages of 1000 while the offset stays below maxwindow, which allows up to 100000
        // pages with the default value.
        for (int i = 0; i * batchSize < maxwindow; i++) {
            try {
            	List<Map<String, String>> page =null;
            	if (isSearchAfter) {
            		page =ESAccess.get(region).querySearchAfter(getIndexName(), getIndexType(),
                            new String[] { "pkid" }, boolQueryBuilder, lastSearchAfter, batchSize);
            		if (!page.isEmpty()) {
            			// The "_id" of the last hit on a page becomes the cursor for the next
            			// request.
            			lastSearchAfter=page.get(page.size()-1).get("_id");
            		}
            	}else {
            		page =ESAccess.get(region).query(getIndexName(), getIndexType(),
                            new String[] { "pkid" }, boolQueryBuilder, i * batchSize, batchSize);
            	}
                if (!page.isEmpty()) {
                    page.forEach(v -> {
                        Object pkid = null;
                        if (isLong) {
                            pkid = Long.parseLong(v.get("pkid"));
                        } else {
                            pkid = Checker.parseIdStringInES(v.get("pkid"));
                        }
                        // Collects index keys that the source never produced.
                        if (!allSourcepks.contains(pkid)) {
                            notExistInSource.add(pkid);
                        }
                    });
                    // Only a non-empty page continues the loop. An empty page, or an exception
                    // after logging, reaches the break and returns the keys gathered so far.
                    continue;
                }
            } catch (Exception e) {
                ExceptionLogger.error(ConsistenceESChecker.class,
                        String.format("dts checkPksNotIn %s error ,batch %s, indexName=%s,suppressed:%s", entityNumber,
                                i, getIndexName(),e.getSuppressed()),
                        e);

            }
            break;
        }
        return notExistInSource;
    }

}
