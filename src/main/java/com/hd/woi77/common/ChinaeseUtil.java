/*
 * Converts a string to pinyin one character at a time through pinyin4j. One lazily created
 * instance shares a single output format of lowercase letters without tone marks.
 */
package com.hd.woi77.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、无声调），非汉字原样保留，如 "张三" 得 "zhangsan"
 */
public class ChinaeseUtil {

	private static ChinaeseUtil mInstance;
	private HanyuPinyinOutputFormat format;

	private ChinaeseUtil() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With WITH_V the letter ü is spelled v in the output.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized ChinaeseUtil getInstance() {
		if (mInstance == null) {
			mInstance = new ChinaeseUtil();
		}
		return mInstance;
	}

	public String get(String chinese) {
		if (chinese == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			String[] py = null;
			try {
				// pinyin4j returns null for characters that are not Han, so they take the else
				// branch and are appended unchanged; for example, "A李" yields "Ali".
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (py != null && py.length > 0) {
				// A character with several readings contributes only its first listed reading.
				sb.append(py[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
