package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;

import kd.bos.archive.transport.exchanger.RecordReceiver;

/**
 * Writes the rows a reader sends, in batches of the buffer size.
 */
public interface Writer {
    void setBufferSize(int bufferSize);

    void startWrite(RecordReceiver recordReceiver) throws SQLException;
}
