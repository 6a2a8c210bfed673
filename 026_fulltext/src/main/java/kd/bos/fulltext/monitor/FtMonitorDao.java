/*
 * Stores and reads monitor rows in the storage's monitor index. The constructor maps the monitor
 * fields before any other call. insert assigns a new id and hands the row to update, which writes
 * all fields as one document keyed by that id. Reads go through query, which turns stored
 * documents back into FtMonitorMeta, and deleteByEntityName removes documents by filter.
 */
package kd.bos.fulltext.monitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.BatchFieldValue;
import kd.bos.fulltext.storage.FieldIndex;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.Storage;

/**
 * The monitor rows (type t_monitor of the monitor index), one document per row keyed by its fid.
 */
public class FtMonitorDao {
	/**
	 * FIELDS and TYPES are parallel lists, and update's values array must follow the same order,
	 * position by position.
	 */
	private static final String[] FIELDS = ConstantKeys.TABLE_MONITOR_FIELDS.split(",");
	private static final String[] TYPES = ConstantKeys.TABLE_MONITOR_FIELDS_TYPE.split(",");

	private Storage storage;
	private String indexName;

	/**
	 * Maps the monitor fields in the index.
	 */
	public FtMonitorDao(Storage storage, String indexName) {
		this.storage = storage;
		this.indexName = indexName;
		FieldIndex[] fis = new FieldIndex[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			// Each field takes its type from the same position in TYPES; null and 0 are passed for
			// the remaining settings.
			fis[i] = new FieldIndex(FIELDS[i], TYPES[i], null, 0);
		}
		storage.addFieldIndex(indexName, ConstantKeys.TABLE_MONITOR, fis);
	}

	/**
	 * Stores the row under a new fid (set on the meta).
	 */
	public void insert(FtMonitorMeta meta) {
		meta.setFid(CommonUtil.getLongId(ConstantKeys.TABLE_MONITOR));
		update(meta);
	}

	public void update(FtMonitorMeta meta) {
		// The values follow FIELDS order; a null language is stored as "", which is what
		// queryByEPL matches for "no language".
		Object[] values = { meta.getFid(), meta.getEntityName(), meta.getFpropertyName(), meta.getFdataType(),
				meta.getFbeginTime(), meta.getFendTime(), meta.getFstatus(), meta.getFinitLog(),
				meta.getFlang() == null ? "" : meta.getFlang(), meta.getTableName(), meta.getFieldName() };
		FieldValue[] fvs = new FieldValue[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			fvs[i] = new FieldValue(FIELDS[i], values[i]);
		}
		storage.batchSave(indexName, ConstantKeys.TABLE_MONITOR, new BatchFieldValue(String.valueOf(meta.getFid()), fvs));
	}

	/**
	 * The rows of the entity's property in the language ("" none, "py" pinyin).
	 */
	public List<FtMonitorMeta> queryByEPL(String entityName, String propertyName, String lang) {
		// All three fields must match exactly.
		FilterField f = eq("entityName", entityName).and(eq("fpropertyName", propertyName)).and(eq("flang", lang));
		return query(f);
	}

	public List<FtMonitorMeta> queryByEntityName(String entityName) {
		return query(eq("entityName", entityName));
	}

	/**
	 * The rows of each entity; every name given has a list, empty when it has no rows.
	 */
	public Map<String, List<FtMonitorMeta>> queryByEntityNames(String[] entityNames) {
		Map<String, List<FtMonitorMeta>> result = new LinkedHashMap<>();
		for (String name : entityNames) {
			result.put(name, new ArrayList<>());
		}
		// Rows whose entity name is not among those given are ignored.
		for (FtMonitorMeta meta : query(new FilterField("entityName", FTCompare.IN.toString(), entityNames))) {
			List<FtMonitorMeta> list = result.get(meta.getEntityName());
			if (list != null) {
				list.add(meta);
			}
		}
		return result;
	}

	public void deleteByEntityName(String entityName) {
		storage.deleteByQuery(indexName, ConstantKeys.TABLE_MONITOR, eq("entityName", entityName));
	}

	private static FilterField eq(String field, String value) {
		return new FilterField(field, FTCompare.EQ.toString(), value);
	}

	private List<FtMonitorMeta> query(FilterField filter) {
		// No sort and no highlight; at most ES_MAX_QUERY_SIZE rows come back, and rows beyond that
		// are not seen.
		List<BatchFieldValue> rows = storage.query(indexName, ConstantKeys.TABLE_MONITOR, FIELDS, filter, null, null,
				false, 0, ConstantKeys.ES_MAX_QUERY_SIZE);
		List<FtMonitorMeta> metas = new ArrayList<>(rows.size());
		for (BatchFieldValue row : rows) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (FieldValue fv : row.getValues()) {
				m.put(fv.getName(), fv.getValue());
			}
			FtMonitorMeta meta = new FtMonitorMeta();
			Object fid = m.get("fid");
			// The id may come back as a number or as text, so it is parsed from its string form; a
			// missing id gives 0.
			meta.setFid(fid == null ? 0L : Long.parseLong(String.valueOf(fid)));
			meta.setEntityName((String) m.get("entityName"));
			meta.setFpropertyName((String) m.get("fpropertyName"));
			meta.setFdataType((String) m.get("fdataType"));
			// Times are kept as strings and are cast directly from the stored values.
			meta.setFbeginTime((String) m.get("fbeginTime"));
			meta.setFendTime((String) m.get("fendTime"));
			meta.setFstatus((String) m.get("fstatus"));
			meta.setFinitLog((String) m.get("finitLog"));
			meta.setFlang((String) m.get("flang"));
			meta.setTableName((String) m.get("tableName"));
			meta.setFieldName((String) m.get("fieldName"));
			metas.add(meta);
		}
		return metas;
	}
}
