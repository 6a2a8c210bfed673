package kd.bos.mservice.rpc.dubbo.exchange;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.Exchanger;

/**
 * Dubbo wrapper of the Exchanger extensions (META-INF/dubbo): its clients wait for a call's
 * response as long as the call's attachment customRpcTimeout says (set by ConsumerTimeoutFilter
 * from the API's setting), else as long as Dubbo asks.
 */
public class CustomTimeoutExchanger implements Exchanger {

    private final Exchanger exchanger;

    public CustomTimeoutExchanger(Exchanger exchanger) {
        this.exchanger = exchanger;
    }

    @Override
    public ExchangeServer bind(URL url, ExchangeHandler handler) throws RemotingException {
        return exchanger.bind(url, handler);
    }

    @Override
    public ExchangeClient connect(URL url, ExchangeHandler handler) throws RemotingException {
        return new CustomTimeoutExchangeClient(exchanger.connect(url, handler));
    }
}
