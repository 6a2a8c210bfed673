/*
 * Declares the Feign client that FeignProxyFactory calls: invoke posts a CommonRpcParam to the
 * dispatchservicefeign path of the service named by spring.application.name, using a custom
 * serialization content type, and returns the reply as a plain Object.
 */
package kd.bos.service.rpc.feign;

import feign.Headers;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * @description 该类只是用来模拟fegin客户端<br>
 * 模拟的客户端的调用命名空间就是【spring.application.name】，可在配置文件中配<br>
 */
@FeignClient(value = "${spring.application.name}")
public interface FeignDispatchService {

	@PostMapping(value = "dispathservicefeign", headers = "Content-Type=application/xx-kd-serialization")
	@Headers("Content-Type: application/xx-kd-serialization")
	public Object invoke(@RequestBody CommonRpcParam param) ;

}
