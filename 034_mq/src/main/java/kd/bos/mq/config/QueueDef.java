/*
 * Holds one queue element of the config as read by JAXB, whose annotations sit on the getters.
 * Attributes that are left out keep the field values set here, so a queue is durable but not
 * transactional, lazy or sequential, with maxQueueLength 0. Its consumers come from the nested
 * consumer elements, each bound to a ConsumerDef.
 */
package kd.bos.mq.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A queue of mqqueueconfig.xml: {@code <queue name=".." [appid, durable, transactional, lazyInit,
 * sequential, maxQueueLength]>} with its {@code <consumer>}s.
 */
public class QueueDef {
    private String name;
    private String appid;
    /**
     * Starts true, so a queue without a durable attribute is declared durable. The Java property
     * is named duration, but it maps to the XML name durable.
     */
    private boolean duration = true;
    private boolean transactional;
    private boolean lazyInit;
    private boolean sequential;
    private int maxQueueLength;
    private List<ConsumerDef> consumers;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Whether the queue outlives a server restart (durable).
     */
    @XmlAttribute(name = "durable")
    public boolean isDuration() {
        return duration;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    @XmlAttribute
    public boolean isTransactional() {
        return transactional;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

    @XmlAttribute
    public boolean isLazyInit() {
        return lazyInit;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    @XmlAttribute
    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    @XmlAttribute
    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    public void setMaxQueueLength(int maxQueueLength) {
        this.maxQueueLength = maxQueueLength;
    }

    /**
     * Each nested consumer element becomes one list entry, in document order.
     */
    @XmlElement(name = "consumer")
    public List<ConsumerDef> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerDef> consumers) {
        this.consumers = consumers;
    }
}
