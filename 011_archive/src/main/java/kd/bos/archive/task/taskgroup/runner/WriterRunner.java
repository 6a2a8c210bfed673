/*
 * Runs a Writer on a worker thread and reports the result to the Communication it shares with a
 * ReaderRunner. setRecordReceiver and setRunnerCommunication must be called before run. The writer
 * ends normally when getFromReader returns null after the reader terminated. A write failure
 * closes the exchange so the reader stops pushing.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.context.RequestContext;

/**
 * Runs a writer on its own thread under the request context of the thread that made it; a failure
 * stops the exchange and is reported.
 */
public class WriterRunner implements Runnable {

    private final Writer writer;
    /**
     * The request context of the constructing thread, set again in run so database work happens
     * under it on the worker thread.
     */
    private final RequestContext rc = RequestContext.get();
    private RecordReceiver recordReceiver;
    private Communication runnerCommunication;
    private long taskId;

    public WriterRunner(Writer writer) {
        this.writer = writer;
    }

    public void setRecordReceiver(RecordReceiver recordReceiver) {
        this.recordReceiver = recordReceiver;
    }

    public void setRunnerCommunication(Communication runnerCommunication) {
        this.runnerCommunication = runnerCommunication;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(rc);
        try {
            // No terminate call is made on this side, because the end of the stream is signalled
            // by the reader.
            writer.startWrite(recordReceiver);
        } catch (Throwable e) {
            runnerCommunication.markFailed(e);
            // Closing the channel makes a reader blocked on a full queue throw on its next check,
            // instead of filling a queue nobody drains.
            recordReceiver.shutdown();
        } finally {
            // Marking the end in finally covers both outcomes, so Communication.isFinished can
            // become true even after a failure.
            runnerCommunication.markWriterEnded();
        }
    }
}
