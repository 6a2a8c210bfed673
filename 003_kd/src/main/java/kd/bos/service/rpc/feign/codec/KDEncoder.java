/*
 * Serializes the call argument with KdCodec into an in-memory buffer and uses those bytes as the
 * request body; the declared type is ignored.
 */
package kd.bos.service.rpc.feign.codec;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.rpc.serialization.KdCodec;

public class KDEncoder implements Encoder {

	@Override
	public void encode(Object object, Type type, RequestTemplate template) throws EncodeException {

		ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();

		try {
			KdCodec.write(bytesOutput, object);
			// A null charset marks the body as binary data rather than text.
			template.body(bytesOutput.toByteArray(), null);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, "encode error");
		}

	}

}
