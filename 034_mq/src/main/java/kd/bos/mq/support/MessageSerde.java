/*
 * Encodes and decodes Message objects with Java serialization through one shared instance, so the
 * body and request context must be serializable too.
 */
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Turns a Message into the bytes sent on a queue and back (Java serialization).
 */
public class MessageSerde {
    private static final MessageSerde instance = new MessageSerde();

    public static MessageSerde get() {
        return instance;
    }

    public byte[] encode(Message message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(message);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't encode message");
        }
        // Read only after the try block, since closing the object stream flushes its buffered
        // bytes into out.
        return out.toByteArray();
    }

    public Message decode(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes that hold some other object fail this cast with a ClassCastException, which
            // the catch does not wrap.
            return (Message) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't decode message");
        }
    }
}
