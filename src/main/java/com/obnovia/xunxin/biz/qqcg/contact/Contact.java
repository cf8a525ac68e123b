package com.obnovia.xunxin.biz.qqcg.contact;

/**
 * One row of the member tab's list: a store member with the name shown and the pinyin sort key
 * that orders the list and drives the alphabet bar.
 */
public class Contact {
	public int id;
	/** Account (jid) of the member. */
	public String name = "";
	/** Text shown: remark, else nickname, else account. */
	public String displayName = "";
	public String avatar = "";
	/** Upper-case pinyin of displayName; "#" group when it does not start with a letter. */
	public String sortKey = "";
}
