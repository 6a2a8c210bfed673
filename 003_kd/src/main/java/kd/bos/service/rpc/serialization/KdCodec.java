/*
 * Writes or reads one object with the Serialization that SerializationFactory provides, obtained
 * once in the static block and shared by all calls. Each call closes the stream it was given, so a
 * stream holds exactly one object.
 */
package kd.bos.service.rpc.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;
import kd.bos.mservice.common.serialization.SerializationFactory;

public class KdCodec {


    private static Serialization serialization;

    static {
        serialization = SerializationFactory.get();
    }
    private static Log logger = LogFactory.getLog(KdCodec.class);
    public static void write(OutputStream out, Object obj) {
        try {
            ObjectOutput output = serialization.serialize(out);
            output.writeObject(obj);
            // The serializer's buffer must be flushed into the stream before out is flushed and
            // closed, or buffered bytes would be lost.
            output.flushBuffer();
            out.flush();
            // The caller's stream is closed here, so nothing more can be written to it afterwards.
            out.close();
        } catch (IOException e) {
            logger.error("KdCodec.write error", e);
            throw new KDException(e, BosErrorCode.bOS,"writeObject error");
        }
    }

    public static Object read(InputStream in) {
        try {
            ObjectInput input = serialization.deserialize(in);
            Object obj = input.readObject();
            // Closes the stream only after a successful read.
            in.close();
            return obj;
        } catch (Exception e) {
            logger.error("KdCodec.read error", e);
            throw new KDException(e, BosErrorCode.bOS,"readObject error");
        }
    }
}
