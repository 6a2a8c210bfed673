/*
 * Registers an AES-based encrypter under its own prefix and delegates encoding and decoding
 * directly to an AESEncrypterImpl held by each instance.
 */
package kd.bos.encrypt.impl;

import kd.bos.encrypt.aes.AESEncrypter;
import kd.bos.encrypt.aes.AESEncrypterImpl;
import kd.bos.encrypt.core.PrefixMatchableEncrypter;

public class KAESEncrypter extends PrefixMatchableEncrypter
{
	
	AESEncrypter aesInstance = new AESEncrypterImpl();

	public KAESEncrypter()
	{
		super("a*sHm:");
	}

	public String encode0(String str)
	{
		
		return aesInstance.encrypt(str);
	}

	public String decode0(String str)
	{
		
		return aesInstance.decrypt(str);
	}

	protected boolean checkEncrypt(String str)
	{
		
		// Returns true for any input, null and blank strings included.
		return true;
	}
}
