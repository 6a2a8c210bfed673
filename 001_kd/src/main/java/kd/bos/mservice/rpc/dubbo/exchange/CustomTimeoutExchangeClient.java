/*
 * CustomTimeoutExchanger.connect puts this wrapper around each connected client. Every method
 * forwards to that client, and only request(Object, int) changes anything, its timeout argument.
 * The wrapper holds no state of its own beyond the wrapped client.
 */
package kd.bos.mservice.rpc.dubbo.exchange;

import com.alibaba.dubbo.common.Parameters;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.Invocation;

import java.net.InetSocketAddress;

/**
 * An exchange client whose requests take a call's customRpcTimeout attachment (milliseconds) as
 * their timeout; everything else is the wrapped client's.
 */
public class CustomTimeoutExchangeClient implements ExchangeClient {

    /**
     * Attachment key; its value is a decimal count of milliseconds.
     */
    static final String CUSTOM_RPC_TIMEOUT = "customRpcTimeout";

    /**
     * Owns the connection; closing, reconnecting and attributes all act on it.
     */
    private final ExchangeClient client;

    public CustomTimeoutExchangeClient(ExchangeClient client) {
        this.client = client;
    }

    /**
     * Example: Dubbo passes 1000 and the invocation carries "5000", so the wait is 5000. Requests
     * that are not an Invocation, or have no such attachment, keep Dubbo's value. A non-numeric
     * value makes parseInt throw NumberFormatException before anything is sent.
     */
    @Override
    public ResponseFuture request(Object request, int timeout) throws RemotingException {
        if (request instanceof Invocation) {
            String custom = ((Invocation) request).getAttachment(CUSTOM_RPC_TIMEOUT);
            if (custom != null) {
                timeout = Integer.parseInt(custom);
            }
        }
        return client.request(request, timeout);
    }

    /**
     * The attachment is not consulted here; only the two-argument form applies it.
     */
    @Override
    public ResponseFuture request(Object request) throws RemotingException {
        return client.request(request);
    }

    @Override
    public ExchangeHandler getExchangeHandler() {
        return client.getExchangeHandler();
    }

    @Override
    public void reconnect() throws RemotingException {
        client.reconnect();
    }

    @Override
    @Deprecated
    public void reset(Parameters parameters) {
        client.reset(parameters);
    }

    @Override
    public void reset(URL url) {
        client.reset(url);
    }

    @Override
    public URL getUrl() {
        return client.getUrl();
    }

    @Override
    public ChannelHandler getChannelHandler() {
        return client.getChannelHandler();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return client.getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return client.getRemoteAddress();
    }

    @Override
    public void send(Object message) throws RemotingException {
        client.send(message);
    }

    @Override
    public void send(Object message, boolean sent) throws RemotingException {
        client.send(message, sent);
    }

    /**
     * Closing here closes the wrapped client, since the wrapper has nothing of its own to release.
     */
    @Override
    public void close() {
        client.close();
    }

    @Override
    public void close(int timeout) {
        client.close(timeout);
    }

    @Override
    public void startClose() {
        client.startClose();
    }

    @Override
    public boolean isClosed() {
        return client.isClosed();
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public boolean hasAttribute(String key) {
        return client.hasAttribute(key);
    }

    @Override
    public Object getAttribute(String key) {
        return client.getAttribute(key);
    }

    /**
     * Attributes live on the wrapped client, so values set through it or through this wrapper are
     * seen by both.
     */
    @Override
    public void setAttribute(String key, Object value) {
        client.setAttribute(key, value);
    }

    @Override
    public void removeAttribute(String key) {
        client.removeAttribute(key);
    }
}
