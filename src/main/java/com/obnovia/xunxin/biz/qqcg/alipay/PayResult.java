/*
 * Splits Alipay's raw result on ";" and takes the text inside the braces of each known key. A
 * field stays empty when its part is missing or has no braces, and toString puts the three back
 * into one string.
 */
package com.obnovia.xunxin.biz.qqcg.alipay;

import android.text.TextUtils;

/**
 * The result string Alipay's PayTask returns, e.g. "resultStatus={9000};memo={};result={...}".
 * resultStatus 9000 means paid, 8000 still being confirmed, anything else not paid.
 */
public class PayResult {
	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String part : rawResult.split(";")) {
			// resultStatus must be tested before result, because "resultStatus" also starts with
			// "result" and would otherwise fill the wrong field.
			if (part.startsWith("resultStatus")) {
				resultStatus = valueOf(part, "resultStatus");
			} else if (part.startsWith("result")) {
				result = valueOf(part, "result");
			} else if (part.startsWith("memo")) {
				memo = valueOf(part, "memo");
			}
		}
	}

	private static String valueOf(String part, String key) {
		String prefix = key + "={";
		int start = part.indexOf(prefix);
		// "resultStatus={9000}" has a prefix of length 14 and its last "}" at 18, which gives
		// "9000". "memo={}" gives an empty string, and a part without "}" gets -1 here and returns
		// empty.
		int end = part.lastIndexOf("}");
		if (start < 0 || end < start + prefix.length()) {
			return "";
		}
		return part.substring(start + prefix.length(), end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
