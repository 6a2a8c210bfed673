/*
 * Picks the web.xml resource: webxml.resource.path if set, otherwise a file chosen by
 * web.security.allowconstraint.
 */
package kd.bos.service.web;

public class WebResourceUtils {

	public static String getWebReousrceXmlPath() {
		String path = System.getProperty("webxml.resource.path");
		if(path != null) {
			return path;
		}
		if(Boolean.getBoolean("web.security.allowconstraint")) {
			return "webapp/unsafemethods_web.xml";
		}
		return "webapp/web.xml";
	}
	

}
