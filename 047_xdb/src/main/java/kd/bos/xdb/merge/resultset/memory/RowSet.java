/*
 * Buffers every row of a MergeSet or ResultSet into an in-memory linked list at construction, then
 * hands rows out by removing them from the head. Same-package code can read the buffer with
 * getRows, replace it with setInnerData or sort it with orderBy before reading starts. The source
 * stays open until close().
 */
package kd.bos.xdb.merge.resultset.memory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.MergeSet;

public class RowSet {
	private LinkedList<Row> rows = new LinkedList<>();
	private Map<String, Integer> colIndexMap = new HashMap<>(16);
	private AutoCloseable xset;
	private ResultSetMetaData md;
	private Row cur;

	public RowSet(MergeSet ms) throws SQLException {
		this(ms, -1);
	}

	public RowSet(MergeSet ms, int fetchSize) throws SQLException {
		xset = ms;
		md = ms.getMetaData();
		int cols = md.getColumnCount();
		for (int i = 0; i < cols; i++) {
			colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
		}
		// A positive fetchSize stops buffering after that many rows; zero or a negative value
		// reads everything.
		boolean limit = fetchSize > 0;
		int n = 0;
		while (ms.next()) {
			Row row = new Row(cols);
			for (int i = 0; i < cols; i++) {
				// MergeSet.get takes a zero-based index, whereas ResultSet.getObject below takes a
				// one-based column number.
				row.set(i, ms.get(i, Object.class));
			}
			// finishSet is called once per row, after all of its columns are set.
			row.finishSet();
			rows.add(row);
			n++;
			if (limit && n == fetchSize) {
				break;
			}
		}
	}

	public RowSet(ResultSet rs) throws SQLException {
		this(rs, -1);
	}

	public RowSet(ResultSet rs, int fetchSize) throws SQLException {
		xset = rs;
		md = rs.getMetaData();
		int cols = md.getColumnCount();
		for (int i = 0; i < cols; i++) {
			colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
		}
		boolean limit = fetchSize > 0;
		int n = 0;
		while (rs.next()) {
			Row row = new Row(cols);
			for (int i = 0; i < cols; i++) {
				row.set(i, rs.getObject(i + 1));
			}
			row.finishSet();
			rows.add(row);
			n++;
			if (limit && n == fetchSize) {
				break;
			}
		}
	}

	List<Row> getRows() {
		return rows;
	}

	public boolean next() {
		if (rows.isEmpty()) {
			return false;
		}
		// Reading consumes the buffer, so a row cannot be read twice and getRows shrinks as next()
		// is called.
		cur = rows.removeFirst();
		return true;
	}

	public Row getRow() {
		return cur;
	}

	public void close() throws SQLException {
		// The source is closed at most once; afterwards both fields are null and further close
		// calls do nothing.
		if (xset != null) {
			try {
				xset.close();
			} catch (Exception e) {
				// Any exception from the source's close is reported as a SQLException.
				throw ExceptionUtil.as(SQLException.class, e);
			}
			xset = null;
			rows = null;
		}
	}

	public int getColumnIndex(String columnName) {
		// An unknown column name makes the unboxing throw NullPointerException.
		return colIndexMap.get(columnName.toLowerCase()).intValue();
	}

	public ResultSetMetaData getMetaData() {
		return md;
	}

	public Map<String, Integer> getColumnIndexMap() {
		return colIndexMap;
	}

	void setInnerData(List<Row> rows) {
		// A LinkedList is kept as given and shared with the caller; any other list is copied.
		if (rows instanceof LinkedList) {
			this.rows = (LinkedList<Row>) rows;
		} else {
			this.rows = new LinkedList<>(rows);
		}
	}

	void orderBy(Comparator<Row> cp) {
		Collections.sort(rows, cp);
	}
}
