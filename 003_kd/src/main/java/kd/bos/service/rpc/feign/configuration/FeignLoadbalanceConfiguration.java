/*
 * Supplies the Feign Client bean. It is always a BosLoadBalancerFeignClient given Ribbon's caching
 * load-balancer factory and client factory, and it wraps either Feign's default client or a pooled
 * Apache HttpClient.
 */
package kd.bos.service.rpc.feign.configuration;

import feign.Client;
import feign.httpclient.ApacheHttpClient;

import kd.bos.service.rpc.feign.loadbalance.BosLoadBalancerFeignClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeignLoadbalanceConfiguration {

	@Bean
	public Client feignClient(CachingSpringLoadBalancerFactory cachingFactory, SpringClientFactory clientFactory) {

		// Boolean.getBoolean is true only when the property equals true, ignoring case; if it is
		// absent or has any other value, the Apache client is used.
		if (Boolean.getBoolean("feign.defaultclient.enable")) {
			return new BosLoadBalancerFeignClient(new Client.Default(null, null), cachingFactory, clientFactory);
		}
		
		// The pool defaults to 50 connections in total and 10 per route; a non-numeric property
		// value throws NumberFormatException when the bean is created.
		CloseableHttpClient httpClient = HttpClientBuilder.create()
				.setMaxConnTotal(Integer.parseInt(System.getProperty("httpclient.maxTotal", "50")))
				.setMaxConnPerRoute(Integer.parseInt(System.getProperty("httpclient.maxConnPerRoute", "10"))).build();
		return new BosLoadBalancerFeignClient(new ApacheHttpClient(httpClient), cachingFactory, clientFactory);

	}
}
