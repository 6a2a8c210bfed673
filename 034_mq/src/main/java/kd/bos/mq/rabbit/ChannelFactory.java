/*
 * Opens RabbitMQ channels per region and tells callers when a cached channel must be replaced.
 * getChannel resolves the region to a server key, takes that server's connection from
 * RabbitmqFactory and opens a channel inside a trace span.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.log4j.Logger;

public class ChannelFactory
{
  private static Logger logger = Logger.getLogger(ChannelFactory.class);
  
  private static final String CHANNEL_TRACE_NAME = "ChannelFactory";
  
  /**
   * An IOException is logged and rethrown as KDException; createChannel may still return null when
   * the connection has no free channel number.
   */
  public static Channel getChannel(String region) {
    try {
      TraceSpan span = Tracer.create(CHANNEL_TRACE_NAME, "getChannel", true);
      
      Throwable primary = null; 
      try { span.addTag("region", region);
        String serverKey = getRegionServerKey(region);
        Connection con = RabbitmqFactory.getConnection(serverKey);
        return con.createChannel();
      } catch (Throwable t) {
        primary = t;throw t;
      } finally {
        if (span != null) {
          if (primary != null) try { span.close(); } catch (Throwable closeError) { primary.addSuppressed(closeError); } else
            span.close();
        }
      } } catch (IOException e) {
      logger.error("can't create mqChannel", e);
      throw new KDException(BosErrorCode.rabbitmqException, "can't create channel", e); }

  }

  
  /**
   * Returns the key, not its value: region "broadcast" yields "mq.server.broadcast" only when that
   * system property is set, else the shared "mq.server".
   */
  public static String getRegionServerKey(String region)
  {
    String serverKey = "mq.server." + region;
    String server = System.getProperty(serverKey);
    if (server != null) {
      return serverKey;
    }
    
    return "mq.server";
  }


  
  public static boolean isChannelNeedReBuild(Channel channel) {
    return (channel == null || !channel.isOpen() || !channel.getConnection().isOpen());
  }
}
