/*
 * Does the same keyset paging as the SQL reader but through the ORM. Each page queries the
 * entity's key field with the configured condition plus key greater than the last key, taking
 * PAGE_SIZE rows in ascending order, and sends each key as a one-column RowRecord.
 */
package kd.bos.archive.task.taskgroup.pk;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 根据配置的条件，按主键顺序分页读取主表的主键
 */
public class PkForwardOrmReader implements Reader {

    private Configuration configuration;
    private Object lastPk;
    /**
     * Parsed once in the constructor from the config entity's condition and reused for every page.
     */
    private QFilter conditionQFilter;

    public PkForwardOrmReader(Configuration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;

        String condition = configuration.getConfigEntity().getCondition();
        conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getEntitynumber(), condition);

    }

    @Override
    public void startRead(RecordSender recordSender) {
        // Uses the key's ORM name rather than its column alias, because the query goes through the
        // entity.
        String pkField = configuration.getRootDT().getPrimaryKey().getName();
        Object fromPk = lastPk;

        int size = 0;

        while (true) {
            // On the first page, when lastPk is null, only the configured condition applies.
            QFilter curQFilter = conditionQFilter;
            if (fromPk != null) {
                curQFilter = new QFilter(pkField, ">", fromPk).and(conditionQFilter);
            }

            // try-with-resources closes the dataset after each page.
            try (DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead", configuration.getEntitynumber(),
                    pkField, curQFilter.toArray(), pkField + " asc", ArchiveConstant.PAGE_SIZE)) {

                for (Row row : dataset) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(pkField);
                    // fromPk follows the last key seen, which bounds the next page.
                    fromPk = pkValue;
                    size++;

                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                }

                // A page shorter than PAGE_SIZE ends reading; a full page resets the counter and
                // queries again.
                if (size < ArchiveConstant.PAGE_SIZE) {
                    return;
                } else {
                    size = 0;
                }
            }

        }

    }
}
