/*
 * Sends member-group requests: the group list, a member's statistics form, one partner's details,
 * and an update to a partner's group and remark. Every reply, whatever its action or outcome, goes
 * to sendResult with an empty bundle; nothing is parsed or stored locally.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class MemberGroupHttpInterface extends ResultDispatcher implements
		ResultCallback {

	public MemberGroupHttpInterface(Context context, Handler handler,
			int requestId) {
		super(context, handler, requestId);
	}

	public void fetchGroups() {// 获取分组信息
		try {
			String url = "act=membergroup&op=getdata";
			ApiRequest request = new ApiRequest(url, this, null);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fetchMemberForm(int id) {// 获取会员中心统计表
		try {
			String url = "act=Membergroup&op=getMemberFormData";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("member_id", String.valueOf(id));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fetchPartnerInfo(int mid, int sid) {// 获取合作伙伴信息
		try {
			String url = "act=membergroup&op=partnerinfo";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("mid", String.valueOf(mid));
			request.addParam("sid", String.valueOf(sid));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * All five values travel as string parameters, so an int such as through=1 arrives as "1"; a
	 * failure while building the request is only printed.
	 */
	public void updatePartnerGroup(int id, int group_id, String group_name,
			String member_name, int through) {// 修改合作伙伴分组信息、备注
		try {
			String url = "act=membergroup&op=updatepartnergroup";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("id", String.valueOf(id));
			request.addParam("group_id", String.valueOf(group_id));
			request.addParam("group_name", group_name);
			request.addParam("member_name", member_name);
			request.addParam("through", String.valueOf(through));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The bundle carries no data, so interpreting the reply is left to whoever receives it through
	 * sendResult.
	 */
	@Override
	public void onResult(String action, Object data, HttpResult response) {
		Bundle bundle = new Bundle();
		sendResult(bundle, response);
	}

}
