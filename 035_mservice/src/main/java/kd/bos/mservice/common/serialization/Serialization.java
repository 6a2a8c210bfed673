package kd.bos.mservice.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The format RPC arguments and results travel in (chosen by SerializationFactory).
 */
public interface Serialization {
    ObjectOutput serialize(OutputStream out) throws IOException;

    ObjectInput deserialize(InputStream in) throws IOException;
}
