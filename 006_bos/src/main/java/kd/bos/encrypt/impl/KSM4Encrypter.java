package kd.bos.encrypt.impl;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;
import kd.bos.encrypt.sm4.SM4Encrypter;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;

/**
 * Matchable encrypter by SM4 with the platform's key (SM4EncrypterImpl); its cipher texts carry the
 * prefix PrefixConstant.Prefix_KSM4KeyEncrypter.
 */
public class KSM4Encrypter extends PrefixMatchableEncrypter
{

	SM4Encrypter sm4Instance = new SM4EncrypterImpl();

	public KSM4Encrypter()
	{
		super(PrefixConstant.Prefix_KSM4KeyEncrypter);
	}

	public String encode0(String str)
	{
		return sm4Instance.encrypt(str);
	}

	public String decode0(String str)
	{
		return sm4Instance.decrypt(str);
	}

	protected boolean checkEncrypt(String str)
	{
		return true;
	}
}
