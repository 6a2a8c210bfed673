/*
 * Spring configuration that enables the Feign client for FeignDispatchService and supplies
 * FeignReferenceBuilder as the Feign.Builder bean, so clients get the fixed URL and KD codecs.
 */
package kd.bos.service.rpc.feign.configuration;

import feign.Feign;

import kd.bos.service.rpc.feign.FeignDispatchService;
import kd.bos.service.rpc.feign.annotation.FeignReferenceBuilder;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableFeignClients(clients = FeignDispatchService.class)
public class FeignCodecAutoConfiguration {

	@Bean
	public Feign.Builder feignDubboBuilder() {
		return new FeignReferenceBuilder();
	}

}
