/*
 * Spring configuration that registers a single KdSerializationConverter bean.
 */
package kd.bos.service.rpc.feign.configuration;

import kd.bos.service.rpc.serialization.KdSerializationConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SerializationConfiguration {

	@Bean
	public KdSerializationConverter kdSerializationConverter() {
		return new KdSerializationConverter();

	}

}
