/*
 * Runs a Reader on a worker thread and reports the result to the Communication it shares with a
 * WriterRunner. setRecordSender and setRunnerCommunication must both be called before run,
 * otherwise run fails on a null. A normal end terminates the sender so the writer receives null. A
 * failure closes the exchange instead, so the writer does not wait forever.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.context.RequestContext;

/**
 * Runs a reader on its own thread under the request context of the thread that made it; a failure
 * stops the exchange and is reported.
 */
public class ReaderRunner implements Runnable {

    private final Reader reader;
    /**
     * Captured on the thread that constructs the runner, then installed in run so the reader works
     * under the same request context on its own thread.
     */
    private final RequestContext rc = RequestContext.get();
    private RecordSender recordSender;
    private Communication runnerCommunication;
    private long taskId;

    public ReaderRunner(Reader reader) {
        this.reader = reader;
    }

    public void setRecordSender(RecordSender recordSender) {
        this.recordSender = recordSender;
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
            reader.startRead(recordSender);
            // Sends the last partial batch and the end marker. Without this call the writer would
            // keep pulling until the channel closed.
            recordSender.terminate();
        } catch (Throwable e) {
            // Only the first error is kept. If terminate throws because the writer already closed
            // the channel, the writer's error stays the one reported.
            runnerCommunication.markFailed(e);
            // Closing the channel makes a writer waiting in pullAll throw instead of blocking
            // forever.
            recordSender.shutdown();
        } finally {
            // The failure is recorded before the end mark. Once both ends are marked, the state is
            // therefore already FAILED and never shows SUCCEEDED on the way there.
            runnerCommunication.markReaderEnded();
        }
    }
}
