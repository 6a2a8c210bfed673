/*
 * Forwards each write, flush and read of the returned object to one Hessian2Output or
 * Hessian2Input from com.caucho.hessian.io, made once per serialize or deserialize call around the
 * given stream.
 */
package kd.bos.mservice.common.serialization.support.nativehessian;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;

/**
 * Hessian 2 of the Caucho library (com.caucho:hessian).
 */
public class NativeHessianSerialization implements Serialization {
    @Override
    public ObjectOutput serialize(OutputStream out) throws IOException {
        Hessian2Output h2o = new Hessian2Output(out);
        return new ObjectOutput() {
            @Override
            public void writeObject(Object obj) throws IOException {
                h2o.writeObject(obj);
            }

            @Override
            public void flushBuffer() throws IOException {
                h2o.flushBuffer();
            }
        };
    }

    @Override
    public ObjectInput deserialize(InputStream in) throws IOException {
        Hessian2Input h2i = new Hessian2Input(in);
        // The method reference binds this one Hessian2Input, so each later readObject call
        // continues through the same reader and stream.
        return h2i::readObject;
    }
}
