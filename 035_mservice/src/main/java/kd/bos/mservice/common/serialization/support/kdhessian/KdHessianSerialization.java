/*
 * Wraps the given stream in one Hessian2Output or Hessian2Input from
 * com.alibaba.com.caucho.hessian.io and returns an object that forwards each write, flush or read
 * to it. All calls on one returned object therefore share that reader's or writer's state.
 */
package kd.bos.mservice.common.serialization.support.kdhessian;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;
import com.alibaba.com.caucho.hessian.io.Hessian2Output;

import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;

/**
 * Hessian 2 of the RPC framework's own Hessian (Dubbo's hessian-lite, com.alibaba.com.caucho).
 */
public class KdHessianSerialization implements Serialization {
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
                // Written objects stay in the output's own buffer until this call hands them to
                // out, so a message not followed by this call can stay unsent.
                h2o.flushBuffer();
            }
        };
    }

    @Override
    public ObjectInput deserialize(InputStream in) throws IOException {
        Hessian2Input h2i = new Hessian2Input(in);
        return h2i::readObject;
    }
}
