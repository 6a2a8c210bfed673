package kd.bos.fulltext;

import java.util.List;

import kd.bos.lang.Lang;

/**
 * 全文索引检索类
 *
 */
public interface FullTextQuery {

	/**
	 * 传入检索文本，进行普通的检索，返回符合的字段名称
	 *
	 * @param entityName 实体名称
	 * @param queryText  检索文本
	 * @param region 检索域
	 * @return
	 */
	public String[] queryNormal(String region, String entityName, String queryText);

	/**
	 * 传入检索文本，进行拼音的检索，并返回符合的字段名称
	 *
	 * @param entityName 实体名称
	 * @param queryText  检索文本
	 * @param region 检索域
	 * @return
	 */
	public String[] queryPinyin(String region, String entityName, String queryText);

	/**
	 * 传入检索文本，进行指定语言的全文检索，返回符合的字段名称
	 *
	 * @param entityName 实体名称
	 * @param lang       指定语言
	 * @param queryText  检索文本
	 * @param region 检索域
	 * @return
	 */
	public String[] queryLang(String region, String entityName, Lang lang, String queryText);

	/**
	 * 传入检索表达式，进行检索，并返回符合条件的实体名称
	 *
	 * @param filter    检索表达式
	 * @param region 检索域
	 * @return
	 */
	public String[] query(String region, FTFilter filter);

	/**
	 * 传入检索因子，进行多个字段检索<br>
	 *
	 * @param entityName  检索实体
	 * @param filter      检索因子 
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> search(String region, String entityName, FTFilter filter, int startIndex, int totalRows);

	/**
	 * Same search as the overload above, with an extra fields array placed before startIndex.
	 */
	public List<FTRowData> search(String region, String entityName, FTFilter filter, String[] fields, int startIndex,int totalRows);

	/**
	 * 传入检索因子（返回高亮字段），进行多个字段检索<br>
	 *
	 * @param entityName  检索实体
	 * @param filter      检索因子 
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> searchWithHighLight(String region, String entityName, HighLightTags tags, FTFilter filter, int startIndex, int totalRows);
	
	/**
	 * Same as the overload above plus a fields array; tags comes before filter in both.
	 */
	public List<FTRowData> searchWithHighLight(String region, String entityName, HighLightTags tags, FTFilter filter, String[] fields, int startIndex, int totalRows);

	/**
	 * 传入表达式检索因子，进行多个字段检索<br>
	 *
	 * @param entityName  检索实体
	 * @param filter      检索表达式
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> searchExp(String region, String entityName, FTFilterExp filter, int startIndex, int totalRows);
	
	/**
	 * Same as the overload above plus a fields array; takes a prebuilt FTFilterExp, such as the
	 * one FTFilter.toExp returns.
	 */
	public List<FTRowData> searchExp(String region, String entityName, FTFilterExp filter, String[] fields, int startIndex, int totalRows);
	
	/**
	 * 传入表达式检索因子（返回高亮字段），进行多个字段检索<br>
	 *
	 * @param entityName  检索实体
	 * @param filter      检索表达式
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> searchExpWithHighLight(String region, String entityName, HighLightTags tags, FTFilterExp filter, int startIndex, int totalRows);
	
	/**
	 * Same as the overload above plus a fields array between filter and startIndex.
	 */
	public List<FTRowData> searchExpWithHighLight(String region, String entityName, HighLightTags tags, FTFilterExp filter, String[] fields, int startIndex, int totalRows);
	
	/**
	 * 传入表达式检索因子，跨多个实体类型，进行多个字段检索<br>
	 *
	 * @param entityNames  检索多个实体
	 * @param filter      检索表达式
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> searchMuiltExp(String[] entityNames, String region, FTFilterExp filter, int startIndex, int totalRows);
	
	/**
	 * Unlike the single-entity methods, entityNames comes first and region second; this overload
	 * adds a fields array before startIndex.
	 */
	public List<FTRowData> searchMuiltExp(String[] entityNames, String region, FTFilterExp filter, String[] fields, int startIndex, int totalRows);

	/**
	 * 传入表达式检索因子（返回高亮字段），跨多个实体类型，进行多个字段检索<br>
	 *
	 * @param entityNames  检索多个实体
	 * @param filter      检索表达式
	 * @param startIndex 检索开始下标
	 * @param totalRows  检索返回行数
	 * @param region 检索域
	 * @return
	 */
	public List<FTRowData> searchMuiltExpWithHighLight(String[] entityNames, String region, HighLightTags tags, FTFilterExp filter, int startIndex, int totalRows);

	/**
	 * Same argument order as searchMuiltExp, with tags after region and fields just before
	 * startIndex.
	 */
	public List<FTRowData> searchMuiltExpWithHighLight(String[] entityNames, String region, HighLightTags tags, FTFilterExp filter, String[] fields,int startIndex, int totalRows);
}
