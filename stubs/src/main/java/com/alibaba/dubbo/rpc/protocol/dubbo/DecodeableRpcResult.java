// Stands in for Dubbo 2.6.12's DecodeableRpcResult, which the platform extended with the KDInvokeContext a provider sends after the result (getInvokeContext, called by RequestContextFilter); written from that caller, the members Dubbo's DubboCodec and DecodeHandler use, and the result layout Dubbo's codec writes.
package com.alibaba.dubbo.rpc.protocol.dubbo;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.serialize.Cleanable;
import com.alibaba.dubbo.common.serialize.ObjectInput;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.Decodeable;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.transport.CodecSupport;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.RpcStatus;
import com.alibaba.dubbo.rpc.support.RpcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * A response's result as the consumer reads it: the flag byte, the value or exception, the
 * attachments where the flag says so, then the provider's invoke context (the platform's codec,
 * InvokeContextCodec, writes it last). Read in the IO thread or later by Dubbo's DecodeHandler.
 * The service status in the context becomes the provider method's RpcStatus status.
 */
public class DecodeableRpcResult extends RpcResult implements Codec, Decodeable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(DecodeableRpcResult.class);

    private final transient Channel channel;
    private final byte serializationType;
    private final transient InputStream inputStream;
    private final transient Response response;
    private final transient Invocation invocation;
    private volatile boolean hasDecoded;
    private transient KDInvokeContext invokeContext;

    public DecodeableRpcResult(Channel channel, Response response, InputStream is, Invocation invocation, byte id) {
        if (channel == null || response == null || is == null) {
            throw new IllegalArgumentException("channel, response and input stream must be given");
        }
        this.channel = channel;
        this.response = response;
        this.inputStream = is;
        this.invocation = invocation;
        this.serializationType = id;
    }

    public KDInvokeContext getInvokeContext() {
        return invokeContext;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    @Override
    public void encode(Channel channel, OutputStream output, Object message) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException {
        ObjectInput in = CodecSupport.getSerialization(channel.getUrl(), serializationType)
                .deserialize(channel.getUrl(), input);
        try {
            byte flag = in.readByte();
            boolean withAttachments = flag >= DubboCodec.RESPONSE_WITH_EXCEPTION_WITH_ATTACHMENTS;
            switch (flag) {
                case DubboCodec.RESPONSE_NULL_VALUE:
                case DubboCodec.RESPONSE_NULL_VALUE_WITH_ATTACHMENTS:
                    break;
                case DubboCodec.RESPONSE_VALUE:
                case DubboCodec.RESPONSE_VALUE_WITH_ATTACHMENTS:
                    setValue(readValue(in));
                    break;
                case DubboCodec.RESPONSE_WITH_EXCEPTION:
                case DubboCodec.RESPONSE_WITH_EXCEPTION_WITH_ATTACHMENTS:
                    Object exception = in.readObject();
                    if (!(exception instanceof Throwable)) {
                        throw new IOException("Response data error, expect Throwable, but get " + exception);
                    }
                    setException((Throwable) exception);
                    break;
                default:
                    throw new IOException("Unknown result flag, expect '0' '1' '2' '3' '4' '5', get " + flag);
            }
            if (withAttachments) {
                @SuppressWarnings("unchecked")
                Map<String, String> attachments = in.readObject(Map.class);
                setAttachments(attachments);
            }
            invokeContext = in.readObject(KDInvokeContext.class);
        } catch (ClassNotFoundException e) {
            throw new IOException(StringUtils.toString("Read response data failed.", e));
        } finally {
            if (in instanceof Cleanable) {
                ((Cleanable) in).cleanup();
            }
        }
        keepServiceStatus();
        return this;
    }

    /** The value as the called method's return type (generic where known). */
    private Object readValue(ObjectInput in) throws IOException, ClassNotFoundException {
        Type[] returnTypes = invocation == null ? null : RpcUtils.getReturnTypes(invocation);
        if (returnTypes == null || returnTypes.length == 0) {
            return in.readObject();
        }
        if (returnTypes.length == 1) {
            return in.readObject((Class<?>) returnTypes[0]);
        }
        return in.readObject((Class<?>) returnTypes[0], returnTypes[1]);
    }

    private void keepServiceStatus() {
        Invoker<?> invoker = invocation == null ? null : invocation.getInvoker();
        if (invokeContext != null && invokeContext.getStatus() != null && invoker != null) {
            RpcStatus.getStatus(invoker.getUrl(), invocation.getMethodName()).setMservicestatus(invokeContext.getStatus());
        }
    }

    /** Reads the result once; a failure marks the response a client error. */
    @Override
    public void decode() throws Exception {
        if (hasDecoded || channel == null || inputStream == null) {
            return;
        }
        try {
            decode(channel, inputStream);
        } catch (Throwable e) {
            if (log.isWarnEnabled()) {
                log.warn("Decode rpc result failed: " + e.getMessage(), e);
            }
            response.setStatus(Response.CLIENT_ERROR);
            response.setErrorMessage(StringUtils.toString(e));
        } finally {
            hasDecoded = true;
        }
    }
}
