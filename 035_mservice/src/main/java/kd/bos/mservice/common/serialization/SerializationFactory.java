/*
 * Chooses one Serialization for the whole process when the class loads. The choice comes from the
 * mservice.rpc.serialization.type system property and defaults to native Hessian; get returns that
 * shared instance.
 */
package kd.bos.mservice.common.serialization;

import kd.bos.mservice.common.serialization.support.java.JavaSerialization;
import kd.bos.mservice.common.serialization.support.kdhessian.KdHessianSerialization;
import kd.bos.mservice.common.serialization.support.nativehessian.NativeHessianSerialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationFactory {

	private static Logger logger = LoggerFactory.getLogger(SerializationFactory.class);

	private static Serialization serialization;

	static {
		String type = System.getProperty("mservice.rpc.serialization.type", "nativehessian");
		if (type != null) {
			if ("khessian".equals(type)) {
				serialization = new KdHessianSerialization();
			} else if ("nativehessian".equals(type)) {
				serialization = new NativeHessianSerialization();
			} else if ("java".equals(type)) {
				serialization = new JavaSerialization();
			} else {
				// Any other type names its class in mservice.rpc.serialization.<type>.class, and
				// that class is built by reflection through its no-argument constructor; for type
				// foo the key is mservice.rpc.serialization.foo.class.
				String className = System.getProperty("mservice.rpc.serialization." + type + ".class");
				if (className == null) {
					logger.error("mservice.rpc.serialization.type=" + type + " is not found.");
				}

				try {
					serialization = (Serialization) Class.forName(className).newInstance();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		// A missing class name or a failed load leaves this null, so native Hessian is used.
		if (serialization == null) {
			serialization = new NativeHessianSerialization();
		}
	}

	public static final Serialization get() {
		return serialization;
	}
}
