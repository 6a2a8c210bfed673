package kd.bos.mservice.common;

import java.io.Serializable;

/**
 * Stands for a null result on the wire of an RPC call; the caller turns it back into null.
 */
public class NullObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final NullObject instance = new NullObject();
}
