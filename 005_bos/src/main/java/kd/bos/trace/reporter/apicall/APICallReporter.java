package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernTag;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With gov.apicall.enable, stores the API call a span stands for: a span tagged with
 * APICall.serviceName becomes an APICallData for the Elasticsearch storage reporter. Failures are
 * logged, never thrown.
 */
class APICallReporter implements InnerSpanReporter {
    private static final Logger log = LoggerFactory.getLogger(APICallReporter.class);

    @Override
    public void report(InnerSpan span) {
        if (span == null || !GovernConfigs.getApicallEnable()) {
            return;
        }
        try {
            Map<String, String> tags = new HashMap<>(span.tags());
            if (!tags.containsKey(GovernTag.APICall.SERVICE_NAME)) {
                return;
            }
            tags.putIfAbsent(GovernTag.APICall.TRACE_ID, InnerSpan.idToHex(span.getTraceId()));
            tags.putIfAbsent(GovernTag.APICall.COLLECTION＿TIME, String.valueOf(System.currentTimeMillis()));
            StorageReporterRegister.esReporter(new APICallData(tags, span.getAccumulatedMicros()));
        } catch (Exception e) {
            log.error("APICallReporter report failure,The errorMessage is: " + e.getMessage(), e);
        }
    }
}
