package com.obnovia.xunxin.biz.qqcg.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.obnovia.srv.im.manager.FaceConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat emoji codes ("f000" to "f107", the same codes FaceConverter turns into "[微笑]" tags for
 * notifications) shown as images: each code is drawn with the drawable of the same name. A code
 * whose drawable is missing stays as text.
 */
public class EmojiParser {

	private static final Pattern EMOJI = Pattern.compile(FaceConverter.facePattern, Pattern.CASE_INSENSITIVE);

	/** True when the text holds at least one emoji code. */
	public static boolean containsEmoji(String text) {
		return text != null && EMOJI.matcher(text).find();
	}

	/** True when the text is made of emoji codes only (and is not empty). */
	public static boolean isEmojiOnly(String text) {
		if (text == null || text.trim().length() == 0) {
			return false;
		}
		return EMOJI.matcher(text.trim()).replaceAll("").trim().length() == 0;
	}

	/**
	 * Replaces every emoji code with an image span. large: chat bubble / input size (24dp),
	 * otherwise list preview size (16dp).
	 */
	public static SpannableString parseEmoji(Context context, String text, boolean large) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		if (text == null) {
			return spannable;
		}
		int size = (int) ((large ? 24 : 16) * context.getResources().getDisplayMetrics().density + 0.5f);
		Matcher matcher = EMOJI.matcher(text);
		while (matcher.find()) {
			String code = matcher.group().toLowerCase();
			int resId = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/** Same as parseEmoji, as a CharSequence for TextView.setText. */
	public static CharSequence parse(Context context, String text, boolean large) {
		return parseEmoji(context, text, large);
	}
}
