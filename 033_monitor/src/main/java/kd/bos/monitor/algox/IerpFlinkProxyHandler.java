package kd.bos.monitor.algox;

/**
 * FlinkProxyHandler in the web app (/cbs/algoxfp/).
 */
public class IerpFlinkProxyHandler extends FlinkProxyHandler {
}
