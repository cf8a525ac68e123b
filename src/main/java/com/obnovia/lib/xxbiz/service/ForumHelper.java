package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Member;
import app.net.MemberHttpInterface;

public class ForumHelper {

	public ForumHelper(Context context) {
		this.context = context;
	}

	public ForumHelper(Context context, Handler handler, int what) {
		this.context = context;
		this.handler = handler;
		this.mode = what;
	}

	public Context context;

	/**
	 * The client is created by the first send call and shared by every method. The handler and
	 * mode come from the constructor and default to null and 0.
	 */
	public MemberHttpInterface client = null;
	private Handler handler = null;
	private int mode = 0;

	/**
	 * The arguments reach deleteStoreMember in the order to, from, count, the reverse of this
	 * method's order.
	 */
	public void moveItem(int from, int to, int count) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.deleteStoreMember(to, from, count);
	}

	public void sendRecord(Member member, int index) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.updateStoreMember(member, index);
	}

	public void sendText(String jsonArray) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncChangedMembers(jsonArray);
	}

	public void sendTag(String jsonArray) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncMembers(jsonArray);
	}
	public void sendComment(String jsonArray) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncStoreMembers(jsonArray);
	}
}
