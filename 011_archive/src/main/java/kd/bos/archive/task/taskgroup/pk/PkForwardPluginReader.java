/*
 * Sends every value yielded by the configured archive plugin's iterator to the writer as a
 * one-column RowRecord, with no paging and no resume point. Reading ends when the iterator has no
 * more values.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.Iterator;

import kd.bos.archive.framework.engine.ArchivePluginEngineFactory;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

public class PkForwardPluginReader implements Reader {

    private Configuration configuration;

    public PkForwardPluginReader(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Iterator iterator = ArchivePluginEngineFactory.get().parserIterator(configuration.getArchivePlugin());
        while (iterator.hasNext()) {
            RowRecord rowRecord = new RowRecord(1);
            // Each value is passed on as it comes, used both as the record's pk and as its only
            // column.
            Object pkValue = iterator.next();
            rowRecord.setPk(pkValue);
            rowRecord.setColumn(0, pkValue);
            recordSender.sendToWriter(rowRecord);
        }

    }
}
