package kd.bos.archive.task.taskgroup.communication;

import kd.bos.archive.task.enums.State;

/**
 * What the reader and writer of one run report: finished once both have ended, failed (with the
 * first error) when either failed.
 */
public class Communication {

    private volatile State state = State.RUNNING;
    private volatile Throwable throwable;
    private volatile boolean readerEnded;
    private volatile boolean writerEnded;

    public State getState() {
        return state;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public synchronized void markFailed(Throwable t) {
        if (throwable == null) {
            throwable = t;
        }
        state = State.FAILED;
    }

    public synchronized void markReaderEnded() {
        readerEnded = true;
        end();
    }

    public synchronized void markWriterEnded() {
        writerEnded = true;
        end();
    }

    private void end() {
        if (readerEnded && writerEnded && state == State.RUNNING) {
            state = State.SUCCEEDED;
        }
    }

    public boolean isFinished() {
        return readerEnded && writerEnded;
    }
}
