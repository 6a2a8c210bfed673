/*
 * Routes monitoring objects to Elasticsearch by turning each one into an index request whose index
 * name is a type-specific prefix followed by the current date, in the default time zone, as
 * yyyy-MM-dd. Both reporter methods pick the prefix with the same instanceof chain, build an
 * ElasticsearchInsertStorageRequest from the object's data2map result, and hand the requests to
 * StorageService under the ELASTICSEARCH storage type. Objects of any other type are logged and
 * dropped.
 */
package kd.bos.government.reporter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.Constant;
import kd.bos.government.StorageType;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.StorageService;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchInsertStorageRequest;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESReporter implements StorageReporter {

	private static final Logger logger = LoggerFactory.getLogger(ESReporter.class);
	/**
	 * Document type given to every index request built here.
	 */
	private static final String TYPE = "doc";

	@Override
	public void reporter(GovernPoJo object) {
		String index;
		// The checks run in order and the first match wins, so an object that is an instance of
		// several listed types is stored under the earliest matching prefix.
		if (object instanceof TopologyServiceData) {
			index = formatIndex(Constant.TOPOLOGY_SERVICE_PRE);
		} else if (object instanceof TopologyData) {
			index = formatIndex(Constant.TOPOLOGY_PRE);
		} else if (object instanceof APICallData) {
			index = formatIndex(Constant.API_CALL_DATA);
		} else if (object instanceof NodeVo) {
			index = formatIndex(Constant.ARMOR_LINK_DATA);
		} else if (object instanceof SwordSpan) {
			// The system property, read on every call, replaces the default span prefix; the date
			// is still appended to it.
			String indexPre = System.getProperty("trace.sword.es.index", Constant.SWORD_SPAN_DATA);
			index = formatIndex(indexPre);
		} else if (object instanceof MetricsPoJo) {
			index = formatIndex(Constant.METRIC_INDEX_PRE);
		} else {
			logger.warn("no support bean type");
			return;
		}
		StorageService.addRequest(StorageType.ELASTICSEARCH,
				Collections.singletonList(new ElasticsearchInsertStorageRequest(index, TYPE).source(object.data2map())));
	}

	@Override
	public void reporter(GovernPoJo... objects) {
		List<StorageRequest> storageRequestList = new ArrayList<>(objects.length);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Computed once, so every object in the batch goes to the same day's indices even if the
		// loop runs past midnight.
		String today = dateFormat.format(new Date());
		for (GovernPoJo obj : objects) {
			ElasticsearchInsertStorageRequest request;
			if (obj instanceof TopologyServiceData) {
				request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_SERVICE_PRE + today, TYPE)
						.source(obj.data2map());
			} else if (obj instanceof TopologyData) {
				request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_PRE + today, TYPE).source(obj.data2map());
			} else if (obj instanceof APICallData) {
				request = new ElasticsearchInsertStorageRequest(Constant.API_CALL_DATA + today, TYPE).source(obj.data2map());
			} else if (obj instanceof NodeVo) {
				request = new ElasticsearchInsertStorageRequest(Constant.ARMOR_LINK_DATA + today, TYPE).source(obj.data2map());
			} else if (obj instanceof SwordSpan) {
				String indexPre = System.getProperty("trace.sword.es.index", Constant.SWORD_SPAN_DATA);
				request = new ElasticsearchInsertStorageRequest(indexPre + today, TYPE).source(obj.data2map());
			} else if (obj instanceof MetricsPoJo) {
				request = new ElasticsearchInsertStorageRequest(Constant.METRIC_INDEX_PRE + today, TYPE).source(obj.data2map());
			} else {
				// Unsupported objects are skipped without stopping the rest of the batch.
				logger.warn("no support bean type");
				continue;
			}
			storageRequestList.add(request);
		}
		// An empty array, or one holding only unsupported types, still leads to a call with an
		// empty list.
		StorageService.addRequest(StorageType.ELASTICSEARCH, storageRequestList);
	}

	/**
	 * A new SimpleDateFormat is built per call because the class is not thread-safe; the date is
	 * appended with no separator, so prefix P gives P followed by yyyy-MM-dd.
	 */
	private String formatIndex(String indexPrefix) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return indexPrefix + dateFormat.format(new Date());
	}

	/**
	 * Builds one JSON object with a field per map entry, written in the map's iteration order.
	 */
	protected XContentBuilder map2builder(Map<String, Object> objectMap) throws IOException {
		XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
		Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			builder.field(entry.getKey(), entry.getValue());
		}
		builder.endObject();
		return builder;
	}
}
