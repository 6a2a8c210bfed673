/*
 * Collects the APIMetaData among reported objects into one list of their data2map maps and saves
 * it as a single JSON value through MCApiUtil, under the cluster's API-metadata key with this
 * instance's cluster name as DCID.
 */
package kd.bos.government.reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.Constant;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * Sends reported API metadata to the management centre (its data-save API, key
 * &lt;cluster&gt;_apiMetadata, the metadata as a JSON list); other data is ignored.
 */
public class MCReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(MCReporter.class);

    @Override
    public void reporter(GovernPoJo object) {
        reporter(new GovernPoJo[] { object });
    }

    @Override
    public void reporter(GovernPoJo... objects) {
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (GovernPoJo object : objects) {
            if (object instanceof APIMetaData) {
                list.add(object.data2map());
            }
        }
        // Nothing to send when no element was API metadata, so the management centre is not called
        // at all.
        if (list.isEmpty()) {
            return;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("DCID", Instance.getClusterName());
        data.put("key", Constant.API_METADATA_CLUSTER);
        data.put("value", JSON.toJSONString(list));
        // A failed save does not reach the caller; it is only logged, and that batch is not
        // retried.
        try {
            MCApiUtil.getMCAPIInfo(Constant.MC_API_SET_MC_DATA, true, null, data);
        } catch (Exception e) {
            log.warn("MCReporter: save api metadata failed", e);
        }
    }
}
