/*
 * Turns a call's body into this invocation on the provider side. It reads through the
 * serialization named by the header's id, in exactly the order InvokeContextCodec writes a call.
 * It fills in the request's version and this invocation's method, parameter types, arguments,
 * attachments and invoke context, then returns itself. The Request and stream come in through the
 * constructor.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.serialize.Cleanable;
import com.alibaba.dubbo.common.serialize.ObjectInput;
import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.transport.CodecSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * A call as the provider reads it from InvokeContextCodec: Dubbo's fields (dubbo version, path,
 * version, method, argument types, arguments, attachments) and then the caller's KDInvokeContext.
 * In Dubbo's package, as callback arguments are read through its package-private CallbackServiceCodec.
 */
public class InvokeContextInvocation extends DecodeableRpcInvocation {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(InvokeContextInvocation.class);

    /**
     * The call being read; decode replaces its version with the one the caller sent. Transient, so
     * it is not serialized with the invocation.
     */
    private final transient Request request;
    /**
     * Serialization id from the header's flag bits; it picks the deserializer and is stored under
     * SERIALIZATION_ID_KEY.
     */
    private final byte serializationType;

    public InvokeContextInvocation(Channel channel, Request request, InputStream is, byte id) {
        super(channel, request, is, id);
        this.request = request;
        this.serializationType = id;
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException {
        // Every read below consumes this one stream in sequence, so the order of reads must match
        // the writer's.
        ObjectInput in = CodecSupport.getSerialization(channel.getUrl(), serializationType)
                .deserialize(channel.getUrl(), input);
        put(Constants.SERIALIZATION_ID_KEY, serializationType);
        try {
            String dubboVersion = in.readUTF();
            // Overwrites the protocol version that InvokeContextCodec set when it built the
            // Request.
            request.setVersion(dubboVersion);
            setAttachment(Constants.DUBBO_VERSION_KEY, dubboVersion);
            String path = in.readUTF();
            setAttachment(Constants.PATH_KEY, path);
            String version = in.readUTF();
            setAttachment(Constants.VERSION_KEY, version);
            setMethodName(in.readUTF());
            // Runs only when the system property is "true" (the default is "false"), and only
            // after the path and version are known.
            if (Boolean.parseBoolean(System.getProperty(Constants.SERIALIZATION_SECURITY_CHECK_KEY, "false"))) {
                CodecSupport.checkSerialization(path, version, serializationType);
            }

            String desc = in.readUTF();
            // An empty descriptor means no arguments, so desc2classArray is never given "".
            Class<?>[] types = desc.isEmpty() ? new Class<?>[0] : ReflectUtils.desc2classArray(desc);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                try {
                    args[i] = in.readObject(types[i]);
                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        log.warn("Decode argument failed: " + e.getMessage(), e);
                    }
                }
            }
            setParameterTypes(types);

            @SuppressWarnings("unchecked")
            Map<String, String> sent = in.readObject(Map.class);
            if (sent != null && !sent.isEmpty()) {
                Map<String, String> attachments = getAttachments() == null ? new HashMap<>() : getAttachments();
                attachments.putAll(sent);
                setAttachments(attachments);
            }
            // Runs after the attachments are merged, so the invocation passed in already carries
            // them.
            for (int i = 0; i < args.length; i++) {
                args[i] = CallbackServiceCodec.decodeInvocationArgument(channel, this, types, i, args[i]);
            }
            setArguments(args);

            // Read last, matching encodeRequestData, which writes the context after Dubbo's own
            // data.
            setInvokeContext(in.readObject(KDInvokeContext.class));
        } catch (ClassNotFoundException e) {
            // Wrapped as IOException, so the codec marks the request broken.
            throw new IOException(StringUtils.toString("Read invocation data failed.", e));
        } finally {
            // Runs on success and failure alike.
            if (in instanceof Cleanable) {
                ((Cleanable) in).cleanup();
            }
        }
        return this;
    }
}
