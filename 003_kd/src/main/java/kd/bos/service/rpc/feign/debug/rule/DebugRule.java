/*
 * Picks the target server for a Feign call under Ribbon. Outside debug mode it filters the servers
 * with the rule's predicate, picks one round-robin and tags the current trace span with the
 * target's app name, instance id and both IPs. In debug mode it keeps all calls that share one
 * debug id on one server. It does this under a lock keyed by that id: it looks up the route key
 * stored in DebugAttachConf and matches it against the server ids. Only a CMD thread may pick and
 * attach a new server when nothing matches. A null or empty server list, or no match, yields null.
 */
package kd.bos.service.rpc.feign.debug.rule;

import com.google.common.base.Optional;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.debug.conf.DebugAttachConf;
import kd.bos.service.rpc.feign.RegisterAppNameUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.resource.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugRule extends ZoneAvoidanceRule {
    private static final Logger log = LoggerFactory.getLogger(DebugRule.class);
    /**
     * Resolved once at class load and used as the source address in every API-call tag.
     */
    private static String srcIp = NetAddressUtils.getLocalIpAddress();
    private static final String BOS_DUBBOSERVICE = "bos-dubboservice";

    @Override
    public Server choose(Object key) {

        List<Server> serverList = getLoadBalancer().getAllServers();

        // A null or empty list returns null before the predicate or the debug lookup runs.
        if (null == serverList) {
            return null;
        }

        if (serverList.size() == 0) {
            return null;
        }

        // 不是debug模式，跟踪拓扑
        if (!DebugUtil.isDebugMode()){
            // The Guava Optional is absent when no server passes the predicate, and the method
            // then returns null with no tags.
            Optional<Server> server = getPredicate().chooseRoundRobinAfterFiltering(serverList, key);
            boolean isPresent = server.isPresent();
            TraceSpan traceSpan = Tracer.getCurrentSpan();
            if(isPresent && null != traceSpan){
                // The server id is treated as an IP for the app-name and instance-id lookups.
                String ip = server.get().getId();
                String appName = ServiceInfoFactory.get().getAppNameByIp(ip);
                TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(),appName, "feign",
                        ServiceInfoFactory.get().getInstanceIdByIp(ip), RegisterAppNameUtils.getRequestAppID());
                APICallTagInject.setIp(traceSpan.getInnerSpan(),srcIp,ip);
            }
            return  isPresent ? server.get() : null;
        }

        String debugId = DebugUtil.getDebugId();

        Server server = null;
        //默认使用同一节点路由，没有则轮询获取路由
        boolean useSticky = true;

        DebugAttachConf conf = DebugAttachConf.get();
        String lockKey = "debug_route_" + debugId;
        long timeout = 600000L;
        // The lock makes the route check and attach steps run together for one debug id, so two
        // concurrent calls cannot attach different servers. Try-with-resources releases the lock.
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // Waits up to 600000 ms, which is ten minutes, and then fails with the lock key and
            // timeout in the message.
            if (!lock.tryLock(timeout)) {
                throw new IllegalStateException(Resources.getString("debug get lock","DebugRouter_0",BOS_DUBBOSERVICE)
                        + lockKey + Resources.getString("timeout(","DebugRouter_1",BOS_DUBBOSERVICE) + timeout + "ms): ");
            }
            // This holds a server id written by conf.attach, so it is compared with getId rather
            // than with host or port.
            String stickRouteKey = conf.getRouteKey(debugId);
            // 优先使用同一台机器
            if (stickRouteKey != null) {
                for (Server s : serverList) {
                    // If the attached server has left the list, server stays null and the
                    // round-robin branch decides.
                    if (stickRouteKey.equals(s.getId())) {
                        server = s;
                        break;
                    }
                }
            }
            // 没有指定机型的，则直接轮询获取一个server去执行
            if (server == null) {
                // A thread that is not a CMD thread gets no new route, so it returns null when no
                // sticky server matches.
                boolean cmdThread = DebugUtil.isCMDThread();
                if (cmdThread) {
                    useSticky = false;
                    Optional<Server> optional = getPredicate().chooseRoundRobinAfterFiltering(serverList, key);
                    server = optional.orNull();
                    // An absent or dead pick throws instead of being attached, so a dead server is
                    // never recorded as the route.
                    if(null == server || !server.isAlive()) {
                        log.error("debug server has stoped");
                        throw new IllegalStateException(Resources.getString("debug server has stoped","DebugRouter_2",BOS_DUBBOSERVICE));
                    }
                    // Records the pick so later calls with this debug id take the sticky branch.
                    conf.attach(debugId, server.getId());
                }
            }
        }

        // Tagging runs after the lock is released and only when a server was found.
        TraceSpan traceSpan = Tracer.getCurrentSpan();
        if(server != null && null != traceSpan){
            String ip = server.getId();
            TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(),
                    ServiceInfoFactory.get().getAppNameByIp(ip), "feign",
                    ServiceInfoFactory.get().getInstanceIdByIp(ip), RegisterAppNameUtils.getRequestAppID());
            APICallTagInject.setIp(traceSpan.getInnerSpan(),srcIp,ip);
        }

        DebugUtil.debug("useSticky=" + useSticky + "\tdebugId=" + debugId + "\t" + (server == null?"server is null":server.getId()));
        return server;
    }
}
