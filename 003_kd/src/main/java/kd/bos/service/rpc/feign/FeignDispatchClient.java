/*
 * Exposes the Spring-created FeignDispatchService through a static accessor: the constructor
 * stores the bean in a static field, and getDispatchService returns null until Spring has built
 * this controller.
 */
package kd.bos.service.rpc.feign;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description feignClient
 */
@RestController
public class FeignDispatchClient {

    @Autowired
    private FeignDispatchService feignService;

    private static FeignDispatchClient instance;

    public static FeignDispatchService getDispatchService() {
        if (instance != null) {
            return instance.feignService;
        }

        return null;
    }

    FeignDispatchClient() {
        instance = this;
    }


}
