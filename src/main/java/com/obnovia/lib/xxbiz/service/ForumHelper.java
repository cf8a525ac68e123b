/*
 * Forwards store-member delete and update calls and member syncs to one MemberHttpInterface
 * client. The client is created on the first call with the context, handler and mode given at
 * construction, and reused afterwards. The one-argument constructor leaves handler null and mode
 * 0. Because client is public, a client assigned to it before the first call is used instead of a
 * new one.
 */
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

	public MemberHttpInterface client = null;
	private Handler handler = null;
	private int mode = 0;

	/**
	 * The arguments reach deleteStoreMember in the order memberId, storeId, shield, unlike this
	 * method's order.
	 */
	public void deleteStoreMember(int storeId, int memberId, int shield) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.deleteStoreMember(memberId, storeId, shield);
	}

	public void updateStoreMember(Member member, int del) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.updateStoreMember(member, del);
	}

	public void syncChangedMembers(String version) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncChangedMembers(version);
	}

	public void syncMembers(String version) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncMembers(version);
	}
	public void syncStoreMembers(String version) {
		if (client == null) {
			client = new MemberHttpInterface(context, handler, mode);
		}
		client.syncStoreMembers(version);
	}
}
