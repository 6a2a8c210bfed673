/*
 * Writes error log entries for the MQ code, first making sure an operation context for MQ exists;
 * every method, the warn variants included, logs at error level.
 */
package kd.bos.mq.rabbit;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger
{
  private static Log logger = LogFactory.getLog(ExceptionLogger.class);
  
  public static void log(String message, Throwable t) {
    OperationContextCreator.getOrCreateForMq();
    logger.error(message, t);
  }
  
  public static void log(String message) {
    OperationContextCreator.getOrCreateForMq();
    logger.error(message);
  }
  
  public static void warn(String message, Throwable t) {
    OperationContextCreator.getOrCreateForMq();
    logger.error(message, t);
  }
  
  public static void warn(String message) {
    OperationContextCreator.getOrCreateForMq();
    logger.error(message);
  }
}
