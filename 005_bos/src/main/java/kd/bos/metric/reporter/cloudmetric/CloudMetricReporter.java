/*
 * Builds a CommonMetricsRepoter whose sender POSTs each report to a configured url. The Builder
 * supplies the url and an optional token. build turns them into a Sender lambda around post and
 * then lets the common builder construct the reporter. post opens a new connection for every
 * report and closes it afterwards, whatever the outcome.
 */
package kd.bos.metric.reporter.cloudmetric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;
import kd.bos.metric.reporter.common.CommonMetricsRepoter;

/**
 * Reports the metrics to the cloud metric service: each report is one HTTP POST of the
 * line-protocol measurements (one a line) to the url, with the token in the Authorization header
 * ("Token &lt;token&gt;"). An answer other than 2xx fails the send.
 */
public class CloudMetricReporter {
    private CloudMetricReporter() {
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public static class Builder extends CommonMetricsRepoter.AbstractBuilder<Builder> {
        private String url;
        private String token = "";

        Builder(MetricRegistry registry) {
            super(registry);
        }

        public Builder url(String url) {
            // An empty or null url is rejected here, when the builder is set up, rather than at
            // the first send.
            this.url = Miscellaneous.requireNotEmptyParameter(url, "url");
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        @Override
        public ScheduledReporter build() {
            // The values are copied into locals so that calling url or token after build does not
            // change a reporter that has already been built.
            String target = url;
            String auth = token;
            this.sender = lines -> post(target, auth, lines);
            // super.build requires a sender, which is why it must be set before this call.
            return super.build();
        }
    }

    static void post(String url, String token, List<String> lines) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The timeouts are in milliseconds: 5 s to connect and 10 s to read the answer.
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // A null or empty token sends no Authorization header at all.
            if (token != null && !token.isEmpty()) {
                con.setRequestProperty("Authorization", "Token " + token);
            }
            try (OutputStream out = con.getOutputStream()) {
                // The lines are joined with newlines, with none after the last: two lines "a" and
                // "b" are sent as "a\nb".
                out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code finishes the request. Any 2xx passes: 204 / 100 is 2,
            // while 404 / 100 is 4 and throws.
            int code = con.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("cloud metric answered " + code + " to " + url);
            }
        } finally {
            // Disconnects in every case, including after the IOException above.
            con.disconnect();
        }
    }
}
