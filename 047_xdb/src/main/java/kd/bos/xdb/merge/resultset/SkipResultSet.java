package kd.bos.xdb.merge.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.WrapCloseResultSet;

/**
 * Skips the first rows of a result (the offset of a LIMIT that each shard was asked without).
 */
public class SkipResultSet extends WrapCloseResultSet {
	private int skip;

	public SkipResultSet(ResultSet rs, int offset) throws SQLException {
		super(rs, null);
		this.skip = offset;
	}

	@Override
	public boolean next() throws SQLException {
		while (skip > 0) {
			skip--;
			if (!rs.next()) {
				skip = 0;
				return false;
			}
		}
		return rs.next();
	}
}
