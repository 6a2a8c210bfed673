package kd.bos.mservice.rpc.dubbo.codec;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.io.Bytes;
import com.alibaba.dubbo.common.io.UnsafeByteArrayInputStream;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.serialize.ObjectOutput;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboCodec;
import com.alibaba.dubbo.rpc.protocol.dubbo.InvokeContextInvocation;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;

/**
 * Dubbo's dubbo codec with the platform's KDInvokeContext: a call carries the invocation's context
 * after its attachments, a response the context of its ResultWrapper after the result (null where
 * there is none). Calls are read by InvokeContextInvocation, responses by DecodeableRpcResult.
 */
public class InvokeContextCodec extends DubboCodec {

    private static final Logger log = LoggerFactory.getLogger(InvokeContextCodec.class);

    @Override
    protected void encodeRequestData(Channel channel, ObjectOutput out, Object data, String version) throws IOException {
        super.encodeRequestData(channel, out, data, version);
        out.writeObject(((RpcInvocation) data).getInvokeContext());
    }

    @Override
    protected void encodeResponseData(Channel channel, ObjectOutput out, Object data, String version) throws IOException {
        super.encodeResponseData(channel, out, data, version);
        out.writeObject(data instanceof ResultWrapper ? ((ResultWrapper) data).getInvokeContext() : null);
    }

    /** Calls are read here (events and responses as Dubbo reads them). */
    @Override
    protected Object decodeBody(Channel channel, InputStream is, byte[] header) throws IOException {
        byte flag = header[2];
        if ((flag & FLAG_REQUEST) == 0 || (flag & FLAG_EVENT) != 0) {
            return super.decodeBody(channel, is, header);
        }
        byte proto = (byte) (flag & SERIALIZATION_MASK);
        Request req = new Request(Bytes.bytes2long(header, 4));
        req.setVersion(Version.getProtocolVersion());
        req.setTwoWay((flag & FLAG_TWOWAY) != 0);
        try {
            InvokeContextInvocation inv;
            if (channel.getUrl().getParameter(Constants.DECODE_IN_IO_THREAD_KEY, Constants.DEFAULT_DECODE_IN_IO_THREAD)) {
                inv = new InvokeContextInvocation(channel, req, is, proto);
                inv.decode();
            } else {
                // read later by Dubbo's DecodeHandler, from a copy of the body
                byte[] body = new byte[Math.max(is.available(), 0)];
                int read = body.length == 0 ? 0 : is.read(body);
                inv = new InvokeContextInvocation(channel, req,
                        new UnsafeByteArrayInputStream(body, 0, Math.max(read, 0)), proto);
            }
            req.setData(inv);
        } catch (Throwable t) {
            if (log.isWarnEnabled()) {
                log.warn("Decode request failed: " + t.getMessage(), t);
            }
            req.setBroken(true);
            req.setData(t);
        }
        return req;
    }
}
