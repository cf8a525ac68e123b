/*
 * Replaces face codes in message text with bracketed face tags from a fixed table. Each match of
 * facePattern (the letter f plus a three-digit number from 000 to 107, any case) is parsed as an
 * index into faceTags. The code is swapped for the tag when the index is inside the table and kept
 * verbatim otherwise.
 */
package com.obnovia.srv.im.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceConverter {

	static public String facePattern = "f0[0-9]{2}|f10[0-7]";

	/**
	 * Index i is the tag for code "f" plus i padded to three digits; the table holds 100 entries,
	 * indexes 0 to 99.
	 */
	static public String[] faceTags = { "[微笑]", "[伤心]", "[美女]", "[发呆]",
			"[墨镜]", "[哭]", "[害羞]", "[闭嘴]", "[睡]", "[快哭了]", "[囧]", "[怒]",
			"[调皮]", "[龇牙]", "[惊讶]", "[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]",
			"[偷笑]", "[快乐]", "[好奇]", "[傲蛮]", "[饿]", "[累]", "[恐]", "[汗]",
			"[高兴]", "[闲]", "[努力]", "[骂]", "[疑问]", "[秘密]", "[晕]", "[发疯]",
			"[哀]", "[鬼]", "[打击]", "[bye]", "[擦汗]", "[抠]", "[鼓掌]", "[出糗]",
			"[恶搞]", "[左哼哼]", "[右哼哼]", "[打哈欠]", "[鄙视]", "[委屈]", "[难过]",
			"[坏]", "[亲亲]", "[吓]", "[可怜]", "[菜刀]", "[水果]", "[酒]", "[篮球]",
			"[乒乓]", "[咖啡]", "[吃饭]", "[猪头]", "[鲜花]", "[枯萎]", "[唇]",
			"[爱心]", "[心碎]", "[生日]", "[电]", "[炸弹]", "[小刀]", "[足球]",
			"[瓢虫]", "[便便]", "[月亮]", "[太阳]", "[礼物]", "[抱抱]", "[强]",
			"[弱]", "[握手]", "[胜利]", "[抱拳]", "[勾引]", "[拳头]", "[差劲]",
			"[爱您]", "[NO]", "[OK]", "[爱情]", "[飞吻]", "[发抖]", "[怄火]",
			"[转圈]", "[磕头]", "[回头]", "[跳绳]", "[挥手]", "[激动]", };

	static public String replaceFaceTags(String content) throws Exception {
		Pattern facePattern = Pattern.compile(FaceConverter.facePattern,
				Pattern.CASE_INSENSITIVE);
		Matcher m1 = facePattern.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m1.find()) {
			// Dropping the leading letter leaves only digits, so parseInt cannot fail here; "F012"
			// gives 12 and becomes "[调皮]".
			String name = new StringBuffer(m1.group()).substring(1);
			int faceid = Integer.parseInt(name);
			// Codes f100 to f107 match the pattern but give indexes at or beyond the table length,
			// so they are written back quoted and unchanged.
			m1.appendReplacement(sb, faceid < faceTags.length ? faceTags[faceid]
					: Matcher.quoteReplacement(m1.group()));
		}
		m1.appendTail(sb);
		return sb.toString();
	}
}
