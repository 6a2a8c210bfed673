/*
 * Derives archive table and index names from a base table name, which ArchiveUtil unwraps first.
 * Tran names append "$a", pkm names append "$am" and the map table appends "$amap". A numeric
 * suffix of 0 adds the bare marker, and any other number is appended to it.
 */
package kd.bos.archive.tablemanager;

import kd.bos.archive.ArchiveUtil;
import kd.bos.util.StringUtils;

public class ArchiveName {

    public static final int index_length = 30;


    /**
     * Makes the numeric getters return the bare marker with no number, such as "t_x$a".
     */
    public static final int zero_suffix = 0;

    /**
     * Only getArchiveIndexSuffix checks this value, which turns it into an empty index suffix.
     */
    public static final int blank_suffix = -1;

    public static final String table_archi_tran_suffix = "$a";

    public static final String table_archi_mv_suffix = "$am";

    public static final String table_archi_index_suffix = "$ai";

    public static final String table_archi_map = "$amap";


    public static final String table_alias_prefix = "archi_";

    private String originalName;


    public static ArchiveName of(String originalName) {
        originalName = ArchiveUtil.unWrapSQLTableName(originalName);
        return new ArchiveName(originalName);
    }

    private ArchiveName(String originalName) {
        this.originalName = originalName;
    }


    private String getArchiveTranTable() {
        return originalName + table_archi_tran_suffix;
    }

    public String getArchiveTableNameMapTable() {
        return originalName + table_archi_map;
    }


    public String getArchiveTranTable(long suffix) {
        if (suffix == zero_suffix)
            return getArchiveTranTable();
        // For example, base "t_x" with suffix 3 gives "t_x$a3".
        return getArchiveTranTable(table_archi_tran_suffix + String.valueOf(suffix));
    }

    public String getArchiveTranTable(String suffix) {
        return originalName + suffix;
    }

    private String getArchivePkmTable() {
        return originalName + table_archi_mv_suffix;
    }


    public String getArchivePkmTable(long suffix) {
        if (suffix == zero_suffix)
            return getArchivePkmTable();
        return getArchivePkmTable(table_archi_mv_suffix + String.valueOf(suffix));
    }

    public String getArchivePkmTable(String suffix) {
        return originalName + suffix;
    }

    public static String getArchiveIndexSuffix(long suffix) {
        // -1 gives "", 0 gives "$ai" and 5 gives "$ai5".
        return suffix == blank_suffix ? "" : suffix == zero_suffix ? table_archi_index_suffix : table_archi_index_suffix + suffix;
    }

    public String getArchiveIndex(String suffix, String logicSuffix) {

        // When both suffixes are empty, the base name is returned as is and is not truncated even
        // if it is longer than 30 characters.
        if (StringUtils.isEmpty(suffix) && StringUtils.isEmpty(logicSuffix)) {
            return originalName;
        }

        String newIndexName = originalName + logicSuffix + suffix;
        // For example, a 28-character base plus "$ai1" is 32 characters, so dValue is 2 and the
        // base is cut to 26 characters, giving exactly 30.
        int dValue = newIndexName.length() - index_length;
        if (dValue > 0) {
            newIndexName = originalName.substring(0, originalName.length() - dValue) + logicSuffix + suffix;
        }

        return newIndexName;
    }
}
