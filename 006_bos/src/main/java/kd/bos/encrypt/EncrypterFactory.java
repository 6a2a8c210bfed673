/*
 * Builds the process-wide string encrypters once, at class load, and hands them out. The static
 * block picks a default implementation: first the class named by kd.bos.encrypt.default, then a
 * MatchableEncrypter extension registered under customdefault, then DAbcEncrypter. It then loads
 * each class in a comma-separated list into allEncrypterImpls, with the default at index 0, and
 * wraps both in one shared SmartEncrypter. RSA encrypters are instead built on each call by
 * reflection with the caller's key, and the AES implementation is optional.
 */
package kd.bos.encrypt;

import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kd.bos.encrypt.aes.AESEncrypter;
import kd.bos.encrypt.core.MatchableEncrypter;
import kd.bos.encrypt.core.SmartEncrypter;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.extension.ExtensionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncrypterFactory {

	private static final Logger log = LoggerFactory
			.getLogger(EncrypterFactory.class);

	private final static String CUSTOMDEFAULT_KEY = "customdefault";// 扩展实现时需要使用的key
	private static MatchableEncrypter defaultEncrypterImpl = null;
	private static MatchableEncrypter[] allEncrypterImpls = null;

	private static String DEFAULT_ENCRYPTER = "kd.bos.encrypt.impl.DAbcEncrypter";

	private static String ENCRYPTER = "kd.bos.encrypt.default";
	private static String ALL_ENCRYPTER = "kd.bos.encrypt.all";
	private static String HAS_ALL_ENCRYPTER = "kd.bos.encrypt.impl.KSM4Encrypter,kd.bos.encrypt.impl.KAESEncrypter,kd.bos.encrypt.impl.DAbcEncrypter,kd.bos.encrypt.impl.AbcEncrypter,kd.bos.encrypt.impl.NPEncrypter";
	private static String RSAKEY_ENCRYPTER = "kd.bos.encrypt.impl.RSAKeyEncrypter";
	private static Encrypter instance = null;
	private static AESEncrypter aesInstance = null;
	private static SecureRandom random = new SecureRandom();

	static {

		String encrypter = EncryptProperties.getWithEnv(ENCRYPTER);// 先看有没有在配置文件中（kd.bos.encrypt.default）定义加密实现类，如果有，直接使用

		if (encrypter == null) {
			try {
				ExtensionFactory<MatchableEncrypter> factory = ExtensionFactory.getExtensionFacotry(MatchableEncrypter.class);
				if(factory.existsExtension(CUSTOMDEFAULT_KEY)) {
					defaultEncrypterImpl = factory.getExtension(CUSTOMDEFAULT_KEY);
				}
				// Prepending the extension class keeps it in the built-in list; loadAllEncrypter
				// later skips that name, so it appears once, at index 0.
				if(defaultEncrypterImpl != null) {
					HAS_ALL_ENCRYPTER = defaultEncrypterImpl.getClass().getName() + "," + HAS_ALL_ENCRYPTER;
				}
			}catch(Exception e) {
				log.info("have no custom default encrypter",e);
			}
		}
		if(defaultEncrypterImpl == null) {
			
			try {
				if (encrypter == null) {
					encrypter = DEFAULT_ENCRYPTER;
				}
				Class<?> cls = Class.forName(encrypter);
				defaultEncrypterImpl = (MatchableEncrypter) cls.newInstance();
			} catch (Exception e) {
				// Rethrowing from the static initializer makes class initialization fail, so none
				// of the getters can be used.
				throw new EncryptException(
						"can't find implement class for interface kd.bos.encrypt.Encrypter", e);
			}
		}else {
			log.info("custom default class from extension is :"+defaultEncrypterImpl.getClass().getName());
		}

		// An explicit kd.bos.encrypt.all replaces the built-in list, including any extension class
		// prepended above.
		String all = EncryptProperties.getWithEnv(ALL_ENCRYPTER, HAS_ALL_ENCRYPTER);
		loadAllEncrypter(all);

		instance = new SmartEncrypter(defaultEncrypterImpl, allEncrypterImpls);
		// A missing AES class is tolerated; getAesEncrypter then returns null.
		try {
			Class<?> cls = Class
					.forName("kd.bos.encrypt.aes.AESEncrypterImpl");
			aesInstance = (AESEncrypter) cls.newInstance();
		} catch (Exception e) {
			// can not find aes encrpte it not a big issue
		}
	}

	private EncrypterFactory() {
	}

	/**
	 * load the underling AES implementation if is exist
	 */
	public static AESEncrypter getAesEncrypter() {

		return aesInstance;
	}

	/**
	 * 获得默认的加密实现类, 此实现会对被加密文本自动加上加密实现类相关的前缀
	 * 
	 * @return 加密实现类
	 */
	public static Encrypter getEncrypter() {
		return getEncrypter(true);// 默认返回固定加密器
	}

	/**
	 * 获得加密实现类
	 * @param fixedDefault true,返回固定的加密器，false返回随机加密器
	 * 
	 * @return 加密实现类
	 */
	public static Encrypter getEncrypter(boolean fixedDefault) {
		if(fixedDefault) {
			return instance;
		}
		// The array always holds the default at index 0, so it is never empty. With the built-in
		// list and every class loading it holds DAbc, KSM4, KAES, Abc and NP, so each call picks
		// one of five as the new wrapper's primary, while the fixed instance is shared.
		return new SmartEncrypter(allEncrypterImpls[random.nextInt(allEncrypterImpls.length)], allEncrypterImpls);
	}

	/**
	 * 获得一个用RSA公钥加密的加密实现类
	 * 
	 * @param key
	 *            公钥
	 * @return 加密实现类
	 */
	public static Encrypter getEncrypterByPublicKey(String key) {
		Class<?> cls;
		Constructor<?> constructor;
		try {
			cls = Class.forName(RSAKEY_ENCRYPTER);
			constructor = cls.getConstructor(String.class, String.class,
					Boolean.class);
			// The constructor is looked up as (String, String, Boolean), with the first argument
			// passed empty. Here false is passed for a public key; the private-key variant below
			// passes true.
			return (Encrypter) constructor.newInstance("", key, false);
		} catch (Exception e) {
			throw new EncryptException(
					"can't find implement class for interface kd.bos.encrypt.Encrypter",
					e);
		}
	}

	/**
	 * 获得一个用RSA私钥加密的加密实现类
	 * 
	 * @param key
	 *            私钥
	 * @return 加密实现类
	 */
	public static Encrypter getEncrypterByPrivateKey(String key) {

		Class<?> cls;
		Constructor<?> constructor;
		try {
			cls = Class.forName(RSAKEY_ENCRYPTER);
			constructor = cls.getConstructor(String.class, String.class,
					Boolean.class);
			return (Encrypter) constructor.newInstance("", key, true);
		} catch (Exception e) {
			throw new EncryptException(
					"can't find implement class for interface kd.bos.encrypt.Encrypter",
					e);
		}
	}

	private static void loadAllEncrypter(String all) {
		// Entries are not trimmed, so a space after a comma becomes part of the class name. Any
		// entry that fails to load or cast is logged and left out rather than aborting startup.
		String[] allencrytpers = all.split(",");
		List<MatchableEncrypter> list = new ArrayList<MatchableEncrypter>();
		list.add(defaultEncrypterImpl);
		String def = defaultEncrypterImpl.getClass().getName();
		for (String en : allencrytpers) {
			try {
				if(!en.equals(def)) {
					Class<?> cls = Class.forName(en);
					MatchableEncrypter me = (MatchableEncrypter) cls.newInstance();
					list.add(me);
				}				
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		allEncrypterImpls = new MatchableEncrypter[list.size()];
		for (int i = 0; i < allEncrypterImpls.length; i++) {
			allEncrypterImpls[i] = list.get(i);
		}
	}

}
