package kd.bos.kcf;

import java.io.IOException;

import javax.servlet.ServletConfig;

/**
 * A service that a URL is routed to (see KCFRouter). init runs once, when the instance is made,
 * with the servlet's config; service runs for each request routed to it.
 */
public interface ServiceType {

	default void init(ServletConfig config) {
	}

	void service(ServiceContext ctx) throws IOException;
}
