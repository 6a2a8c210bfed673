package kd.bos.response;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ThreadLocals;

/**
 * The headers a service call adds for its caller's response, kept per thread; a provider sends
 * them back with its result and the caller merges them (ResponseHeaderManage.merge). An error is
 * carried as the kd-error-code and kd-error-message headers.
 */
public class ResponseHeader implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<ResponseHeader> current = ThreadLocals.create(ResponseHeader::new);

    private final Map<String, String> headers = new LinkedHashMap<>();

    public static ResponseHeader get() {
        return current.get();
    }

    public void error(KDException e) {
        error(e.getErrorCode());
    }

    public void error(ErrorCode code) {
        headers.put("kd-error-code", code.getCode());
        headers.put("kd-error-message", String.valueOf(code.getMessage()));
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isEmpty() {
        return headers.isEmpty();
    }
}
