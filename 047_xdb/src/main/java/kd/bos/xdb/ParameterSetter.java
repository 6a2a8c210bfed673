/*
 * fill binds an array positionally, so element i goes to placeholder i+1. fillBatch does the same
 * for each row and adds each row to the batch. Every value passes through set, which for sharding
 * SQL may first turn a KSQL time string into a date, and then chooses the JDBC setter by the
 * value's type.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;

/**
 * Binds SQL parameters: a SelfSetParameter binds itself, java.util.Date goes as a Timestamp, and in
 * sharding SQL a KSQL time text ({ts'...'}) goes as its date when xdb.param.withKSQLTimePattern is
 * on.
 */
public final class ParameterSetter {

	private ParameterSetter() {
	}

	public static void fill(boolean shardingSQL, PreparedStatement ps, Object[] params) throws SQLException {
		// A null array binds nothing, and the statement's placeholders are left as they were.
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			set(shardingSQL, ps, params[i], i + 1);
		}
	}

	public static void fillBatch(boolean shardingSQL, PreparedStatement ps, List<Object[]> paramsList) throws SQLException {
		new BatchSetter(shardingSQL, ps).fill(paramsList);
	}

	private static void set(boolean shardingSQL, PreparedStatement ps, Object value, int index) throws SQLException {
		// The conversion is tried only for string values in sharding SQL with the config flag on.
		// A string that does not match the pattern is bound unchanged.
		if (shardingSQL && value instanceof String && XDBConfig.isParamWithKSQLTimePattern()) {
			KSQLTimePatternFormatter f = new KSQLTimePatternFormatter((String) value);
			if (f.isKSQLTimePattern()) {
				value = f.getKSQLTimePatternToDate();
			}
		}
		set(ps, value, index);
	}

	public static void set(PreparedStatement ps, Object value, int index) throws SQLException {
		// SelfSetParameter is checked first, so such a value always binds itself, even when it is
		// also a Date.
		if (value instanceof SelfSetParameter) {
			((SelfSetParameter) value).setValue(ps, index);
		} else if (value == null) {
			// A plain null is bound with Types.NULL because its column type is unknown here.
			ps.setNull(index, Types.NULL);
		} else if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
				|| value instanceof Timestamp)) {
			// A plain java.util.Date becomes a Timestamp with the same milliseconds.
			// java.sql.Date, Time and Timestamp fall through to setObject unchanged.
			ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
		} else {
			ps.setObject(index, value);
		}
	}

	public static void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
		if (value == null) {
			// Types.OTHER is mapped to Types.NULL, while any other given type is used for the
			// null. For a non-null value sqlType is ignored.
			ps.setNull(index, sqlType == Types.OTHER ? Types.NULL : sqlType);
		} else {
			set(ps, value, index);
		}
	}

	/**
	 * Adds parameter rows to a statement's batch.
	 */
	public static class BatchSetter {
		private final boolean shardingSQL;
		private final PreparedStatement ps;

		public BatchSetter(boolean shardingSQL, PreparedStatement ps) {
			this.shardingSQL = shardingSQL;
			this.ps = ps;
		}

		public void fill(Object[] params) throws SQLException {
			ParameterSetter.fill(shardingSQL, ps, params);
			// Each parameter row becomes one batch entry, so the batch results follow the order of
			// paramsList.
			ps.addBatch();
		}

		public void fill(List<Object[]> paramsList) throws SQLException {
			for (Object[] params : paramsList) {
				fill(params);
			}
		}
	}
}
