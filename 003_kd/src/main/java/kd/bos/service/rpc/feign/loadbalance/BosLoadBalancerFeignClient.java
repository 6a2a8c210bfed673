/*
 * Runs each Feign request through Spring Cloud's load-balancing client after rewriting the URL
 * host to the registered app name. The app name comes from the request's app id, or the default
 * when that id is null. Request.url is replaced through a reflected field looked up once at class
 * load. A failure in the rewrite or in the delegated call is logged and rethrown as a KDException
 * with the openFeign code.
 */
package kd.bos.service.rpc.feign.loadbalance;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.rpc.feign.RegisterAppNameUtils;

import org.eclipse.jetty.util.StringUtil;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

public class BosLoadBalancerFeignClient extends LoadBalancerFeignClient {

    /**
     * If Request has no such field, the static block throws and the class cannot be initialised.
     */
    private static Field urlField = null;
    private static final String MAGIC = ",appName:";
    private static final Log log = LogFactory.getLog(BosLoadBalancerFeignClient.class);

    static{
        try {
            urlField = Request.class.getDeclaredField("url");
        } catch (NoSuchFieldException e) {
            log.error("OpenFeign rpc exception when get field Feign.Request.url"+ e.getMessage(), e);
            throw new KDException(e, BosErrorCode.openFeign,"OpenFeign rpc exception when get field Feign.Request.url"+e.getMessage());
        }
    }

    public BosLoadBalancerFeignClient(Client delegate, CachingSpringLoadBalancerFactory lbClientFactory, SpringClientFactory clientFactory) {
        super(delegate, lbClientFactory, clientFactory);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        String appName = null;
        String appid=null;
        try{
            appid= RegisterAppNameUtils.getRequestAppID();
            if(appid==null){
                appName = RegisterAppNameUtils.getRegisterAppName();
            }else{
                appName = RegisterAppNameUtils.getRegisterAppName(appid);
            }
            // 将URL中的host部分替换为appName
            URI asUri = URI.create(request.url());
            String clientName = asUri.getHost();
            // The rewrite is skipped when the host is empty or already equals the app name, so
            // reflection runs only when needed.
            if (!StringUtil.isEmpty(clientName) && !clientName.equals(appName)) {
                urlField.setAccessible(true);
                urlField.set(request, request.url().replaceFirst(clientName, appName));
            }

        }catch (Exception e){
            log.error("OpenFeign rpc exception ,appid:"+appid+","+"appName:"+appName+",errMessage:"+ e.getMessage(), e);
            throw new KDException(e, BosErrorCode.openFeign,"OpenFeign rpc exception,appid:"+appid+","+"appName:"+appName+",errMessage:"+e.getMessage());
        }
        try {

            // The parent resolves the rewritten host, now the app name, through the Ribbon load
            // balancer.
            return super.execute(request, options);
        }catch (Exception e) {
            log.error("OpenFeign rpc execute exception ,appid:"+appid+","+"appName:"+appName+",errMessage:"+ e.getMessage(), e);
            // Every execution failure, IOException included, is reported as an unavailable service
            // for this app name.
            throw new KDException(e,BosErrorCode.openFeign,"Unavailable services,appName="+ appName +",errMsg:"+ e.getMessage());
        }
    }


}
