/*
 * Builds the MySQL DDL text for the primary-key temp tables and for their metadata table. A
 * CreateTableOption carries the settings: either a snapshot of PKTempTableConfig or values passed
 * in. getCreateTempTableSql combines those settings with the table's name and type to emit one
 * CREATE TABLE statement. The statement has an FID column, an optional FPKID primary key, an
 * FVERSION column with its index, and optional engine and charset clauses.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

public class MySQLDialectDDLSqlProvider {

    @SuppressWarnings("unused")
    public static class CreateTableOption {
        private final boolean withIndex;
        private final boolean withPK;
        private final boolean withMemoryEngine;
        private final int bigStringLength;
        private final int pkStringLength;
        private final boolean useDBCharset;
        private final String tableCharset;
        private final String tableCollate;

        /**
         * Each value is read from PKTempTableConfig once, here, so a later config change does not
         * affect an option that already exists.
         */
        public CreateTableOption() {
            withIndex = PKTempTableConfig.isTempWithIndex();
            withPK = PKTempTableConfig.isTableCreateWithPk();
            withMemoryEngine = PKTempTableConfig.isMysqlUseMemoryEngine();
            bigStringLength = PKTempTableConfig.getBigStringLength();
            useDBCharset = PKTempTableConfig.isMysqlUseDbDefaultCharset();
            tableCharset = PKTempTableConfig.getMysqlTableCharset();
            tableCollate = PKTempTableConfig.getMysqlTableCollate();
            pkStringLength = PKTempTableConfig.getPkStringLength();
        }

        /**
         * Parameter order differs from field order: pkStringLength is the last argument.
         */
        public CreateTableOption(boolean withIndex, boolean withPK, boolean withMemoryEngine, int bigStringLength,
                                 boolean useDBCharset, String tableCharset, String tableCollate, int pkStringLength) {
            this.withIndex = withIndex;
            this.withPK = withPK;
            this.withMemoryEngine = withMemoryEngine;
            this.bigStringLength = bigStringLength;
            this.useDBCharset = useDBCharset;
            this.tableCharset = tableCharset;
            this.tableCollate = tableCollate;
            this.pkStringLength = pkStringLength;
        }
    }

    /**
     * Appends pieces in a fixed order: FID, optional FPKID, FVERSION, optional primary key,
     * optional FID index, FVERSION index, optional engine, optional charset. For a LONG table with
     * PK and index enabled, memory engine off and DB charset on, the result ends in "FID BIGINT
     * DEFAULT NULL,FPKID BIGINT NOT NULL,FVERSION INT NOT NULL,PRIMARY KEY (FPKID),KEY
     * IDX_<name>_FID (FID),KEY IDX_<name>_FVERSION (FVERSION) USING BTREE)".
     */
    public String getCreateTempTableSql(InnerPKTempTable table, CreateTableOption option) {
        String tableName = table.getName();
        // A local copy, so substituting the default below leaves the option object unchanged.
        int bigStringLength = option.bigStringLength;
        StringBuilder builder = new StringBuilder("/*dialect*//*NO_SHARDING*/CREATE TABLE ");
        builder.append(tableName);
        builder.append("("); //table
        builder.append("FID ");
        switch (table.getType()) {
            case STRING: {
                builder.append("VARCHAR(32) DEFAULT NULL,"); //字符串FID
                break;
            }
            case LONG: {
                builder.append("BIGINT DEFAULT NULL,"); //整型FID
                break;
            }
            case BIG_STRING: {
                //大字符串
                if (option.bigStringLength <= 0) {
                    // Zero or a negative configured length falls back to 80, giving VARCHAR(80); a
                    // positive value such as 200 is used as is.
                    bigStringLength = 80;//默认80
                }
                builder.append("VARCHAR(").append(bigStringLength).append(")")
                        .append("DEFAULT NULL,"); //大字符串FID
                break;
            }
            default: {
                // Any type other than STRING, LONG and BIG_STRING fails here, before any SQL is
                // returned.
                throw new UnsupportedOperationException("Unknown temp table type.");
            }
        }
        // The FPKID column and its PRIMARY KEY clause are both gated on withPK, so neither appears
        // without the other.
        if (option.withPK) {
            builder.append("FPKID BIGINT NOT NULL,");
        }
        builder.append("FVERSION INT NOT NULL,");
        if (option.withPK) {
            builder.append("PRIMARY KEY (FPKID),");
        }
        if (option.withIndex) {
            builder.append("KEY IDX_").append(tableName).append("_FID").append(" (FID),"); //KEY
        }
        // This index is always present and closes the column list, which is why every earlier
        // clause can end with a comma.
        builder.append("KEY IDX_").append(tableName).append("_FVERSION").append(" (FVERSION) USING BTREE)");//KEY
        if (option.withMemoryEngine) {
            //内存引擎
            builder.append("ENGINE=MEMORY");
        }
        // LONG tables get no charset clause because all of their columns are numeric; for string
        // types the clause is added only when the database default charset is not used.
        if (table.getType() != PKTempTableType.LONG && !option.useDBCharset) {
            //指定字符集
            String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
            builder.append(String.format(tpl, option.tableCharset, option.tableCollate));
        }
        return builder.toString();
    }

    /**
     * Fixed DDL for the metadata table, keyed by table name and indexed on creation time.
     */
    public String getCreateMetaTableSql() {
        return "CREATE TABLE `t_pktemp_meta` (" +
                " `ftable_name` varchar(50) NOT NULL," +
                " `fcreate_time` datetime DEFAULT NULL," +
                " PRIMARY KEY (`ftable_name`)," +
                "KEY `IDX_PKTEMP_META_FCREATE_TIME` (`fcreate_time`)" +
                ")";
    }
}
