/*
 * Sends timestamped archive log lines as JSON through a message queue, using one shared instance.
 * Each call formats and trims the text, optionally writes it to the local log, then opens a
 * publisher, publishes and closes it.
 */
package kd.bos.archive.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.xdb.util.DateUtil;

/**
 * 日志节点添加消息队列异步存储
 */
public class ArchiveLogPublish implements ArchiveLogable {
    public static ArchiveLogPublish get() {return instance;}

    /**
     * Every failure is caught and logged here, so callers never see an exception, and a lost
     * message is visible only in the error log.
     */
    @Override
    public void publishLog(long taskId, String entityName, String logContent, String progresstype) {
        try {
            if(null == progresstype) progresstype = "";
            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The timestamp prefix "[yyyy-MM-dd HH:mm:ss.SSS] " is 26 characters and is added
            // before the length cap, so it counts toward that cap.
            logContent = "[" + sdf.format(new Date()) + "] " + logContent;
            final long id = ID.genLongId();
            int maxLength = 1333;
            // With a 2000-character input, the prefixed text is 2026 characters and is cut to
            // 1333, which keeps only the first 1307 characters of the original message.
            if(logContent.length() > maxLength){
                logContent = logContent.substring(0,maxLength);
            }
            // The info line is written when either info logging is on or the archive service's log
            // switch is enabled.
            if(log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()){
                log.info(MessageFormat.format("ArchiveServiceLog ArchiveLogPublish  entitynumber:{0}, taskId:{1}, progresstype:{2}, log:{3}",
                        entityName, taskId, progresstype,logContent));
            }
            // A publisher is created on each call, not shared between calls; if creating it
            // throws, the outer catch logs the error and there is nothing to close.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.archive.mq.ArchiveServiceLog");
            try {
                ArchiveLogBody body = new ArchiveLogBody(id, taskId, entityName, logContent,
                        progresstype, new Date());
                // Serializes the body with Jackson, so the message is the JSON form of
                // ArchiveLogBody, using the id generated earlier.
                ObjectMapper objectMapper = new ObjectMapper();
                String message = objectMapper.writeValueAsString(body);
                pub.publish(message);
            }catch (Throwable e){
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ArchiveServiceLog ArchiveLogPublish publishOperationLog error inner, "
                                + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId,
                        sw.toString());
                log.error(error, e);
            } finally {
                // Runs even when serialization or publishing fails, so each publisher opened by
                // this method is closed.
                pub.close();
            }
        }catch (Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ShardTaskMovingHandler ShardLogPublish publishOperationLog error outter, "
                            + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId,
                    sw.toString());
            log.error(error, e);
        }
    }

    /**
     * Created eagerly when the class loads; get() returns this single instance.
     */
    public static final ArchiveLogPublish instance = new ArchiveLogPublish();
}
