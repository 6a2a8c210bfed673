package kd.bos.mservice.circuitbreaker;

import java.util.concurrent.Callable;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/**
 * Makes the circuit breaker of a call: a new instance of the Circuitbreaker extension named by
 * circuitbreaker.type (META-INF/kd-extensions); with none set, or none of that name, a breaker
 * that lets every call through.
 */
public class CircuitbreakerFactory {
    private static final ExtensionFactory<Circuitbreaker> extensions = ExtensionFactory
            .getExtensionFacotry(Circuitbreaker.class);

    private CircuitbreakerFactory() {
    }

    public static Circuitbreaker get(String type, String appId) {
        String name = System.getProperty("circuitbreaker.type");
        Circuitbreaker breaker = name == null ? null : extensions.getExtension(name, false);
        return (breaker == null ? new PassCircuitbreaker() : breaker).init(type, appId);
    }

    /**
     * Lets every call through.
     */
    private static class PassCircuitbreaker implements Circuitbreaker {
        @Override
        public Circuitbreaker init(String type, String appId) {
            return this;
        }

        @Override
        public Circuitbreaker withName(String name) {
            return this;
        }

        @Override
        public Circuitbreaker begin() {
            return this;
        }

        @Override
        public <T> T call(Callable<T> callable) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw PassCircuitbreaker.<RuntimeException>rethrow(e);
            }
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> E rethrow(Throwable t) throws E {
            throw (E) t;
        }

        @Override
        public void close() {
        }
    }
}
