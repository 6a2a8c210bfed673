package kd.bos.monitor.algox;

/**
 * The AlgoX cluster pages in the web app (/cbs/rt/ax).
 */
public class IerpFlinkResourceHandler extends FlinkResourceHandler {

    public IerpFlinkResourceHandler(String path, String context) {
        super(path, context);
    }
}
