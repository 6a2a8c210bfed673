/*
 * Registers with the framework lifecycle as a Service that always reports itself started and whose
 * start and stop do no work. It also holds, in a private method, a fixed list of fully qualified
 * class names that its comment marks as the classes to preheat. The list spans Dubbo invocation
 * decoding, Hessian serializers and deserializers, result wrappers, the serialization back ends,
 * channel buffers, network message events and tracing types. No state is kept, so the lifecycle
 * can call its methods in any order.
 */
package kd.bos.mservice.rpc.dubbo;

import kd.bos.framework.lifecycle.Service;

public class DubboServicePreheatService implements Service {

    @Override
    public String getName() {
        // The reported name is the runtime simple class name, so a subclass would report its own
        // name rather than this one.
        return getClass().getSimpleName();
    }

    @Override
    public boolean isStarted() {
        // Returns true unconditionally, even before start has run, because there is nothing to
        // bring up.
        return true;
    }

    /**
     * Does nothing, so calling it more than once, or before or after stop, has no effect.
     */
    @Override
    public void start() {

    }

    /**
     * Does nothing, matching start; nothing is held that would need releasing.
     */
    @Override
    public void stop() {

    }


    /**
     *  需要预热的类名列表
     */
    private String[] getNeedPreheatClassStr(){

        // Builds a new array on every call, so a caller that changes its copy does not affect
        // later calls. Entries are grouped by area with blank lines: request decoding, Hessian
        // collection and map deserializers, result and serializer types, buffer and codec support,
        // serialization implementations, request and buffer types, message events and response,
        // then tracing.
        return new String[]{

                "com.alibaba.dubbo.net.util.internal.ByteBufferUtil",
                "com.alibaba.dubbo.rpc.Invocation",
                "kd.bos.dubbo.context.KDContextable",

                "com.alibaba.dubbo.remoting.Codec",
                "com.alibaba.dubbo.remoting.Decodeable",

                "com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation",
                "com.alibaba.com.caucho.hessian.io.AbstractListDeserializer",

                "com.alibaba.com.caucho.hessian.io.CollectionDeserializer",
                "com.alibaba.com.caucho.hessian.io.CustomeSerializerUtils",

                "kd.bos.dubbo.CustomeSerializableProvider",
                "com.alibaba.com.caucho.hessian.io.MapDeserializer",

                "com.alibaba.dubbo.rpc.protocol.dubbo.CallbackServiceCodec",
                "com.alibaba.com.caucho.hessian.io.Hessian2Input.ObjectDefinition",
                "kd.bos.dubbo.context.KDInvokeContext",
                "com.alibaba.com.caucho.hessian.io.JavaDeserializer.LongFieldDeserializer",
                "sun.reflect.UnsafeLongFieldAccessorImpl",
                "com.alibaba.com.caucho.hessian.io.EnumDeserializer",
                "com.alibaba.dubbo.rpc.RpcContext",
                "kd.bos.trace.instrument.dubbo.DubboTraceProperties",
                "com.alibaba.dubbo.rpc.protocol.rest.RpcContextFilter",

                "com.alibaba.dubbo.rpc.Result",
                "kd.bos.dubbo.rpc.ResultWrapper",
                "com.alibaba.dubbo.rpc.RpcResult",
                "com.alibaba.com.caucho.hessian.io.EnumSerializer",
                "com.alibaba.com.caucho.hessian.io.CollectionSerializer",
                "com.alibaba.com.caucho.hessian.io.JavaSerializer.BooleanFieldSerializer",
                "com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult",

                "com.alibaba.dubbo.remoting.exchange.support.MultiMessage",
                "com.alibaba.dubbo.remoting.buffer.DynamicChannelBuffer",
                "com.alibaba.dubbo.remoting.buffer.ChannelBufferFactory",
                "com.alibaba.dubbo.remoting.buffer.HeapChannelBufferFactory",
                "com.alibaba.dubbo.remoting.buffer.ChannelBufferInputStream",
                "com.alibaba.dubbo.remoting.transport.CodecSupport",

                "com.alibaba.dubbo.common.serialize.Serialization",
                "com.alibaba.dubbo.common.serialize.support.dubbo.DubboSerialization",
                "com.alibaba.dubbo.common.serialize.support.hessian.Hessian2Serialization",
                "com.alibaba.dubbo.common.serialize.support.java.JavaSerialization",
                "com.alibaba.dubbo.common.serialize.support.java.CompactedJavaSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.JsonSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.FastJsonSerialization",
                "com.alibaba.dubbo.common.serialize.support.nativejava.NativeJavaSerialization",
                "com.alibaba.dubbo.common.serialize.OptimizedSerialization",
                "com.alibaba.dubbo.common.serialize.support.kryo.KryoSerialization",
                "com.alibaba.dubbo.common.serialize.support.fst.FstSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.JacksonSerialization",

                "com.alibaba.dubbo.remoting.exchange.Request",
                "com.alibaba.dubbo.net.channel.AdaptiveReceiveBufferSizePredictorFactory",
                "com.alibaba.dubbo.net.buffer.ChannelBuffer",
                "com.alibaba.dubbo.net.buffer.ChannelBuffers",
                "com.alibaba.dubbo.net.buffer.AbstractChannelBuffer",
                "com.alibaba.dubbo.net.buffer.HeapChannelBuffer",
                "com.alibaba.dubbo.net.buffer.BigEndianHeapChannelBuffer",

                "com.alibaba.dubbo.net.channel.MessageEvent",
                "com.alibaba.dubbo.net.channel.UpstreamMessageEvent",
                "com.alibaba.dubbo.remoting.exchange.Response",

                "kd.bos.trace.core.Log",
                "kd.bos.trace.instrument.TraceProxy"


        };

    }
}
