/*
 * Chooses the reporter extension by the type named in a system property, defaulting to "es".
 */
package kd.bos.dts.log;

import kd.bos.extension.ExtensionFactory;

public class DtsStatusReporterFactory {
	
	private static ExtensionFactory<DtsStatusReporter> lookupFactory = ExtensionFactory.getExtensionFacotry(DtsStatusReporter.class);
	
	public static final String reportType = "dts.status.report.type";
	public static final String reportTypeEmpty = "empty";
	public static final String reportTypeES = "es";
	
	public static DtsStatusReporter get() {
		
		// The property is read on every call, so StoreageHelper setting it to "empty" after a
		// failed start affects all later calls.
		String type = System.getProperty(reportType, reportTypeES);
		
		if(reportTypeES.equals(type) && !StoreageHelper.isEsClientIsInit()) {
			type = reportTypeEmpty;
		}
		
		return lookupFactory.getExtension(type,true);
	
	}
}
