package kd.bos.dts.oplog;

/**
 * The steps of a config task written to the op log (T_DTS_LOG).
 */
public class Status {
    public static final String submit_sync_task = "submit sync task";
    public static final String accept_sync_task = "accept sync task";
    public static final String begin_have_finish_sync_task = "sync task have finished";
    public static final String begin_sync_task = "begin sync task";
    public static final String end_sync_task = "end sync task";
    public static final String end_delete_sync_task = "end delete sync task";
}
