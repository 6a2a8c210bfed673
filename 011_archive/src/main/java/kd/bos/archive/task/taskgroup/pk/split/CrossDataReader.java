/*
 * Reads rows from a per-sequence transfer table one page at a time, in primary key order, and
 * passes each row to a RecordSender as a RowRecord. The constructor works out the table name and
 * the column count. For language child tables it also finds the 1-based position of the fpkid
 * column. startRead then loops, building a keyset query whose lower bound is the last primary key
 * of the previous page, plus the last fpkid for language tables. The loop stops when a page
 * returns fewer rows than ArchiveConstant.PAGE_SIZE.
 */
package kd.bos.archive.task.taskgroup.pk.split;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.ksql.shell.KDResultSetUnwrapper;

/**
 * 按主键分页读取迁移中间表数据,并投递给Writer
 */
public class CrossDataReader implements Reader {
    private Configuration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig config;
    /**
     * Starting key for the first page. When null, the first query has no where clause and starts
     * at the smallest key.
     */
    private Object lastPk;
    private String tranTable;
    private String pkField;
    private boolean isLang;
    private String columnFields;
    private int columnLength;
    /**
     * 1-based JDBC index of fpkid for language tables; for example, columnFields
     * "fid,fpkid,flocaleid" gives 2. It stays 0 if no field matches, ignoring case.
     */
    private int pkidLength;

    public CrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, ArchiveConfig config,
                           String columnFields, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.config = config;
        this.lastPk = lastPk;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        this.tranTable = ArchiveName.of(this.config.getTable()).getArchiveTranTable(splitTaskEntity.getSeq());
        // Fields are split on commas as written, so columnLength counts the entries. startRead
        // treats the first entry as the primary key.
        String[] fields = this.columnFields.split(",");
        this.columnLength = fields.length;
        this.isLang = this.config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) this.config).isLangTableConfig();
        if (isLang) {
            for (int i = 0; i < fields.length; ++i) {
                if (fields[i].equalsIgnoreCase("fpkid")) {
                    this.pkidLength = i + 1;
                    break;
                }
            }
        } else {
            // Only startRead's language branch reads pkidLength, so this value is not used to read
            // rows.
            this.pkidLength = 1;
        }
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // fromPK and fromPkId carry the keyset position from one page to the next.
        Object fromPK = lastPk;
        Object fromPkId = null;
        while (true) {
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" ").append(columnFields);
            sql.append(" from ").append(this.tranTable);
            if (fromPK != null) {
                sql.append(" where ").append(pkField);
                if (isLang) {
                    // Lang rows can share one pkField value, so paging continues after the last
                    // (pkField, fpkid) pair; the starting key alone is read inclusively.
                    if (fromPkId == null) {
                        // This case applies only to the first page of a language table, where no
                        // fpkid is known yet.
                        sql.append(" >= ?");
                        paramList.add(fromPK);
                    } else {
                        sql.append(" > ? or (").append(pkField).append(" = ? and fpkid > ?)");
                        paramList.add(fromPK);
                        paramList.add(fromPK);
                        paramList.add(fromPkId);
                    }
                } else {
                    // Non-language keys are unique, so continuing strictly after the last key
                    // skips nothing. This also applies to the first page, so a row equal to lastPk
                    // is not read again.
                    sql.append(" > ?");
                    paramList.add(fromPK);
                }
            }
            // The ordering must match the where comparison, or pages could repeat or skip rows.
            sql.append(" order by ").append(pkField).append(" asc ");
            if (isLang) {
                sql.append(", fpkid asc ");
            }
            String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            // 读取数据，并投递数据
            AtomicInteger finalSize = new AtomicInteger();
            // The lambda can only return the page's last key, so the row count and the last fpkid
            // come out through these holders.
            AtomicReference<Object> lastPkId = new AtomicReference<>();
            // fromPK becomes the last key of this page. An empty page makes it null, but the size
            // check below then ends the loop.
            fromPK = DB.query(configuration.getFromRoute(), wrappedSql, paramList.toArray(), rs -> {
                rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                Object lastPk = null;
                while (rs.next()) {
                    RowRecord rowRecord = new RowRecord(columnLength);
                    if (isLang) {
                        Object pkId = rs.getObject(pkidLength);
                        rowRecord.setPkId(pkId);
                        lastPkId.set(pkId);
                    }
                    // Column 1 holds the key. It is stored both as the record's pk and as column
                    // 0, and columns 1 to columnLength-1 come from JDBC indexes 2 to columnLength.
                    Object pkValue = rs.getObject(1);
                    lastPk = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    // The split index travels with every record.
                    rowRecord.setIndex(splitTaskEntity.getIndex());
                    for (int i = 1; i < columnLength; ++i) {
                        rowRecord.setColumn(i, rs.getObject(i + 1));
                    }
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
                return lastPk;
            });
            fromPkId = lastPkId.get();
            // A full page means more rows may remain. If exactly PAGE_SIZE rows are left, one
            // extra empty query runs before the method returns.
            if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {
                return;
            }
        }
    }
}
