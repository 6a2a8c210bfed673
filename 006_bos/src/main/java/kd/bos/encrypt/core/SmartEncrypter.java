package kd.bos.encrypt.core;

import kd.bos.encrypt.Encrypter;

/**
 * The encrypter EncrypterFactory hands out: encodes with the default encrypter; decodes (and tells
 * cipher text) by whichever known encrypter matches the text. Text that no encrypter matches is
 * plain text and passes through decode unchanged.
 */
public class SmartEncrypter implements Encrypter {

	private final MatchableEncrypter defaultEncrypter;

	private final MatchableEncrypter[] allEncrypters;

	public SmartEncrypter(MatchableEncrypter defaultEncrypter, MatchableEncrypter[] allEncrypters) {
		this.defaultEncrypter = defaultEncrypter;
		this.allEncrypters = allEncrypters;
	}

	@Override
	public String encode(String str) {
		return defaultEncrypter.encode(str);
	}

	@Override
	public String decode(String str) {
		MatchableEncrypter encrypter = getMatchedEncrypter(str);
		if (encrypter == null) {
			return str;
		}
		return encrypter.decode(str);
	}

	@Override
	public boolean isEncrypted(String str) {
		MatchableEncrypter encrypter = getMatchedEncrypter(str);
		return encrypter != null && encrypter.isEncrypted(str);
	}

	private MatchableEncrypter getMatchedEncrypter(String str) {
		if (str == null) {
			return null;
		}
		for (MatchableEncrypter encrypter : allEncrypters) {
			if (encrypter.isMatch(str)) {
				return encrypter;
			}
		}
		return null;
	}

}
