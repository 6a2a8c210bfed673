/*
 * Builds every Feign client against one fixed base URL rather than the one the client declares,
 * and installs the KD encoder, decoder and error decoder. The base URL is computed once, when the
 * class loads, from system properties.
 */
package kd.bos.service.rpc.feign.annotation;

import feign.Feign;
import feign.Target;

import kd.bos.service.rpc.feign.codec.KDDecoder;
import kd.bos.service.rpc.feign.codec.KDEncoder;
import kd.bos.service.rpc.feign.codec.KDErrorDecoder;

public class FeignReferenceBuilder extends Feign.Builder {

	private static String targetUrl = null;
	static {

		// 保证jetty_context 以'/'开关
		String context = System.getProperty("JETTY_CONTEXT", "ierp");
		if (!context.startsWith("/")) {
			context = "/" + context;
		}

		targetUrl = "http://" + System.getProperty("appName") + context;
	}

	@Override
	public <T> T target(Target<T> target) {

		Target.HardCodedTarget<T> hardCodedTarget = new Target.HardCodedTarget<T>(target.type(), target.name(), targetUrl);

		return super.encoder(new KDEncoder()).decoder(new KDDecoder()).errorDecoder(new KDErrorDecoder()).build()
				.newInstance(hardCodedTarget);

	}

}
