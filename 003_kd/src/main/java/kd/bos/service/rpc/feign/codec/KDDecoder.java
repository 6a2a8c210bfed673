/*
 * Turns a Feign HTTP response into an object. The body of a 200 response is read with KdCodec, and
 * the requested type is ignored. A missing body, or any other status, is logged and thrown as a
 * KDException with the openFeign code.
 */
package kd.bos.service.rpc.feign.codec;

import feign.FeignException;
import feign.Response;
import feign.codec.DecodeException;
import feign.codec.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.rpc.serialization.KdCodec;

public class KDDecoder implements Decoder {
	
	
	private Log logger = LogFactory.getLog(KDDecoder.class);

	@Override
	public Object decode(Response response, Type type) throws IOException, DecodeException, FeignException {
		int status = response.status();

		// Only exactly 200 counts as success, so 201 or 204 takes the error path.
		if (status == 200) {
			if(response.body() == null) {
				String msg = "feign response`s body is null";
				logger.error(msg);
				throw new KDException(BosErrorCode.openFeign,msg);
			}
			
			InputStream inputstream = response.body().asInputStream();
			return KdCodec.read(inputstream);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("feign response error,statuscode ").append(status).append(",reason:").append(response.toString());

		logger.error(sb.toString());

		throw new KDException(BosErrorCode.openFeign, sb);

	}

}
