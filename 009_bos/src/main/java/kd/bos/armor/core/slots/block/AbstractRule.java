package kd.bos.armor.core.slots.block;

import java.io.Serializable;

/**
 * A flow control or circuit breaking rule of the armor (the platform's guard of its services),
 * set on one resource (a request URI, a service method).
 */
public abstract class AbstractRule implements Serializable {
    private static final long serialVersionUID = -3479417993926960587L;

    private String resource;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
