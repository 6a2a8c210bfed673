/*
 * Keeps an in-memory map of which table columns are copied into the full-text index, and turns
 * changed table rows into index documents. The map is built from rows read out of the region's
 * monitor index. Each entry is keyed by lower-case table name, with "_l" added for multi-language
 * tables, and holds each column's stored property name, data type and pinyin flag. checkTable
 * rebuilds this map when the shared refresh flag is gone, and it must return true before
 * convert2Es or getKeyId is called for a table. Entity-level deletes and property changes bypass
 * the map and go straight to a new FullTextUpdaterImpl for each call.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ESFullTextMapper implements Mapper {
    private static final String PY = "py";
    public static final String FULLTEXT_DATA_TYPE = "t_data";
    /**
     * Longest text, in characters, turned into pinyin. It is read once at class load and is 10
     * unless the system property is set; a non-numeric value fails class initialisation.
     */
    private static final int PYMAXSTRING =
        Integer.parseInt(System.getProperty("dts.fulltext.py.maxtranssize", "10"));

    private static final String FULLTEXT_INDEX_TYPE = "t_monitor";
    private static final String[] TMONITORFIELDS =
        new String[] {"fpropertyName", "entityName", "tableName", "fieldName", "flang", "fdataType"};

    /**
     * Replaced as a whole by checkTable and never changed in place, so volatile lets other threads
     * see each new map without locking.
     */
    private volatile Map<String, TableMeta> tablesMap;
    protected String region;

    public ESFullTextMapper() {
    };

    /**
     * A null or empty region falls back to "quicksearch", and the metadata is loaded straight
     * away.
     */
    public ESFullTextMapper(String region) {
        if (region == null || region.length() == 0) {
            region = "quicksearch";
        }
        this.region = region;
        tablesMap = init();
    }

    // 初始化字段数据对应的index中保存的字段名称
    private Map<String, TableMeta> init() {
        try {
            List<Map<String, String>> configures = new ArrayList<>();
            int batchSize = 1000;
            boolean isSearchAfter = DtsUtils.isSearchAfter();
            Object lastSearchAfter = null;
            // The loop bound reuses batchSize, so at most 1000 pages of 1000 rows are read. Paging
            // stops early on an empty page or a page shorter than 1000 rows.
            for (int i = 0; i < batchSize; i++) {
                List<Map<String, String>> page = null;
                if (isSearchAfter) {
                    page =
                        ESAccess.get(region).querySearchAfter(getMonitorIndexName(), FULLTEXT_INDEX_TYPE,
                            TMONITORFIELDS, null, lastSearchAfter, batchSize);
                    if (!page.isEmpty()) {
                        // In search-after mode the "_id" of the last row on the page is the cursor
                        // for the next page. Offset mode uses i * 1000 instead.
                        lastSearchAfter = page.get(page.size() - 1).get("_id");
                    }
                } else {
                    page = ESAccess.get(region).query(getMonitorIndexName(), FULLTEXT_INDEX_TYPE,
                        TMONITORFIELDS, i * batchSize, batchSize);
                }
                if (page.isEmpty()) {
                    break;
                }
                configures.addAll(page);
                if (page.size() < batchSize) {
                    break;
                }
            }
            Map<String, TableMeta> tableMetas = new HashMap<>();
            for (Map<String, String> configure : configures) {
                String propertyName = configure.get("fpropertyName");
                String entityName = configure.get("entityName");
                String rawTableName = configure.get("tableName");
                if (rawTableName == null){
                    continue;
                }
                String orignTableName = rawTableName.toLowerCase();
                // A missing fieldName, or the literal text "null", becomes the empty field name.
                String filedName =
                    configure.get("fieldName") != null && !"null".equals(configure.get("fieldName"))
                        ? configure.get("fieldName").toLowerCase() : "";
                String flang = configure.get("flang");
                String dataType = configure.get("fdataType");
                boolean isPy = PY.equals(flang);
                // flang "py" marks a pinyin column. Any other non-blank flang marks a
                // multi-language column, which is filed under the table name plus "_l" (for
                // example "t_a" becomes "t_a_l").
                boolean isMultLnag = flang != null && flang.trim().length() != 0 && !isPy;
                String tableName = orignTableName;
                if (isMultLnag) {
                    tableName = orignTableName + "_l";
                }
                // Only the first row seen for a table sets its entity name. Later rows with
                // another entityName do not change it.
                if (!tableMetas.containsKey(tableName)) {
                    TableMeta tableM = new TableMeta(tableName, isMultLnag);
                    tableM.setEntityName(entityName);
                    tableMetas.put(tableName, tableM);
                }
                TableMeta table = tableMetas.get(tableName);
                FieldMeta fm = table.getField(filedName);
                if (fm == null) {// 不存在
                    fm = new FieldMeta();
                    fm.setPropertyName(propertyName);
                    fm.setFiledName(filedName);
                    fm.setDatatype(dataType);
                    table.addField(fm);
                }

                // Pinyin rows and language rows can come in any order. If the pinyin row came
                // first, the language field copies the flag from the main table's field here. If
                // it comes later, the branch below sets the flag on the "_l" field.
                if (isMultLnag) {
                    fm.addLangStr(flang);
                    if (tableMetas.containsKey(orignTableName)) {// 对应主字段表
                        TableMeta tm = tableMetas.get(orignTableName);
                        FieldMeta f = tm.getField(filedName);
                        if (f != null && f.isPy()) {
                            fm.setPy(true);
                        }
                    }
                } else if (isPy) {
                    TableMeta tm = tableMetas.get(orignTableName + "_l");
                    if (tm != null) {
                        FieldMeta f = tm.getField(filedName);
                        if (f != null) {
                            f.setPy(true);
                        }
                    }

                }

                // The flag only ever goes from false to true, so a later non-pinyin row for the
                // same field cannot clear it.
                fm.setPy(fm.isPy() || isPy);

            }

            // Setting this flag stops checkTable from reloading until the flag leaves NotifyCache
            // again.
            NotifyCache.get().put("fulltext_metaconfig_needRefresh", "fulltext_metaconfig_needRefresh");
            return tableMetas;

        } catch (Throwable e) {
            // Any failure, including one thrown while paging, yields an empty map. checkTable then
            // returns false for every table until the next reload.
            ExceptionLogger.error(ESFullTextMapper.class, "EsSyncFullTextMapping init error:", e);
            return new HashMap<>();
        }

    }

    private String getMonitorIndexName(){
        return CommonUtil.getIndexNamePrefix(region)+ "_monitor";
    }

    @Override
    public Map<?, ?> convert2Es(String tableName, RowInfo row) {
        TableMeta tableMeta = tablesMap.get(tableName);
        return _convert2Es(tableMeta, row);
    }

    @Override
    public String getKeyId(RowInfo row) {
        String table = row.getTable();
        TableMeta tableMeta = tablesMap.get(table);
        // Builds the document id from the table's entity name and the row key, so rows of one
        // entity share one id scheme.
        return CommonUtils.getIdByEntityNamePkId(tableMeta.getEntityName(), row.getKey());
    }

    private Map<String, Object> _convert2Es(TableMeta tableMeta, RowInfo row) {
        Map<String, Object> data = row.getData();
        Map<String, Object> result = new HashMap<>();
        List<FieldValue> fvList = new ArrayList<>();
        Object pkId = row.getKey();
        // Every document carries "pkid", the row key as a string, and "entityname", before any
        // column values are added.
        FieldValue fvPkId = new FieldValue("pkid", String.valueOf(pkId));
        fvList.add(fvPkId);
        FieldValue fvEntityName =
            new FieldValue("entityname", tableMeta.getEntityName());
        fvList.add(fvEntityName);
        FieldMeta[] fields = tableMeta.getFields();
        if (tableMeta.isMultLangTable()) {
            // In a multi-language table the row's flocaleid picks the per-language property name.
            // Pinyin is only added when that locale is zh_CN, compared case-insensitively.
            String lang = (String)data.get("flocaleid");
            for (FieldMeta field : fields) {
                String filedName = field.getFiledName();
                if (data.containsKey(filedName)) {
                    // Here the value is stored even when it is null or empty, unlike the
                    // single-language branch below.
                    FieldValue fvFieldName = new FieldValue(
                        CommonUtils.getLangPN(field.getPropertyName(), lang) + "_" + field.getDatatype(), data.get(filedName));
                    fvList.add(fvFieldName);

                    if (field.isPy() && "zh_CN".equalsIgnoreCase(lang)) {
                        Object pyValue = data.get(filedName);
                        try {
                            pyValue = getPYValue(pyValue + "");
                        } catch (BadHanyuPinyinOutputFormatCombination e) {
                            // If the conversion fails, pyValue still holds the raw text, and that
                            // raw text is stored under the pinyin name.
                            ExceptionLogger.error(ESFullTextMapper.class, "trans py error ", e);
                        }
                        FieldValue fvFieldNamePY = new FieldValue(
                            CommonUtils.getPinyinPN(field.getPropertyName()) + "_" + field.getDatatype(), pyValue);
                        fvList.add(fvFieldNamePY);
                    }
                }
            }
        } else {
            for (FieldMeta field : fields) {
                String filedName = field.getFiledName();
                if (data.containsKey(filedName)) {
                    Object fieldData = data.get(filedName);
                    // Null and empty-string values are left out of the document, but a non-null
                    // empty value still gets a pinyin entry below.
                    if (fieldData != null && !"".equals(fieldData)) {
                        FieldValue fvFieldName = new FieldValue(
                            field.getPropertyName() + "_" + field.getDatatype(), fieldData);
                        fvList.add(fvFieldName);
                    }
                    if (field.isPy() && fieldData != null) {
                        Object pyValue = data.get(filedName);
                        try {
                            pyValue = getPYValue(pyValue + "");
                        } catch (BadHanyuPinyinOutputFormatCombination e) {
                            ExceptionLogger.error(ESFullTextMapper.class, "trans py error ", e);
                        }
                        FieldValue fvFieldNamePY = new FieldValue(
                            CommonUtils.getPinyinPN(field.getPropertyName()) + "_" + field.getDatatype(), pyValue);
                        fvList.add(fvFieldNamePY);
                    }
                }
            }
        }

        // Values are copied into a map by name, so if two FieldValues share a name, the later one
        // wins.
        fvList.forEach(v -> result.put(v.getName(), v.getValue()));
        return result;
    }

    protected Object getPYValue(String pyValue) throws BadHanyuPinyinOutputFormatCombination {
        // Truncates before conversion. With the default of 10, a 15-character value has only its
        // first 10 characters turned into pinyin.
        if (pyValue.length() > PYMAXSTRING) {
            pyValue = pyValue.substring(0, PYMAXSTRING);
        }
        return PinYinUtil.getMergePinyin(pyValue);
    }

    @Override
    public boolean checkTable(String tableName) {
        // Double-checked reload: the second test inside the lock stops threads that were waiting
        // at the same time from each running init again.
        if (!NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
            synchronized (this) {
                if (!NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
                    tablesMap = init();
                }
            }
        }
        // A table counts only if its metadata was loaded and the sync config does not mark it as a
        // relation table.
        if (tablesMap.containsKey(tableName) && !DataSyncConfigCache.get().isRelationtable(tableName)) {
            return true;
        }
        return false;
    }

    @Override
    public String getFieldStoredName(String tableName, String filed) {
        TableMeta tableMeta = tablesMap.get(tableName);
        FieldMeta fieldMeta = tableMeta.getField(filed);
        // Unknown columns keep their own name. Known ones use the same "property_datatype" name
        // that _convert2Es writes for single-language tables.
        if (fieldMeta == null) {
            return filed;
        }
        return fieldMeta.getPropertyName() + "_" + fieldMeta.getDatatype();
    }

    @Override
    public String getIndexName(String object) {
        // The argument is ignored: every object goes to the region's single "_data" index.
        return CommonUtil.getIndexNamePrefix(this.region) + "_data";
    }

    @Override
    public String getESDataType() {
        return "t_data";
    }

    @Override
    public void setRegion(String region) {
        // Only later calls, including the next metadata reload, use the new region. The current
        // tablesMap is kept as is.
        this.region = region;

    }

    @Override
    public List<RowInfo> preHandle(List<RowInfo> rowInfos) {
        return rowInfos;

    }

    @Override
    public void deleteEntity(String entityNumber) {
        getUpdate(region).deleteAll(entityNumber);

    }

    @Override
    public void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {
        getUpdate(region).deleteProperty(entityNumber, match.toArray(new MatchProperty[0]));
    }

    @Override
    public void initCreateEntityMeta(String entityNumber, List<MatchProperty> match) {
        FullTextUpdater ftu = getUpdate(region);
        ftu.addProperty(entityNumber, match.toArray(new MatchProperty[0]));
    }

    /**
     * A new updater is built on each call for the given region, and no instance is shared.
     */
    private FullTextUpdater getUpdate(String region) {
        return new FullTextUpdaterImpl(region);
    }
}
