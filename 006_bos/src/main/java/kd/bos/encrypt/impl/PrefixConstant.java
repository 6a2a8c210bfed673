/*
 * Holds the ciphertext prefixes that encrypters pass to their base class, one string constant per
 * implementation.
 */
package kd.bos.encrypt.impl;

/**
 * 常用的密文前缀定义，请不要修改定义过的值。
 */
public class PrefixConstant {

	/**
	 * @see DAbcEncrypter
	 */
	public final static String Prefix_DAbcEncrypter = "d@f*g:";

	/**
	 * @see AbcEncrypter
	 */
	public final static String Prefix_AbcEncrypter = "a^b%c:";

	/**
	 * @see NPEncrypter
	 */
	public final static String Prefix_NPEncrypter = "N$P&E:";

	/**
	 * @see RSAKeyEncrypter
	 */
	public final static String Prefix_RSAKeyEncrypter = "p@p$r:";

	/**
	 * @see KAESEncrypter
	 */
	public final static String Prefix_KAESKeyEncrypter = "a*sHm:";

	public final static String Prefix_KSM4KeyEncrypter = "s*4Hm:";

	/**
	 * Seven characters, unlike the six-character prefixes above; KmsEncrypterSample uses it.
	 */
	public final static String Prefix_CustEncrypter = "custEn:";
	
}
