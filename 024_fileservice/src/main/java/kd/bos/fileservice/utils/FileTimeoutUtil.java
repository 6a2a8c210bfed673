/*
 * Closes a reader's stream and deletes its file after a delay, on one shared scheduler thread.
 * Tasks run one at a time in due-time order.
 */
package kd.bos.fileservice.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Removes temporary files once their reader has had its time.
 */
public class FileTimeoutUtil {

    private static final Log logger = LogFactory.getLog(FileTimeoutUtil.class);

    /**
     * The daemon thread does not keep the JVM alive, so files still pending when it exits stay on
     * disk.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fileservice-tempfile-remover");
        t.setDaemon(true);
        return t;
    });

    /**
     * After timeout milliseconds closes the stream and deletes the file.
     */
    public static void removeFile(String path, InputStream in, long timeout) {
        timer.schedule(() -> {
            try {
                // A failed close is only logged, and deletion still goes ahead.
                in.close();
            } catch (IOException e) {
                logger.error(e);
            }
            File file = new File(path);
            // The exists check keeps a file that is already gone silent; only a failed delete is
            // logged.
            if (file.exists() && !file.delete()) {
                logger.warn("删除文件失败！文件路径:" + path);
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }
}
