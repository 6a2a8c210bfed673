/*
 * Builds a row schema (RowMeta) from a JDBC result set's metadata, or fills in the still-unknown
 * field types of an existing one, and can wrap a ResultSet so that chosen columns pass through a
 * converter when read. createOrFixQueryMeta produces the schema. setTransFunction registers
 * converters keyed by Field. convertResultSet then maps those converters to column labels and
 * 1-based indexes and serves them through a dynamic proxy.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.WrapCloseResultSet;

public class QueryMeta {

	/**
	 * Read once at class load. It defaults to true and only takes effect for Oracle, DM and GS100.
	 */
	private static final boolean DECIMAL_AUTO_LONG = Boolean.parseBoolean(System.getProperty("orm.decimal_auto_long", "true"));

	private Map<Field, Converter> convertFunctions;
	
	private RowMeta rowMeta;

	static QueryMeta createOrFixQueryMeta(QueryMeta qm, ResultSet rs, DBType dbType)
	{
		try {
			ResultSetMetaData md = rs.getMetaData();
			if (qm == null) {
				int col = md.getColumnCount();
				Field[] fs = new Field[col];
				if (DECIMAL_AUTO_LONG && (dbType == DBType.Oracle || dbType == DBType.DM || dbType == DBType.GS100)) {
					for (int i = 1; i <= col; i++) {
						String typeName = md.getColumnClassName(i);
						Class<?> typeCls;
						// A column the driver reports as BigDecimal with precision 19 and scale 0
						// is typed Long. A column with precision 18, or with scale 2, keeps its
						// reported class.
						if ("java.math.BigDecimal".equals(typeName) && md.getPrecision(i) == 19 && md.getScale(i) == 0) {
							//改成long型
							typeCls = Long.class;
						} else {
							typeCls = Class.forName(typeName);
						}
						fs[i - 1] = new Field(md.getColumnLabel(i), DataSetDataType.getDataType(typeCls));
					}
				} else {
					for (int i = 1; i <= col; i++) {
						String typeName = md.getColumnClassName(i);
						Class<?> typeCls = Class.forName(typeName);
						fs[i - 1] = new Field(md.getColumnLabel(i), DataSetDataType.getDataType(typeCls));
					}
				}

				qm = new QueryMeta();
				qm.setRowMeta(new RowMeta(fs));
			} else {
				// Only fields still typed UnknownType are resolved. The counter starts at 1 to
				// match JDBC column numbering, so the fields must be in the same order as the
				// result set's columns.
				int i = 0;
				for (Field f : qm.rowMeta.getFields()) {
					i++;
					if (f.getDataType() == DataType.UnknownType) {
						f.setDataType(DataSetDataType.getDataType(Class.forName(md.getColumnClassName(i))));
					}
				}
			}

			return qm;
		} catch (Exception e) {
			// Checked failures such as SQLException or ClassNotFoundException are rethrown
			// unchecked.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	/**
	 * The map is created lazily. Registering a second converter for an equal Field replaces the
	 * first.
	 */
	public void setTransFunction(Field field, Converter converter) {
		if (this.convertFunctions == null)
			this.convertFunctions = new HashMap<Field, Converter>();
		this.convertFunctions.put(field, converter);
	}
	
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public ResultSet convertResultSet(ResultSet rs) {
		// The result set is wrapped in WrapCloseResultSet at most once, so passing an already
		// wrapped set adds no second layer.
		if (!(rs instanceof WrapCloseResultSet)) {
			try {
				rs = new WrapCloseResultSet(rs, null);
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
		}

		// With no converters registered, the wrapped set is returned without a proxy.
		if (convertFunctions != null) {
			Map<String, Converter> namedConverterMap = new HashMap<String, Converter>();
			Map<Integer, Converter> indexiedConverterMap = new HashMap<Integer, Converter>();
			int n = rowMeta.getFieldCount();
			for (int i = 0; i < n; i++) {
				Field field = rowMeta.getField(i);
				Converter func = convertFunctions.get(field);
				if (func != null) {
					// Names are lowercased so that label lookups ignore case, and indexes are
					// shifted by one for JDBC. For example, field 0 named "FAmount" is found under
					// "famount" and under 1.
					namedConverterMap.put(field.getName().toLowerCase(), func);
					indexiedConverterMap.put(i + 1, func);
				}
			}

			ResultSet innerRS = rs;
			return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
					new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {

						String name = method.getName();
						// Calls with no arguments and any method not starting with "get" go
						// straight to the wrapped set.
						if (args == null || !name.startsWith("get")) {
							//忽略转换
							return method.invoke(innerRS, args);
						}

						// A String first argument is looked up as a column label. Any other first
						// argument is treated as a column index.
						Object arg = args[0];
						if (arg instanceof String) {
							Converter converter = namedConverterMap.get(((String) arg).toLowerCase());
							if (converter != null) {
								// Whichever getter was called, the converter receives the
								// getObject value for that column. A Clob is first read fully into
								// a String.
								Object value = innerRS.getObject((String) arg);
								if(value instanceof Clob){
									value = readClob((Clob) value);
								}
								return converter.convert(value);
							}
						} else {
							// Integer
							Converter converter = indexiedConverterMap.get((Integer) arg);
							if (converter != null) {
								Object value = innerRS.getObject((Integer) arg);
								if(value instanceof Clob){
									value = readClob((Clob) value);
								}
								return converter.convert(value);
							}
						}

						// Columns without a converter fall through to the wrapped set's own
						// method.
						return method.invoke(innerRS, args);
					});
		} else {
			return rs;
		}
	}
	
	/**
	 * Drains the whole character stream into one String in 12-char chunks. The reader is closed by
	 * try-with-resources even if a read fails.
	 */
	private String readClob(Clob clob) throws SQLException, IOException{
		StringBuilder sb = new StringBuilder();
		try (Reader reader = clob.getCharacterStream()) {
			char[] buf = new char[12];
			int size;
			while ((size = reader.read(buf)) != -1) {
				sb.append(buf, 0, size);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Takes a column's raw value (a Clob already turned into a String) and returns the value the
	 * caller receives.
	 */
	public interface Converter {
		Object convert(Object value);
	}

}
