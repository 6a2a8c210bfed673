/*
 * Returns a DTS overview: the global enable flag, the running app id, the DTS-enabled accounts and
 * the monitor nodes that can run DTS, with the master marked. Nodes are read from the ZooKeeper
 * children under the cluster's monitor path, and each child's data is decoded from JSON into an
 * EyeNodeInfo. In app-split deployments, only nodes hosting the DTS app id are kept. The master
 * comes first in the list. Only the node listing is inside the try block, so account lookup
 * failures are not turned into a code -1 reply.
 */
package kd.bos.eye.api.dts.handle;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.service.DtsService;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.dts.vo.DtsAccountVO;
import kd.bos.eye.api.dts.vo.DtsAllInfoVO;
import kd.bos.eye.api.dts.vo.DtsAppVO;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * @Description Dts Node Info
 */
public class DtsNodeHandel extends AbstractHttpHandler {

    /**
     * Decodes each ZooKeeper node's bytes as UTF-8 JSON.
     */
    private final Charset charset = Charset.forName("UTF-8");
    private static final Log LOGGER = LogFactory.getLog(DtsNodeHandel.class);

    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {

        Map<String, Object> response = new HashMap<>(3);
        DtsAllInfoVO allInfoVO = new DtsAllInfoVO();
        // These calls sit outside the try, so their exceptions are not caught here. Code 0 is set
        // first and replaced by -1 only if the node listing fails.
        allInfoVO.setIsEnable(DtsUtils.dtsEnable());
        allInfoVO.setDtsRunAppid(DtsService.DTS_RUNNING_APPID);
        allInfoVO.setDtsAccountVOS(getEnableAccounts());
        response.put("code", 0);

        try {
            allInfoVO.setDtsAppVOS(getDtsAppList(allInfoVO.getDtsRunAppid()));
            // Data is attached only on success, so an error reply carries the message but no
            // partial overview.
            response.put("data", allInfoVO);
        } catch (Exception e) {
            LOGGER.error("query dts node error: ", e);
            response.put("code", -1);
            response.put("errorMsg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }


    private List<DtsAppVO> getDtsAppList(String appId) {
        ArrayList<DtsAppVO> dtsAppVOList = new ArrayList<>(4);
        // The master's instance id is compared below against each node's instance id to set
        // isMaster.
        String masterId = DtsService.getMaster();
        List<EyeNodeInfo> serverNodes = getSortedNodeInfos();
        // Filtering happens only when apps are split across nodes. Otherwise every registered
        // monitor node is listed.
        if (Instance.isAppSplit()) {
            serverNodes = serverNodes.stream()
                    .filter(o -> ArrayUtils.contains(o.getAppIds(), appId)).collect(Collectors.toList());
        }


        if (CollectionUtils.isEmpty(serverNodes)) {
            return dtsAppVOList;
        }
        for (EyeNodeInfo nodeInfo : serverNodes) {
            DtsAppVO dtsAppVO = new DtsAppVO();
            dtsAppVO.setAppIds(nodeInfo.getAppIds());
            dtsAppVO.setHostIp(nodeInfo.getHostIp());
            dtsAppVO.setPort(nodeInfo.getMonitorPort());
            dtsAppVO.setInstanceId(nodeInfo.getInstanceId());
            if (nodeInfo.getInstanceId().equals(masterId)) {
                dtsAppVO.setIsMaster(1);
            } else {
                dtsAppVO.setIsMaster(0);
            }
            dtsAppVO.setStartTime(nodeInfo.getStartTime());
            dtsAppVOList.add(dtsAppVO);
        }
        // Collections.sort is stable and the order is reversed on isMaster, so the master moves to
        // the front and the others keep ZooKeeper's child order, e.g. flags 0,1,0 become 1,0,0.
        Collections.sort(dtsAppVOList, Comparator.comparing(DtsAppVO::getIsMaster).reversed());
        return dtsAppVOList;
    }


    /**
     * ZooKeeper root for configUrl, then the cluster name, then /runtime/monitor/nodes.
     */
    private static String getRootPath() {
        final String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    /**
     * Returns the nodes in the order ZooKeeper lists the children, with no sorting here. Any
     * failure is wrapped in a RuntimeException, which handle0 reports as code -1.
     */
    private List<EyeNodeInfo> getSortedNodeInfos() {
        ArrayList<EyeNodeInfo> list = new ArrayList<>();
        try {
            final String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);
            String path = getRootPath();
            List<String> nodeNames = client.getChildren().forPath(path);
            for (String nodeName : nodeNames) {
                String json = new String(client.getData().forPath(path + "/" + nodeName), charset);
                EyeNodeInfo nodeInfo = JSONUtils.cast(json, EyeNodeInfo.class, true);
                list.add(nodeInfo);
            }
            return list;
        } catch (final Exception e) {
            throw new RuntimeException("Get monitor node error", e);
        }
    }

    /**
     * Collects the accounts with DTS enabled, checking each inside its own lifecycle and context,
     * with end in finally. An exception for one account aborts the loop.
     */
    private List<DtsAccountVO> getEnableAccounts(){
        List<DtsAccountVO> dtsAccountDTOS = new ArrayList<>();
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            try{
                if(DtsAccountPower.isAccountDtsEnable()){
                    DtsAccountVO dtsAccountDTO = new DtsAccountVO();
                    dtsAccountDTO.setAccountId(account.getAccountId());
                    dtsAccountDTO.setAccountName(account.getAccountName());
                    dtsAccountDTO.setTenantId(account.getTenantId());
                    dtsAccountDTOS.add(dtsAccountDTO);
                }
            }finally {
                ThreadLifeCycleManager.end();
            }
        });
        return dtsAccountDTOS;
    }
}
