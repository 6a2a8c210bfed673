/*
 * Picks, once at construction, which codec does the work. For the dubbo protocol, it splits a
 * buffer into whole messages and records each one's byte count on its invocation or result.
 */
package kd.bos.mservice.rpc.dubbo.codec;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec2;
import com.alibaba.dubbo.remoting.buffer.ChannelBuffer;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.exchange.support.MultiMessage;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboCountCodec;

import java.io.IOException;

/**
 * Dubbo wrapper of the Codec2 extensions (META-INF/dubbo): the dubbo protocol's codec (Dubbo's
 * DubboCountCodec, which its DubboProtocol always names) becomes InvokeContextCodec, which carries
 * the platform's KDInvokeContext; as Dubbo's, a read returns all whole messages in the buffer and
 * notes their sizes (attachments input and output). Other codecs are used as they are.
 */
public class InvokeContextCodecWrapper implements Codec2 {

    private final Codec2 codec;
    /**
     * Non-null only when the wrapped codec is DubboCountCodec; then it handles both directions and
     * the wrapped codec is never called.
     */
    private final InvokeContextCodec dubbo;

    public InvokeContextCodecWrapper(Codec2 codec) {
        this.codec = codec;
        this.dubbo = codec instanceof DubboCountCodec ? new InvokeContextCodec() : null;
    }

    @Override
    public void encode(Channel channel, ChannelBuffer buffer, Object message) throws IOException {
        if (dubbo == null) {
            codec.encode(channel, buffer, message);
        } else {
            dubbo.encode(channel, buffer, message);
        }
    }

    @Override
    public Object decode(Channel channel, ChannelBuffer buffer) throws IOException {
        if (dubbo == null) {
            return codec.decode(channel, buffer);
        }
        MultiMessage messages = MultiMessage.create();
        // Marks where the current message began.
        int start = buffer.readerIndex();
        while (true) {
            Object message = dubbo.decode(channel, buffer);
            if (message == DecodeResult.NEED_MORE_INPUT) {
                // Rewinds to the start of the partial message, so it is read again once more bytes
                // arrive. Example: with 150 bytes buffered, holding a 100-byte message and 50
                // bytes of the next, the first pass notes 100, the second needs more, and the
                // index goes back to 100.
                buffer.readerIndex(start);
                break;
            }
            noteSize(message, buffer.readerIndex() - start);
            messages.addMessage(message);
            start = buffer.readerIndex();
        }
        // Nothing whole was read, so Dubbo waits for more input.
        if (messages.isEmpty()) {
            return DecodeResult.NEED_MORE_INPUT;
        }
        // A single message is returned bare, not wrapped in MultiMessage.
        return messages.size() == 1 ? messages.get(0) : messages;
    }

    /**
     * The count spans the whole frame, header included. Requests whose data is not an
     * RpcInvocation (events, or broken requests carrying a Throwable) and responses without an
     * RpcResult get no note.
     */
    private static void noteSize(Object message, int bytes) {
        if (message instanceof Request && ((Request) message).getData() instanceof RpcInvocation) {
            ((RpcInvocation) ((Request) message).getData()).setAttachment("input", String.valueOf(bytes));
        } else if (message instanceof Response && ((Response) message).getResult() instanceof RpcResult) {
            ((RpcResult) ((Response) message).getResult()).setAttachment("output", String.valueOf(bytes));
        }
    }
}
