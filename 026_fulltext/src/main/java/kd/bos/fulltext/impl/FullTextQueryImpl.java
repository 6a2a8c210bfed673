/*
 * Runs full-text searches on the region's data index. Every public method ends in the private
 * search, which ANDs an entity-name IN filter with the parsed expression, picks stored and sort
 * fields from the entities' monitor rows, calls storage.query and maps stored field names back to
 * result keys. FTFilter arguments are first turned into an expression with toExp; toFilterField
 * tokenizes the text, and a recursive descent through parseExp, parseTerm and leaf consumes the
 * tokens and the '?' values in order, sharing a two-slot cursor. Failures are logged and rethrown
 * as KDException, and operation logging wraps each search when it is enabled.
 */
package kd.bos.fulltext.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTFilterExp;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.HighLightTags;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.monitor.FtMonitorMeta;
import kd.bos.fulltext.storage.BatchFieldValue;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.HighLightTag;
import kd.bos.fulltext.storage.SortField;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Searches the region's data index. The first argument of every method is the entity name (the
 * region is the query's own), the second of the searches the properties to return, comma
 * separated (all indexed ones when empty); sort fields are "property [asc|desc]". A property's
 * stored fields are found through the monitor rows that addProperty wrote; the rows come back
 * keyed by property name (and _language), without the data type.
 */
public class FullTextQueryImpl extends FullTextImplBase implements FullTextQuery {
    private static Log log = LogFactory.getLog(FullTextQueryImpl.class);

    /**
     * A token is a bracket, a '?', or a run of characters that are not whitespace, brackets or
     * '?'; "(name like ?)" gives the tokens (, name, like, ? and ).
     */
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|\\?|[^\\s()?]+");

    /**
     * The base class init binds this query to the region; search uses the region state it sets up
     * (storage, monitorDao, dataIndexName).
     */
    public FullTextQueryImpl(String region) {
        init(region);
    }

    @Override
    public String[] queryNormal(String entityName, String propertyName, String queryText) {
        // A single LIKE condition on the plain string field; the result is capped as in query.
        return query(entityName, new FTFilter(propertyName, FTCompare.LIKE, FTValue.normal(FTDataType.STRING, queryText)));
    }

    @Override
    public String[] queryPinyin(String entityName, String propertyName, String queryText) {
        // Matches against the property's pinyin field; leaf lower-cases the text before matching.
        return query(entityName, new FTFilter(propertyName, FTCompare.LIKE, FTValue.pinyin(queryText)));
    }

    @Override
    public String[] queryLang(String entityName, String propertyName, Lang lang, String queryText) {
        return query(entityName, new FTFilter(propertyName, FTCompare.LIKE, FTValue.lang(lang, queryText)));
    }

    /**
     * The primary keys of the matching rows, at most fulltext.maxmatchsize (1000).
     */
    @Override
    public String[] query(String entityName, FTFilter filter) {
        // The pk field name is passed as selData, so no property field is fetched unless a
        // property happens to share that name; the entity name and pk are fetched in every case.
        List<FTRowData> rows = search(new String[] { entityName }, ConstantKeys.ENTITY_PKID_FIELD, null,
                filter.toExp(), null, 0, CommonUtil.getMaxMatchSize());
        String[] ids = new String[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getPkId();
        }
        return ids;
    }

    @Override
    public List<FTRowData> search(String entityName, String selData, FTFilter filter, int startIndex, int totalRows) {
        // The single-entity overloads wrap the name in an array and convert an FTFilter with
        // toExp; they differ only in which of tags and sortFields stay null.
        return search(new String[] { entityName }, selData, null, filter.toExp(), null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> search(String entityName, String selData, FTFilter filter, String[] sortFields,
            int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, null, filter.toExp(), sortFields, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchWithHighLight(String entityName, String selData, HighLightTags tags, FTFilter filter,
            int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, tags, filter.toExp(), null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchWithHighLight(String entityName, String selData, HighLightTags tags, FTFilter filter,
            String[] sortFields, int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, tags, filter.toExp(), sortFields, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchExp(String entityName, String selData, FTFilterExp filter, int startIndex,
            int totalRows) {
        return search(new String[] { entityName }, selData, null, filter, null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchExp(String entityName, String selData, FTFilterExp filter, String[] sortFields,
            int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, null, filter, sortFields, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchExpWithHighLight(String entityName, String selData, HighLightTags tags,
            FTFilterExp filter, int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, tags, filter, null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchExpWithHighLight(String entityName, String selData, HighLightTags tags,
            FTFilterExp filter, String[] sortFields, int startIndex, int totalRows) {
        return search(new String[] { entityName }, selData, tags, filter, sortFields, startIndex, totalRows);
    }

    /**
     * The multi-entity overloads pass the array as given; the IN filter on the entity name field
     * then limits hits to those entities.
     */
    @Override
    public List<FTRowData> searchMuiltExp(String[] entityNames, String selData, FTFilterExp filter, int startIndex,
            int totalRows) {
        return search(entityNames, selData, null, filter, null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchMuiltExp(String[] entityNames, String selData, FTFilterExp filter,
            String[] sortFields, int startIndex, int totalRows) {
        return search(entityNames, selData, null, filter, sortFields, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchMuiltExpWithHighLight(String[] entityNames, String selData, HighLightTags tags,
            FTFilterExp filter, int startIndex, int totalRows) {
        return search(entityNames, selData, tags, filter, null, startIndex, totalRows);
    }

    @Override
    public List<FTRowData> searchMuiltExpWithHighLight(String[] entityNames, String selData, HighLightTags tags,
            FTFilterExp filter, String[] sortFields, int startIndex, int totalRows) {
        return search(entityNames, selData, tags, filter, sortFields, startIndex, totalRows);
    }

    private List<FTRowData> search(String[] entityNames, String selData, HighLightTags tags, FTFilterExp exp,
            String[] sortFields, int startIndex, int totalRows) {
        long ts = 0L;
        // The label of the begin and end log entries; for entities a and b it is "a,b:search".
        String opt = CommonUtil.joinStr(entityNames, ",") + ":search";
        if (enableOptLogOut) {
            ts = optLogOut(opt, new Object[] { selData, exp });
        }
        try {
            // toFilterField throws on a bad expression, and the catch below wraps that error
            // again.
            FilterField filter = new FilterField(ConstantKeys.ENTITY_NAME_FIELD, FTCompare.IN.toString(), entityNames)
                    .and(toFilterField(exp));
            // stored field -> result key
            Map<String, String> fields = new LinkedHashMap<>();
            // The entity name and pk are always fetched; they are later taken out of the row map
            // and put into FTRowData's own fields.
            fields.put(ConstantKeys.ENTITY_NAME_FIELD, ConstantKeys.ENTITY_NAME_FIELD);
            fields.put(ConstantKeys.ENTITY_PKID_FIELD, ConstantKeys.ENTITY_PKID_FIELD);
            // Every entity named gets a list here, empty when it has no rows, so the loop below
            // needs no null check.
            Map<String, List<FtMonitorMeta>> metas = monitorDao.queryByEntityNames(entityNames);
            Set<String> selected = new LinkedHashSet<>();
            // Names in selData are trimmed and lower-cased; a null or blank selData leaves
            // selected empty, which selects every property that is not deleted.
            if (selData != null && !selData.trim().isEmpty()) {
                for (String p : selData.split(",")) {
                    selected.add(p.trim().toLowerCase());
                }
            }
            List<SortField> sorts = new ArrayList<>();
            Map<String, SortField> sortBy = new LinkedHashMap<>();
            Map<String, String> sortOf = new LinkedHashMap<>();
            if (sortFields != null) {
                for (String s : sortFields) {
                    // "Amount DESC" becomes amount -> desc, and a missing direction means asc; if
                    // a property is named twice, the later direction replaces the earlier one.
                    String[] parts = s.trim().split("\\s+");
                    sortOf.put(parts[0].toLowerCase(), parts.length > 1 ? parts[1].toLowerCase() : "asc");
                }
            }
            for (List<FtMonitorMeta> list : metas.values()) {
                for (FtMonitorMeta meta : list) {
                    // Deleted properties are neither returned nor used for sorting.
                    if (FTStatuEnum.DELETED.toString().equals(meta.getFstatus())) {
                        continue;
                    }
                    String p = meta.getFpropertyName();
                    String lang = meta.getFlang() == null ? "" : meta.getFlang();
                    // The result key is the pinyin name for "py" rows, the plain name when there
                    // is no language, and otherwise name_lang; property name with language zh_CN
                    // and data type string gives the key name_zh_cn, stored as name_zh_cn_string.
                    String key = "py".equals(lang) ? CommonUtil.getPinyinPN(p)
                            : (lang.isEmpty() ? p : p + "_" + lang.toLowerCase());
                    String stored = key + "_" + meta.getFdataType();
                    // A property is selected either by its plain name, which takes all of its
                    // language and pinyin fields, or by one exact key.
                    if (selected.isEmpty() || selected.contains(p) || selected.contains(key)) {
                        fields.put(stored, key);
                    }
                    // Sorting uses the first non-pinyin field found for the property; the remove
                    // stops later rows of the same property from replacing it.
                    if (!"py".equals(lang) && sortOf.containsKey(p)) {
                        sortBy.put(p, new SortField(stored, !"desc".equals(sortOf.remove(p))));
                    }
                }
            }
            // Sorts are put back in the caller's order, because sortBy follows the order of the
            // monitor rows; a sort property with no live field is dropped without any error.
            if (sortFields != null) {
                for (String s : sortFields) {
                    SortField sf = sortBy.remove(s.trim().split("\\s+")[0].toLowerCase());
                    if (sf != null) {
                        sorts.add(sf);
                    }
                }
            }
            HighLightTag tag = tags == null ? null : new HighLightTag(tags.getPreTags(), tags.getPostTags());
            // The boolean argument is true only when no sort field was resolved.
            List<BatchFieldValue> rows = storage.query(dataIndexName, DATA_TYPE_NAME, fields.keySet().toArray(new String[0]),
                    filter, tag, sorts.toArray(new SortField[0]), sorts.isEmpty(), startIndex, totalRows);
            List<FTRowData> result = new ArrayList<>(rows.size());
            for (BatchFieldValue row : rows) {
                FTRowData data = new FTRowData();
                Map<String, Object> map = new LinkedHashMap<>();
                for (FieldValue fv : row.getValues()) {
                    map.put(fields.get(fv.getName()), fv.getValue());
                }
                data.setEntityName((String) map.remove(ConstantKeys.ENTITY_NAME_FIELD));
                // String.valueOf turns a missing pk into the text "null", not into null.
                data.setPkId(String.valueOf(map.remove(ConstantKeys.ENTITY_PKID_FIELD)));
                data.setDataMap(map);
                result.add(data);
            }
            return result;
        } catch (Exception e) {
            // Every failure, including a parse error already thrown as KDException, is logged with
            // its stack trace and wrapped in a new KDException.
            log.error(LOG_PREFIX + CommonUtil.getStackTrace(e));
            throw new KDException(e, BosErrorCode.fulltextException, "fulltext search error:" + e.getMessage());
        } finally {
            // The end entry pairs with the begin timestamp ts, and it is written on success and on
            // failure alike.
            if (enableOptLogOut) {
                optEndLog(opt, ts);
            }
        }
    }

    /**
     * The expression ("(a like ? and (b like ? or c like ?))", grouped left to right) as a storage
     * filter on the stored fields its values name.
     */
    private FilterField toFilterField(FTFilterExp exp) {
        // Brackets are checked first, so the parser can skip a ')' without looking at it.
        if (!CommonUtil.bracketMatch(exp.getExp())) {
            throw new KDException(BosErrorCode.fulltextException, "brackets do not match:" + exp.getExp());
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(exp.getExp());
        while (m.find()) {
            tokens.add(m.group());
        }
        // pos[0] is the index of the next token and pos[1] the index of the next value in exp's
        // values; the array lets the recursive calls share both cursors.
        int[] pos = { 0, 0 };
        FilterField f = parseExp(tokens, pos, exp.getValues());
        // Any tokens left unconsumed make the whole expression invalid.
        if (pos[0] != tokens.size()) {
            throw new KDException(BosErrorCode.fulltextException, "bad filter expression:" + exp.getExp());
        }
        return f;
    }

    private FilterField parseExp(List<String> tokens, int[] pos, FTValue[] values) {
        FilterField f = parseTerm(tokens, pos, values);
        // There is no precedence: "a or b and c" is read as (a or b) and c, left to right. A ')'
        // ends this level, and the caller skips it.
        while (pos[0] < tokens.size() && !")".equals(tokens.get(pos[0]))) {
            // The connector is matched without regard to case; anything other than and/or throws,
            // but only after the next term has been parsed.
            String rw = tokens.get(pos[0]++).toLowerCase();
            FilterField next = parseTerm(tokens, pos, values);
            if ("and".equals(rw)) {
                f = f.and(next);
            } else if ("or".equals(rw)) {
                f = f.or(next);
            } else {
                throw new KDException(BosErrorCode.fulltextException, "and/or expected:" + rw);
            }
        }
        return f;
    }

    private FilterField parseTerm(List<String> tokens, int[] pos, FTValue[] values) {
        if (pos[0] >= tokens.size()) {
            throw new KDException(BosErrorCode.fulltextException, "incomplete filter expression");
        }
        if ("(".equals(tokens.get(pos[0]))) {
            pos[0]++;
            FilterField f = parseExp(tokens, pos, values);
            // Skips the ')' at which parseExp stopped; the bracket check at the start is what puts
            // it there.
            pos[0]++;
            return f;
        }
        // A condition needs three more tokens: the property, the operator and '?'.
        if (pos[0] + 2 >= tokens.size()) {
            throw new KDException(BosErrorCode.fulltextException, "incomplete filter expression");
        }
        String property = tokens.get(pos[0]++).toLowerCase();
        FTCompare cp = FTCompare.getValueOf(tokens.get(pos[0]++).toLowerCase());
        // An unknown operator, or a condition whose third token is not '?', throws.
        if (cp == null || !"?".equals(tokens.get(pos[0]++))) {
            throw new KDException(BosErrorCode.fulltextException, "bad condition on " + property);
        }
        // Each '?' takes the next value in order; more marks than values gives an
        // ArrayIndexOutOfBoundsException, which search wraps.
        return leaf(property, cp, values[pos[1]++]);
    }

    private FilterField leaf(String property, FTCompare cp, FTValue value) {
        String field;
        // Pinyin values always target the string-typed pinyin field; other values use the language
        // field name plus the value's own data type, so the field is chosen by the value, not by
        // the monitor.
        if (value.isPinyin()) {
            field = CommonUtil.getPinyinPN(property) + "_" + FTDataType.STRING;
        } else {
            field = CommonUtil.getLangPN(property, value.getLang()) + "_" + value.getDataType();
        }
        Object[] vs = value.getValues();
        // IN and NOTNULL take the whole array in one filter, and so does an empty or null array.
        if (cp == FTCompare.IN || cp == FTCompare.NOTNULL || vs == null || vs.length == 0) {
            return new FilterField(field, cp.toString(), vs);
        }
        FilterField f = null;
        for (Object v : vs) {
            // Pinyin text is lower-cased before matching; other values pass unchanged.
            Object sv = value.isPinyin() ? String.valueOf(v).toLowerCase() : v;
            FilterField one = new FilterField(field, cp.toString(), sv);
            // One filter per value, joined by and, or by or after setOr: values x and y with LIKE
            // give "f like x and f like y".
            f = f == null ? one : (value.isOr() ? f.or(one) : f.and(one));
        }
        return f;
    }
}
