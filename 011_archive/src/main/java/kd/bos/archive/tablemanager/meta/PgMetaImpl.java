/*
 * Reads and rebuilds PostgreSQL table structure for archive tables in the current schema. Column,
 * primary-key and index definitions are queried from information_schema and the pg catalogs. DDL
 * text is then produced or run for create table, add column, add primary key, create or drop index
 * and rename. Index DDL is not assembled from parts: each source index's definition comes from
 * pg_get_indexdef, and assembleCreateIndexSql rewrites it for the target table with an
 * ArchiveName-derived index name. Table names are lowercased before every use, and each statement
 * passes through ArchiveUtil.wrapSQL before DB.query or DB.execute.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public  final class PgMetaImpl extends MetaAbs {

	/**
	 * Shared stateless singleton; the class holds no fields, so one instance serves every route
	 * and table.
	 */
	public  static final PgMetaImpl instance = new PgMetaImpl();

	@Override
	public  List<Column> queryColumns(DBRoute dbRoute,String table){
		// The queries compare against catalog names exactly, and unquoted PostgreSQL identifiers
		// are stored lowercase, so a mixed-case name would match nothing.
		table = table.toLowerCase();
		StringBuilder sql = new StringBuilder();
		// The join to pg_attribute on ordinal_position = attnum and then to pg_type yields the
		// internal type name (typname, e.g. int4 or varchar) rather than the SQL-standard
		// data_type; getColumnDesc switches on that name.
		sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
		sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
		sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum ");
		sql.append(" and c.relnamespace = (select n.oid from pg_namespace n where n.nspname = current_schema ()) ");
		sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ");

		return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(),true,true),new Object[] {table},(rs)->{
			List<Column> columnList = new ArrayList<>(50);
			while(rs.next()){
				Column column = new Column();
				String column_name = rs.getString("column_name");
				String dataType = rs.getString("data_type");
				// Null length, precision or scale becomes 0, which getColumnDesc reads as "emit no
				// size suffix"; numeric columns, for example, have no character length.
				long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
				int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
				int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
				// is_nullable holds 'YES' or 'NO', so any other value, including null, counts as
				// NOT NULL.
				boolean nullable = "YES".equals(rs.getString("is_nullable"));
				int column_id = rs.getInt("ordinal_position");
				String column_default = rs.getString("column_default");
				column.setColumnId(column_id);
				column.setColumnName(column_name);
				column.setDataType(dataType);
				column.setDataDefault(column_default);
				column.setDataLength(data_length);
				column.setDataPrecision(data_precision);
				column.setDataScale(data_scale);
				column.setNullable(nullable);

				columnList.add(column);
			}
			return columnList;
		});
	}

	/**
	 * 新增一列
	 */
	@Override
	public  void addColumn(DBRoute dbRoute, String table, Column column) {
		table = table.toLowerCase();
		StringBuilder addColumnSql= new StringBuilder(1024);
		addColumnSql.append("alter table ").append(table)
				.append(" add ").append(getColumnDesc(column, true));
		DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
	}

	/**
	 *  生成建表语句，如 CREATE TABLE xxx(pk numeric(20) NOT NULL,...)
	 */
	@Override
	public  String createTableSql(String table, List<Column> columnList) {
		table = table.toLowerCase();
		StringBuilder createTableSQL= new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");

		int n = columnList.size();
		for (int i = 0; i < n; i++) {
			Column column = columnList.get(i);
			if (i > 0)
				createTableSQL.append(",");
			createTableSQL.append(getColumnDesc(column, false));
		}

		createTableSQL.append(")");
		return createTableSQL.toString();
	}

	/**
	 * Builds one column clause of the form "name type[(size)] NULL|NOT NULL [DEFAULT x]". Example:
	 * numeric with precision 23 and scale 10 gives "fx numeric(23,10) NOT NULL", and varchar with
	 * length 50 gives "fname varchar(50) NULL".
	 */
	private String getColumnDesc(Column column, boolean isAddColumn) {
		StringBuilder columnDesc= new StringBuilder(1024);
		columnDesc.append(column.getColumnName()).append(" ");
		String dataType = column.getDataType();
		long dataLength = column.getDataLength();
		int dataScale = column.getDataScale();
		int dataPrecision = column.getDataPrecision();
		columnDesc.append(dataType);

		switch (dataType) {
			case "numeric":
				// A non-zero scale always writes both precision and scale. With scale 0, precision
				// alone is written if non-zero, and numeric with both 0 stays bare "numeric".
				if (dataScale != 0) {
					columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
				} else {
					if(dataPrecision != 0) {
						columnDesc.append('(').append(dataPrecision).append(")");
					}
				}
				break;
			default:
				// Every other type uses only the character length, so types such as int4 or text,
				// whose length reads as 0, get no parentheses.
				if (dataLength != 0) {
					columnDesc.append('(').append(dataLength).append(')');
				}
				break;
		}

		columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");

		// A null or empty default adds no DEFAULT clause.
		if (column.getDataDefault() != null && column.getDataDefault().toString().length() > 0) {
			columnDesc.append(" DEFAULT ");
			if(isAddColumn) {
				// 新增列时去掉默认值中的类型转换部分（::type）
				String dataDefault = (String)column.getDataDefault();
				// Example: "'0'::numeric" becomes "'0'". When there is no "::" (index -1), or it
				// sits at position 0, the whole text is kept.
				int castPos = dataDefault.indexOf("::");
				columnDesc.append(dataDefault,0,castPos > 0 ? castPos : dataDefault.length());
			} else {
				// For CREATE TABLE the default is copied exactly as the catalog returned it, cast
				// included.
				columnDesc.append(column.getDataDefault());
			}

		}
		return columnDesc.toString();
	}

	/*
	postgresql主键和索引是一一对应，即主键自动创建为一个唯一索引
	 */
	@Override
	public  PkInfo queryPkInfo(DBRoute dbRoute,String table) {
		table = table.toLowerCase();
		String sql = "select k.constraint_name,k.column_name from information_schema.key_column_usage k, information_schema.table_constraints tc " +
				" where k.table_schema = current_schema () and k.table_name = ?" +
				" and tc.constraint_schema = k.constraint_schema and tc.constraint_name = k.constraint_name and tc.table_name = k.table_name and tc.constraint_type = 'PRIMARY KEY'";
		return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql,true,true),new Object[] { table }, (rs)->{
			// All rows fill one PkInfo. Each row sets the same constraint name and appends its
			// column in row order, and a table with no primary key gives an empty PkInfo with no
			// index name.
			PkInfo pkInfo = new PkInfo();
			while (rs.next()) {
				/*
				   pgsql获取不到对应字段的排序方式
				 */
				String constraint_name = rs.getString("constraint_name");
				String column_name = rs.getString("column_name");
				pkInfo.setIndexName(constraint_name);
				pkInfo.addColumn(column_name, true);
			}
			return pkInfo;
		});
	}

	@Override
	public  String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix,String logicSuffix) {
		table = table.toLowerCase();
		StringBuilder createTablePK= new StringBuilder(256);
		createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
		String constraint_name = pkInfo.getIndexName();
		// The new constraint name is derived from the source constraint name and both suffixes
		// through ArchiveName.
		String indexName = ArchiveName.of(constraint_name).getArchiveIndex(strSuffix, logicSuffix);
		createTablePK.append(indexName).append(" PRIMARY KEY(");
		int n = pkInfo.getColumnNameList().size();
		for (int i = 0; i < n; i++) {
			String column = pkInfo.getColumnNameList().get(i).getColumn();

			if (i > 0)
				createTablePK.append(",");

			createTablePK.append(column);
		}
		createTablePK.append(")");
		return createTablePK.toString();
	}


	@Override
	public  List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String strSuffix, String logicSuffix) {
		likeTable = likeTable.toLowerCase();
		List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
		String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
		List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
		for(String indexName : indexNameList){
			if(indexName.equalsIgnoreCase(pkInfo.getIndexName())){
				continue;
			}
			CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
			createIndexSqlInfo.setIndexName(indexName);
			// quoteReplacement makes replaceFirst insert '$' or '\' in an index name literally
			// instead of reading them as group references.
			String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
			String createIndexSql = DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql,true,true),(rs)->{
				if(rs.next()){
					String returnCreateSql = rs.getString(1);
					return assembleCreateIndexSql(returnCreateSql,table.toLowerCase(),strSuffix,logicSuffix);
				}
				return null;
			});
			createIndexSqlInfo.setCreateIndexSql(createIndexSql);
			createIndexSqlInfoList.add(createIndexSqlInfo);
		}
		return createIndexSqlInfoList;
	}

	/**
	 * 返回主表创建索引sql，索引名称，根据后缀和逻辑表进行拼装，索引字段使用主表
	 * @param table ,table 已是小写
	 */
	private  String assembleCreateIndexSql(String returnCreateSql,String table,String strSuffix,String logicSuffix){
		// Relies on the pg_get_indexdef layout "CREATE [UNIQUE] INDEX name ON table USING method
		// (cols)". The old name is the text from "INDEX " (+6) to the first "ON". Example: "CREATE
		// UNIQUE INDEX idx_a ON t_a USING btree (fid)" with table t_b gives "CREATE UNIQUE  INDEX
		// <new name> ON t_b USING btree (fid)", with a harmless double space.
		table = table.toLowerCase();
		StringBuilder sb = new StringBuilder(returnCreateSql.length());
		int indexKeywordPos = returnCreateSql.indexOf("INDEX");
		int onPos = returnCreateSql.indexOf("ON");
		int usingPos = returnCreateSql.indexOf("USING");
		String oriIndexName = ArchiveUtil.unWrapSQLTableName(returnCreateSql.substring(indexKeywordPos + 6,onPos).trim());
		String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(strSuffix, logicSuffix);
		sb.append(returnCreateSql,0,indexKeywordPos).append(" INDEX ").append(indexName);
		sb.append(" ON ").append(table).append(' ');
		sb.append(returnCreateSql.substring(usingPos));
		return sb.toString();
	}

	/**
	 * 返回逻辑表索引信息
	 */
	@Override
	public  List<IndexInfo> queryIndexInfos(DBRoute dbRoute,String likeTable){
		likeTable = likeTable.toLowerCase();
		List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
		String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
		List<IndexInfo> indexInfoList = new ArrayList<>(50);
		for(String indexName : indexNameList){
			IndexInfo indexInfo = new IndexInfo();
			indexInfoList.add(indexInfo);
			indexInfo.setIndexName(indexName);
			String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
			DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql,true,true),(rs)->{
				while(rs.next()){
					String returnCreateSql = rs.getString(1);
					indexInfo.setCreateIndexSql(returnCreateSql);
					int indexPos = returnCreateSql.indexOf("INDEX");
					// Characters 6 up to "INDEX" are what follows "CREATE", so "UNIQUE" there
					// marks a unique index.
					String uniqueStr = returnCreateSql.substring(6,indexPos).trim();
					if(uniqueStr.equals("UNIQUE")){
						indexInfo.setUnique(true);
					}
					// Takes the first parenthesis pair as the column list. A single-word entry
					// gets true and a multi-word one gets false. Example: "(fid, fdate DESC)"
					// gives fid true and fdate false.
					int openParenPos = returnCreateSql.indexOf('(');
					int closeParenPos = returnCreateSql.indexOf(')');
					String columnList = returnCreateSql.substring(openParenPos + 1,closeParenPos);
					String[] columnArray = columnList.split(",");
					for(String columnDesc : columnArray){
						String[] column = columnDesc.trim().split(" ");
						IndexColumnString columnString =  column.length > 1 ? new IndexColumnString(column[0],false) : new IndexColumnString(column[0],true);
						indexInfo.addIndexColumn(columnString);
					}
				}
				return null;
			});

		}
		return indexInfoList;
	}

	/**
	 * 查询索引名称，包括主键
	 */
	private  List<String> queryIndexNameList(DBRoute dbRoute, String likeTable) {
		likeTable = likeTable.toLowerCase();
		// Matches the table by relname in the current schema and includes the primary key's index;
		// only the name column is used.
		String queryIndexNameSql = "select i.relname,ix.indisunique,ix.indisprimary,ix.indkey from pg_class i, pg_index ix,pg_class t" +
				" where i.relkind = 'i' and i.oid = ix.indexrelid  and t.oid = ix.indrelid and t.relname = ? " +
				" and t.relnamespace = (select n.oid from pg_namespace n where n.nspname = current_schema ()) ";
		return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexNameSql,true,true),new Object[] { likeTable }, (rs)->{
			List<String> indexNames = new ArrayList<>(50);
			while (rs.next()) {
				String indexName = rs.getString(1);
				indexNames.add(indexName);
			}
			return indexNames;
		});
	}

	@Override
	public  void dropIndex(DBRoute dbRoute, String table, String index) {
		table = table.toLowerCase();
		DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index,true,true));
	}

	@Override
	public  void dropPkIndex(DBRoute dbRoute,String table, String index) {
		table = table.toLowerCase();
		// A PostgreSQL primary-key index belongs to its constraint and cannot be removed with DROP
		// INDEX, so the constraint itself is dropped.
		DB.execute(dbRoute,  ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index,true,true));
	}

	@Override
	public  void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
		table = table.toLowerCase();
		// Reuses the index's stored definition text and points it at table, passing a null
		// strSuffix and an empty logicSuffix to the name derivation.
		String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(),table,null,"");
		DB.execute(dbRoute,ArchiveUtil.wrapSQL(createIndexSql,true,true));
	}

	@Override
	public  void rnameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
		tableName = tableName.toLowerCase();
		backName = backName.toLowerCase();
		// Both names are lowercased so the rename matches the unquoted, lowercase catalog names.
		String sql = "alter table " + tableName +" rename to " + backName;
		DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql,true,true));
	}
}
