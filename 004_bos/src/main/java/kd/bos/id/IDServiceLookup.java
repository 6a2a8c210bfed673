/*
 * Lazily creates one process-wide IDService using double-checked locking on a volatile field. A
 * creation failure is rethrown as a runtime exception and leaves the field null, so the next call
 * tries again.
 */
package kd.bos.id;

import kd.bos.lock.DLockUtil;

class IDServiceLookup {
	private static volatile IDService locale_service;

	static IDService localService() {
		if(locale_service == null) {
			synchronized(IDServiceLookup.class) {
				if(locale_service == null) {
					try {
						locale_service = IDServiceClient.createIDService();
					} catch (Exception e) {
						throw DLockUtil.asRuntimeException(e);
					}
				}
			}
		}
		return locale_service;
	}
}
