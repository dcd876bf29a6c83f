/*
 * Splits text into pinyin tokens: each Chinese character becomes its lowercase, toneless reading,
 * and each run of other characters between them becomes one token. One shared instance holds the
 * output format, which is set in the constructor and only read by get.
 */
package com.talvirex.mobile.socialengine.common.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.ArrayList;

/**
 * 汉字转拼音（pinyin4j）：每个汉字一个 Token，其它连续字符合为一个 Token
 */
public class HanziToPinyin {

	private static HanziToPinyin sInstance;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	public static class Token {
		public String target;

		Token(String target) {
			this.target = target;
		}
	}

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder other = new StringBuilder();
		for (char c : input.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (Exception e) {
				Logger.error("HanziToPinyin", e);
			}
			// A character with no reading joins the current run; a space is dropped but does not
			// end the run, so "a 中b" gives a, zhong, b, and "a b" gives one token, ab.
			if (pinyin == null || pinyin.length == 0) {
				if (c != ' ') {
					other.append(c);
				}
				continue;
			}
			if (other.length() > 0) {
				tokens.add(new Token(other.toString()));
				other.setLength(0);
			}
			// Only the first reading of a character with several is kept.
			tokens.add(new Token(pinyin[0]));
		}
		if (other.length() > 0) {
			tokens.add(new Token(other.toString()));
		}
		return tokens;
	}
}
