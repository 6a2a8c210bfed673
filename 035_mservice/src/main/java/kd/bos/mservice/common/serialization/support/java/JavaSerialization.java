/*
 * Puts Java object streams behind Serialization, and each returned writer or reader keeps one
 * stream for all its calls.
 */
package kd.bos.mservice.common.serialization.support.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;

/**
 * Java's own serialization (objects must be Serializable).
 */
public class JavaSerialization implements Serialization {
    @Override
    public ObjectOutput serialize(OutputStream out) throws IOException {
        // The ObjectOutputStream constructor writes the stream header to out at once, so bytes
        // reach out even before any object is written.
        ObjectOutputStream oos = new ObjectOutputStream(out);
        return new ObjectOutput() {
            @Override
            public void writeObject(Object obj) throws IOException {
                oos.writeObject(obj);
            }

            @Override
            public void flushBuffer() throws IOException {
                oos.flush();
            }
        };
    }

    @Override
    public ObjectInput deserialize(InputStream in) throws IOException {
        // The ObjectInputStream constructor reads and checks that header, blocking until it
        // arrives, so in must start with what serialize wrote.
        ObjectInputStream ois = new ObjectInputStream(in);
        return ois::readObject;
    }
}
