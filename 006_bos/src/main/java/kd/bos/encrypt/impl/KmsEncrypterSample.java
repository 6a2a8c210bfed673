/*
 * Custom encrypter that tags ciphertext with the custEn: prefix and routes encoding and decoding
 * through one client shared by all instances. The client is built lazily on first use from the
 * kd.bos.encrypt.CustEncryptConfig system property, guarded by double-checked locking on a
 * volatile field. The nested client as given passes text through unchanged.
 */
package kd.bos.encrypt.impl;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.core.PrefixMatchableEncrypter;
import kd.bos.util.StringUtils;

public class KmsEncrypterSample extends PrefixMatchableEncrypter {
	private static final String IS_ENABLE_CUST_ENCRYPT = "kd.bos.encrypt.IsEnableCustEncrypt";
	private static final String CUST_ENCRYPT_CONFIG = "kd.bos.encrypt.CustEncryptConfig";

	private static boolean isEnableCustEncrypt = false;
	private static final Object LOCKER = new Object();
	private static volatile KmsSdkClient kmsSdkClient;

	public KmsEncrypterSample() {
		super(PrefixConstant.Prefix_CustEncrypter);
	}

	@Override
	protected String decode0(String str) {
		return getInstance().dataDecrypt(str);
	}

	@Override
	protected String encode0(String str) {
		return getInstance().dataEncrypt(str);
	}

	@Override
	protected boolean checkEncrypt(String str) {
		return true;
	}

	/**
	 * Only one thread runs initKmsSdkClient; the second null check stops threads that waited on
	 * LOCKER from building the client again.
	 */
	private KmsSdkClient getInstance() {
		if (kmsSdkClient == null) {
			synchronized (LOCKER) {
				if (kmsSdkClient == null) {
					initKmsSdkClient();
				}
			}
		}
		return kmsSdkClient;
	}

	/**
	 * Only a true result is cached, so while the property is unset or false it is read again on
	 * every call.
	 */
	private boolean getCustEncryptEnable() {
		if (isEnableCustEncrypt) {
			return true;
		}
		isEnableCustEncrypt = Boolean.getBoolean(IS_ENABLE_CUST_ENCRYPT);
		return isEnableCustEncrypt;
	}

	private void initKmsSdkClient() {
		String custEncryptConfig = System.getProperty(CUST_ENCRYPT_CONFIG);
		if (StringUtils.isNotEmpty(custEncryptConfig)) {
			try {
				KmsSdkClient client = new KmsSdkClient();
				client.init(custEncryptConfig);
				// The field is set only after init succeeds, so a failure leaves it null and the
				// next call tries again.
				kmsSdkClient = client;
			} catch (Exception ex) {
				kmsSdkClient = null;
				throw new EncryptException("init KmsSdkClient encrypt Error:" + ex.getMessage(), ex);
			}
		} else {
			throw new EncryptException("cannot init KMS encrypter, because the CUST_ENCRYPT_CONFIG is still null.");
		}
	}




	static class KmsSdkClient {
		public void init(String configKey){
			//cust encrypt
		}

		public String dataEncrypt(String str){
			return str;
		}

		public String dataDecrypt(String str){
			return str;
		}

	}


}
