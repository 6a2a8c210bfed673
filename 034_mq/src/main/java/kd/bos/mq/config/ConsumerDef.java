/*
 * Binds a consumer element's attributes through JAXB, whose annotations sit on the getters; an
 * attribute that is left out keeps the field's initial value.
 */
package kd.bos.mq.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A queue's consumer in mqqueueconfig.xml: {@code <consumer class=".." [autoAck, concurrency]/>};
 * concurrency -1 (not given) takes mq.consumer.concurrency.
 */
public class ConsumerDef {
    private String className;
    /**
     * False when the autoAck attribute is left out.
     */
    private boolean autoAck;
    private int concurrency = -1;

    @XmlAttribute(name = "class")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlAttribute
    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    @XmlAttribute
    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }
}
