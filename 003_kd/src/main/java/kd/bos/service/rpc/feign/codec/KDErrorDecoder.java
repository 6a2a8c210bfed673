package kd.bos.service.rpc.feign.codec;

import feign.Response;
import feign.codec.ErrorDecoder;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Turns a failed Feign dispatch call (an HTTP status other than 2xx) into a KDException naming the
 * method and the status.
 */
public class KDErrorDecoder implements ErrorDecoder {

    @Override
    public Exception decode(String methodKey, Response response) {
        return new KDException(BosErrorCode.openFeign,
                "feign response error,method " + methodKey + ",statuscode " + response.status() + ",reason:" + response.reason());
    }
}
