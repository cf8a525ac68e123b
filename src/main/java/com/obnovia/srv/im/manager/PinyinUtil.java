/*
 * Converts Chinese characters to pinyin with pinyin4j. toPinyin produces full lowercase syllables
 * without tones, and toInitials produces one letter per character. Other characters are copied as
 * they are, and for a character with several readings the first reading is used.
 */
package com.obnovia.srv.im.manager;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinyinUtil {

	/**
	 * 汉字转为小写、不带声调的拼音，其他字符原样保留
	 */
	public static String toPinyin(String str) {
		char[] t1 = str.toCharArray();
		String[] t2 = new String[t1.length];
		HanyuPinyinOutputFormat t3 = new HanyuPinyinOutputFormat();
		t3.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		t3.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		t3.setVCharType(HanyuPinyinVCharType.WITH_V);
		String t4 = "";
		try {
			for (char ch:t1) {
				// Only characters in U+4E00 to U+9FA5 are converted, and ü is written as v; for
				// example "中a" becomes "zhonga".
				if ((Character.toString(ch)).matches("[\\u4E00-\\u9FA5]+")) {
					t2 = PinyinHelper.toHanyuPinyinStringArray(ch, t3);
					// A character in range that has no reading is dropped from the output.
					if(t2!=null){
						t4 += t2[0];
					}
				} else
					t4 += Character.toString(ch);
			}
			return t4;
		} catch (Exception e) {
			// If pinyin4j rejects the format, the pinyin built so far is returned.
			return t4;
		}
	}

	/**
	 * 将一个字符串的每个汉字取出拼音首字母组成一个首字母字符串 <br>
	 * 拼音中空格不处理，英文字符原样处理
	 */
	public static String toInitials(String s) {
		String res = "";
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// The default format is used here, but only the first letter of the first reading is
			// kept. Characters without a reading, such as Latin letters and spaces, are appended
			// unchanged.
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch);
			if (pinyin != null) {
				String py = pinyin[0];
				res += py.charAt(0);
			} else {
				res += ch;
			}
		}
		return res;
	}
}
