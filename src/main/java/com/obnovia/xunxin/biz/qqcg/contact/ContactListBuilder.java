/*
 * Maps each MemberInfo to a Contact with a display name chosen from remark, nickname and account.
 * Its sort key is PinyinUtil's pinyin of that name in upper case, and the list is then sorted by
 * that key.
 */
package com.obnovia.xunxin.biz.qqcg.contact;

import android.text.TextUtils;

import app.model2.MemberInfo;

import com.obnovia.srv.im.manager.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Turns members into contacts sorted by their pinyin sort key (A–Z first, other keys last).
 */
public class ContactListBuilder {

	private final List<MemberInfo> members;

	public ContactListBuilder(List<MemberInfo> members) {
		this.members = members == null ? new ArrayList<MemberInfo>() : members;
	}

	static String displayName(MemberInfo m) {
		// Remark and nickname are skipped when empty or when they are the literal text "null" in
		// any case. For example, remark "", nickname "NULL" and account "u1" give "u1".
		if (!TextUtils.isEmpty(m.memberRemark) && !"null".equalsIgnoreCase(m.memberRemark)) return m.memberRemark;
		if (!TextUtils.isEmpty(m.memberNickname) && !"null".equalsIgnoreCase(m.memberNickname)) return m.memberNickname;
		return m.memberName == null ? "" : m.memberName;
	}

	static boolean isLetter(String key) {
		return !TextUtils.isEmpty(key) && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z';
	}

	public List<Contact> build() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (MemberInfo m : members) {
			Contact c = new Contact();
			c.id = m.memberId;
			c.name = m.memberName;
			c.displayName = displayName(m);
			c.avatar = m.memberAvatar;
			String pinyin = PinyinUtil.toPinyin(c.displayName);
			c.sortKey = pinyin == null ? "" : pinyin.toUpperCase(Locale.ROOT);
			contacts.add(c);
		}
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact a, Contact b) {
				boolean la = isLetter(a.sortKey), lb = isLetter(b.sortKey);
				// Keys starting with A–Z come before all others, and String.compareTo orders each
				// side. Because Collections.sort is stable, members with equal keys keep their
				// input order.
				if (la != lb) return la ? -1 : 1;
				return a.sortKey.compareTo(b.sortKey);
			}
		});
		return contacts;
	}
}
