package kd.bos.mservice.monitor;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A <highlevelref> of a health indicator: the MBean attribute (and path into it) whose value is
 * the indicator's high-level line, read when asked (e.g. the heap's max for its used size).
 */
public class HighLevelDef {
    private String objectName;
    private String attributeName;
    private String path;

    @XmlAttribute
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @XmlAttribute
    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
