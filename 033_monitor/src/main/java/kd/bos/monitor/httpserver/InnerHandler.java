package kd.bos.monitor.httpserver;

/**
 * A monitor page that knows the URL it is mounted at (without the context path), for the links
 * it writes back to itself.
 */
public abstract class InnerHandler extends AbstractHttpHandler {
    private final String context;

    public InnerHandler(String context) {
        this.context = context;
    }

    protected String getInnerHandlerUrl() {
        return context;
    }
}
