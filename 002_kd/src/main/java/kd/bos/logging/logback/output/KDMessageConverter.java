package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %m / %msg / %message: the formatted message, cut to log.maxlength characters (default 10240)
 * followed by seven dots, as the async appender cuts the messages it queues.
 */
public class KDMessageConverter extends MessageConverter {
    public String convert(ILoggingEvent event) {
        String message = event.getFormattedMessage();
        int maxLength = Integer.getInteger("log.maxlength", 10240);
        if (message != null && message.length() > maxLength) {
            return message.substring(0, maxLength) + ".......";
        }
        return message;
    }
}
