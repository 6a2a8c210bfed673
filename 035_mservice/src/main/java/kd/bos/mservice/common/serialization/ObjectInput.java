package kd.bos.mservice.common.serialization;

import java.io.IOException;

/**
 * Reads objects from the stream a Serialization was given.
 */
public interface ObjectInput {
    Object readObject() throws IOException, ClassNotFoundException;
}
