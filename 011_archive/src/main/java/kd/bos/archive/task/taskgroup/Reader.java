package kd.bos.archive.task.taskgroup;

import kd.bos.archive.transport.exchanger.RecordSender;

/**
 * Reads the rows of one archive step and sends them to the writer.
 */
public interface Reader {
    void startRead(RecordSender recordSender);
}
