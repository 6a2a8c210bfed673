/*
 * Settles one delivered message on its RabbitMQ channel: ack confirms it, deny requeues it after a
 * pause, discard rejects it without requeue. Only the first of these calls takes effect, and
 * ackStatus records which one, for isDenied. With autoAck the broker has already settled the
 * message, so the calls only set the status.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;

public class RabbitAcker
  implements MessageAcker
{
  private Channel channel;
  private boolean autoAck;
  /**
   * Counts settle calls; it is raised before any broker call, so even a failed first call makes
   * hasDone true and turns later calls into no-ops.
   */
  private int visitStatus = 0;
  /**
   * 0 untouched, 1 acked, 2 denied, 3 discarded.
   */
  private int ackStatus = 0;
  private RabbitConsumer.AckedCallBack ackedCallback;
  
  public RabbitAcker(Channel channel, boolean autoAck) {
    this.channel = channel;
    this.autoAck = autoAck;
  }

  
  protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
    this.ackedCallback = ackedCallback;
  }

  
  public boolean hasDone() {
    return (this.visitStatus > 0);
  }

  
  public void ack(String messageId) {
    if (this.visitStatus++ > 0) {
      return;
    }
    this.ackStatus = 1;
    
    if (!this.autoAck) {
      // The message id must be the numeric delivery tag; any other text throws
      // NumberFormatException. The callback runs only after a successful manual ack.
      long deliveryTag = toTag(messageId);
      try {
        this.channel.basicAck(deliveryTag, false);
        if (this.ackedCallback != null) {
          this.ackedCallback.call();
        }
      } catch (IOException e) {
        throw new KDException(BosErrorCode.rabbitmqException, "can't ack the message " + deliveryTag, e);
      } 
    } 
  }

  
  private long toTag(String messageId) {
    return Long.parseLong(messageId);
  }


  
  public void deny(String messageId) {
    if (this.visitStatus++ > 0) {
      return;
    }
    this.ackStatus = 2;
    
    if (!this.autoAck) {
      long deliveryTag = toTag(messageId);
      try {
        // short pause before the message is requeued
        LockSupport.parkNanos(500000000L);
        this.channel.basicReject(deliveryTag, true);
      } catch (IOException e) {
        throw new KDException(BosErrorCode.rabbitmqException, "can't deny the message " + deliveryTag, e);
      } 
    } 
  }

  
  public void discard(String messageId) {
    if (this.visitStatus++ > 0) {
      return;
    }
    this.ackStatus = 3;
    
    if (!this.autoAck) {
      long deliveryTag = toTag(messageId);
      try {
        this.channel.basicReject(deliveryTag, false);
      } catch (IOException e) {
        throw new KDException(BosErrorCode.rabbitmqException, "can't discard the message " + deliveryTag, e);
      } 
    } 
  }


  
  public boolean isDenied() {
    return (this.ackStatus == 2);
  }
}
