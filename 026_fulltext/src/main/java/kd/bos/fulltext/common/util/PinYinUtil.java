package kd.bos.fulltext.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of text for the pinyin fields.
 */
public class PinYinUtil {

	private PinYinUtil() {
	}

	/**
	 * The full pinyin and the initials of the text, joined by a space ("张三" gives "zhangsan zs");
	 * other characters stay, lower-cased, in both.
	 */
	public static String getMergePinyin(String text) throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (py != null && py.length > 0) {
				full.append(py[0]);
				initials.append(py[0].charAt(0));
			} else {
				char lc = Character.toLowerCase(c);
				full.append(lc);
				initials.append(lc);
			}
		}
		return full.append(' ').append(initials).toString();
	}
}
