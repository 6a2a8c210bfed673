package kd.bos.mservice.common.serialization;

import java.io.IOException;

/**
 * Writes objects to the stream a Serialization was given.
 */
public interface ObjectOutput {
    void writeObject(Object obj) throws IOException;

    /**
     * Writes out what is buffered.
     */
    void flushBuffer() throws IOException;
}
