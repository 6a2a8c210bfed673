/*
 * Sends progress log lines for a sharding task to the kd.bos.xdb.mq.XdbTaskMovingLog queue in the
 * bos region, through one shared instance. publishOperationLog timestamps and truncates the text
 * and writes it to the local log. It then serializes an OperationLogBody to JSON and publishes it.
 * A publisher is opened per call and closed in finally, and both catch blocks take Throwable, so
 * the method never throws to its caller.
 */
package kd.bos.xdb.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.util.DateUtil;

public class ShardLogPublish {

    private static final Log logger = LogFactory.getLog(ShardLogConsumer.class);

    /**
     * Created at class load; get returns this same object, and the class has no instance fields.
     */
    public static final ShardLogPublish instance = new ShardLogPublish();

    public static ShardLogPublish get() {
        return instance;
    }

    /**
     * 发布MQ操作日志消息
     *
     * @param taskId
     * @param entityName
     * @param log
     * @param progresstype
     */
    public void publishOperationLog(long taskId, String entityName, String log, String progresstype) {
        try {
            // A null progress type becomes an empty string, so the log line and the body never
            // carry null for it.
            if (null == progresstype) {
                progresstype = "";
            }
            // 加时间
            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            log = "[" + sdf.format(new Date()) + "] " + log;
            long id = IDUtil.id();

            // 不能超过1333
            int maxLength = 1333;
            // The limit applies after the prefix. The 26-character "[yyyy-MM-dd HH:mm:ss.SSS] "
            // stamp leaves room for 1307 characters of the original text, so a 2000-character log
            // keeps only its first 1307.
            if (log.length() > maxLength) {
                log = log.substring(0, maxLength);
            }

            if (logger.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                logger.info(MessageFormat.format("ShardTaskMovingHandler ShardLogConsumer  entitynumber:{0}, taskId:{1}, progresstype:{2}, log:{3}", entityName, taskId, progresstype, log));
            }

            // 实例化处理消息的发布者
            MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.xdb.mq.XdbTaskMovingLog");
            try {
                // The body takes its own new Date here, so its time can differ by a few
                // milliseconds from the stamp in the text.
                OperationLogBody logBody = new OperationLogBody(id, taskId, entityName, log, progresstype, new Date());
                ObjectMapper objectMapper = new ObjectMapper();
                // 转为字符串发送
                String message = objectMapper.writeValueAsString(logBody);
                pub.publish(message);
            } catch (Throwable e) {
                // A failure while serializing or publishing is logged with its stack trace, both
                // inside the message and as the throwable. It does not skip closing the publisher.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ShardTaskMovingHandler ShardLogPublish publishOperationLog error inner, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                        entityName, taskId, sw.toString());
                logger.error(error, e);
            } finally {
                // Runs on success and on failure, so each per-call publisher is released.
                pub.close();
            }

        } catch (Throwable e) {
            // Catches failures that happen before the inner try, such as ID generation or
            // publisher creation, so they are logged and never reach the caller.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ShardTaskMovingHandler ShardLogPublish publishOperationLog error outter, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    entityName, taskId, sw.toString());
            logger.error(error, e);
        }
    }
}
