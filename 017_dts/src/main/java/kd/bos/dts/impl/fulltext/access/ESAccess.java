/*
 * Defines the operations the full-text layer needs from an Elasticsearch store: index deletion,
 * bulk apply of row changes, paged and search-after queries, counts, delete by query, liveness
 * check and window setting. The static get() picks the implementation per region, and currently
 * only HighLevelAccess instances are returned.
 */
package kd.bos.dts.impl.fulltext.access;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.highlevel.HighLevelAccess;
import kd.bos.exception.KDException;

import org.elasticsearch.index.query.QueryBuilder;

public interface ESAccess {

    static ESAccess get(String region) {
        // A null or empty region falls back to "quicksearch".
        if (region == null || region.length() == 0) {
            region="quicksearch";
        }
        // The system property selects the client type: "jest" is rejected, and any other value,
        // including none, yields HighLevelAccess.
        String type = System.getProperty("dts.fulltext.accesstype");
        if ("jest".equals(type)) {
            throw new KDException(DtsErrorCode.unsupport);
        }
        if ("highlevel".equals(type)) {
            return HighLevelAccess.get(region);
        }

        return HighLevelAccess.get(region);
    }

    boolean deleteIndex(String indexName);


    void applyRows(String index, List<RowInfo> rows,String type, Mapper mapper) ;

    List<Map<String,String>> query(String index, String type, String[] fields, int from, int size);

    List<Map<String,String>> query(String index, String type, String[] fields,QueryBuilder where, int from, int size);
    /**
     * 使用search after方式继续深度查询
     */
    default List<Map<String,String>> querySearchAfter(String index, String type, String[] fields,QueryBuilder where, Object after, int size){
        // Implementations without search-after support return no rows, which a caller paging on
        // this would treat as the end of the data.
        return Collections.emptyList();
    }

    long queryCount(String index, String type, String whereCondition);

    /**
     * 根据条件删除数据
     * @param index
     * @param type 类型
     * @param filterQb 过滤条件
     * @return 删除条数
     */
    long deleteByQuery(String index, String type, QueryBuilder filterQb);
    /**
     * 检查连接是否正常
     */
    boolean check();
    String getAddressStr();
    void setMaxWindow(String index, int maxwindow);


}
