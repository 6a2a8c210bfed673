/*
 * Runs one reader and one writer on two threads joined by an in-memory channel, then blocks until
 * the shared Communication reports the task finished. The constructor puts one
 * BufferdRecordExchanger over the MemoryChannel as the reader's sender and a second over the same
 * channel as the writer's receiver. It gives both runners the same Communication and task id, and
 * creates the threads without starting them. doStart starts them and can run only once per
 * instance, since a Java Thread cannot be started twice.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.runner.ReaderRunner;
import kd.bos.archive.task.taskgroup.runner.WriterRunner;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.channel.memory.MemoryChannel;
import kd.bos.archive.transport.exchanger.BufferdRecordExchanger;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.xdb.util.Threads;

public class TaskGroupExecutor {

    private Configuration taskConfig;

    private String taskGroupMark;

    /**
     * Shared by both exchangers: records the reader sends go into this channel and the writer
     * takes them from it.
     */
    private Channel channel;

    private Thread threadWriter;

    private Thread threadReader;

    private WriterRunner writerRunner;

    private ReaderRunner readerRunner;

    private Communication taskCommunication;

    public TaskGroupExecutor(Writer writer, Reader reader, Configuration configuration,
                             Communication taskCommunication, String taskGroupMark) {

        writerRunner = new WriterRunner(writer);
        readerRunner = new ReaderRunner(reader);

        taskConfig = configuration;
        this.taskCommunication = taskCommunication;
        this.taskGroupMark = taskGroupMark;

        channel = new MemoryChannel();

        RecordSender recordSender = new BufferdRecordExchanger(channel);
        readerRunner.setRecordSender(recordSender);
        readerRunner.setRunnerCommunication(this.taskCommunication);
        readerRunner.setTaskId(taskConfig.getTaskEntity().getId());

        RecordReceiver recordReceiver = new BufferdRecordExchanger(channel);
        writerRunner.setRecordReceiver(recordReceiver);
        writerRunner.setRunnerCommunication(this.taskCommunication);
        writerRunner.setTaskId(taskConfig.getTaskEntity().getId());

        // Thread names carry the group mark and the task id, for example writer-g1-42 for mark g1
        // and task id 42.
        threadWriter =
                new Thread(Threads.wrapRunnable(writerRunner),
                        String.format("writer-%s-%d", this.taskGroupMark, writerRunner.getTaskId()));

        threadReader =
                new Thread(Threads.wrapRunnable(readerRunner),
                        String.format("reader-%s-%d", this.taskGroupMark, readerRunner.getTaskId()));

    }

    /**
     * Starts the writer, then the reader, then polls until taskCommunication reports finished; it
     * never joins the threads, so the Communication alone decides when this method returns.
     */
    public void doStart() throws InterruptedException {
        threadWriter.start();
        // Checked right after start: a thread that has already ended, or a FAILED state set
        // through the Communication, aborts the group with the Communication's throwable as the
        // cause.
        if (!threadWriter.isAlive()
                || taskCommunication.getState() == State.FAILED) {
            throw new RuntimeException(
                    taskCommunication.getThrowable());
        }
        // The reader starts only after the writer is running, so a consumer is in place before the
        // first record is sent.
        threadReader.start();
        if (!threadReader.isAlive()
                || taskCommunication.getState() == State.FAILED) {
            throw new RuntimeException(
                    taskCommunication.getThrowable());
        }
        boolean isFinished = false;
        while (!isFinished) {
            if (taskCommunication.isFinished()) {
                isFinished = true;
            } else {
                // Polls every 2 seconds; an interrupt here ends the wait with InterruptedException
                // thrown to the caller.
                Thread.sleep(2000);
            }
        }
    }

}
