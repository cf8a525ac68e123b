/*
 * Sends member requests and keeps three local member tables in step with the server through
 * onResult, which branches on the reply's action. Each of the three syncs (basic info, store
 * members and changed members) deletes the ids in ditems and stores the citems objects. It then
 * saves the returned version under its own key and, when hasmore is set, requests the next page
 * from that version. Edits such as a store-member update are written to the local database only
 * after the server reports success, using the member kept in a static pending field. Every reply,
 * successful or not, ends in sendResult.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.broadcast.ContextBroadcaster;
import app.db.dao.MemberDao;
import app.db.dao.VersionDao;
import app.model2.Member;
import app.model2.MemberInfo;
import app.model2.MemberLocation;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.util.Md5Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberHttpInterface extends ResultDispatcher implements
		ResultCallback {

	// 记存本次提交修改的基本信息、商铺会员信息、会员变动信息（确定提交后再写入数据库）
	private static MemberInfo pendingMemberInfo; // 待提交修改的会员基本信息
	/**
	 * Static, so shared by every instance; each update_storemember reply sets it back to the member
	 * of its own request before the commit.
	 */
	private static Member pendingStoreMember; // 待提交修改的商铺会员信息
	/**
	 * Read only by saveMemberItem when an update_changemember reply succeeds; because it is
	 * static, every instance shares it.
	 */
	private static MemberLocation pendingMemberItem; // 待提交修改的变动信息

	public MemberHttpInterface(Context context, Handler handler, int requestId) {
		super(context, handler, requestId);
	}

	public void updateMemberGroup(int id, int group_id) {
		try {
			String url = "act=members&op=update_group";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("member_id", String.valueOf(id));
			request.addParam("group_id", String.valueOf(group_id));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Either list may be absent, since optJSONArray returns null. A non-numeric id in ditems
	 * throws after the earlier deletions have run and skips all inserts. The error is only
	 * printed, so onResult still stores the page's version.
	 */
	private void saveStoreMembers(JSONObject items) {// 保存所有商铺会员
		try {
			ArrayList<Member> MemberSetList = new ArrayList<Member>();
			MemberDao memberDao = MemberDao.getInstance();
			JSONArray ditems = items.optJSONArray("ditems");

			if (ditems != null)
				for (int i = 0; i < ditems.length(); i++) {
					int delmid = ditems.getInt(i);
					memberDao.deleteStoreMember(delmid);
				}

			JSONArray citems = items.optJSONArray("citems");

			if (citems != null) {
				for (int i = 0; i < citems.length(); i++) {
					JSONObject object = citems.getJSONObject(i);
					Member tmpMember = new Member(object);
					MemberSetList.add(tmpMember);

				}
				// The whole page goes to the DAO in one call, and only when citems is present.
				memberDao.syncStoreMembers(MemberSetList); // 保存同步的商铺会员信息

			}
		} catch (JSONException e) {
			System.out.println("同步商铺会员信息返回数据错误！");
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same delete-then-store pass as saveStoreMembers, applied to basic member info
	 * through deleteMember and syncMembers.
	 */
	private void saveMembers(JSONObject items) {
		try {
			ArrayList<MemberInfo> MemberSetList = new ArrayList<MemberInfo>();
			MemberDao memberDao = MemberDao.getInstance();
			JSONArray ditems = items.optJSONArray("ditems");

			if (ditems != null)
				for (int i = 0; i < ditems.length(); i++) {
					int delmid = ditems.getInt(i);
					memberDao.deleteMember(delmid);
				}

			JSONArray citems = items.optJSONArray("citems");

			if (citems != null) {
				for (int i = 0; i < citems.length(); i++) {
					JSONObject object = citems.getJSONObject(i);
					MemberInfo tmpMember = new MemberInfo(object);
					MemberSetList.add(tmpMember);

				}
				memberDao.syncMembers(MemberSetList); // 保存同步的会员信息

			}
		} catch (JSONException e) {
			System.out.println("同步会员基本信息返回数据错误！");
			e.printStackTrace();
		}
	}

	public void syncMembers(String version) { // 同步会员基本信息
		try {
			String url = "act=members&op=syn_member";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("version", version);
			System.out.println("synmember_version==" + version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void syncStoreMembers(String version) {// 同步商铺会员信息
		try {
			String url = "act=members&op=syn_storemember";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("version", version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply callback captures the member; on a successful update_storemember reply, onResult
	 * calls commitStoreMember, which writes that member to the local store-member table.
	 */
	public void updateStoreMember(final Member member, int del) {// 修改商铺会员信息
		try {
			pendingStoreMember = member;
			String url = "act=members&op=update_storemember";
			// The wrapper callback still routes through this instance's onResult, so the reply
			// gets the usual commit and sendResult handling.
			ApiRequest request = new ApiRequest(url, new ResultCallback() {
				@Override
				public void onResult(String action, Object data, HttpResult response) {
					pendingStoreMember = member;
					MemberHttpInterface.this.onResult(action, data, response);
				}
			}, null);
			JSONObject object = new JSONObject();
			object.put("member_id", member.memberId);
			object.put("othername", member.otherName);
			object.put("othertel", member.otherTel);
			object.put("remarks", member.remarks);
			object.put("remarks_pic", member.remarksPic);
			object.put("sum_score", member.sumScore);
			object.put("level", member.level);
			object.put("confirm", member.confirmed);
			object.put("address", member.address);
			object.put("latitude", member.latitude);
			object.put("longitude", member.longitude);
			// Only del == 1 adds shield=0 and isdelete=0 to the payload; any other value leaves
			// both keys out.
			if (del == 1) {
				object.put("shield", 0);
				object.put("isdelete", 0);
			}
			request.addParam("storemember", object.toString());
			System.out.println("updatestoremember:" + object.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void commitStoreMember() { // 提交修改 商铺会员信息
		MemberDao memberDao = MemberDao.getInstance();
		memberDao.updateStoreMember(pendingStoreMember);
	}

	/**
	 * Clears pendingMemberInfo, so the update_memberpass branch of onResult finds nothing pending
	 * and makes no local write.
	 */
	public void updateMemberPassword(int id, String password) { // 修改会员密码
		try {
			pendingMemberInfo = null;
			String url = "act=members&op=update_memberpass";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("is_md5", "1");
			request.addParam("member_id", String.valueOf(id));
			// The password travels as its MD5 digest, with is_md5 set to "1" alongside it.
			request.addParam("member_passwd", Md5Util.md5(password));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void syncChangedMembers(String version) { // 同步会员变动信息
		try {
			String url = "act=members&op=syn_changemember";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("version", version);
			System.out.println("synchangemember_version==" + version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same pass again for changed-member records through deleteChangeMember and
	 * syncChangeMembers.
	 */
	private void saveChangedMembers(JSONObject items) {
		try {
			ArrayList<MemberLocation> MemberSetList = new ArrayList<MemberLocation>();
			MemberDao memberDao = MemberDao.getInstance();
			JSONArray ditems = items.optJSONArray("ditems");
			if (ditems != null)
				for (int i = 0; i < ditems.length(); i++) {
					int delmid = ditems.getInt(i);
					memberDao.deleteChangeMember(delmid);
				}
			JSONArray citems = items.optJSONArray("citems");

			if (citems != null) {
				for (int i = 0; i < citems.length(); i++) {
					JSONObject object = citems.getJSONObject(i);
					MemberLocation tmpMember = new MemberLocation(object);
					MemberSetList.add(tmpMember);
				}
				memberDao.syncChangeMembers(MemberSetList); // 保存同步的会员变动信息
			}
		} catch (JSONException e) {
			System.out.println("同步会员常变信息返回数据错误！");
			e.printStackTrace();
		}
	}

	private void saveMemberItem() { // 提交修改会员变动信息
		MemberDao memberDao = MemberDao.getInstance();
		memberDao.saveChangeMember(pendingMemberItem);
	}

	/**
	 * Replies to this request and to deleteStoreMember match no branch in onResult, so nothing
	 * local changes; they only reach sendResult.
	 */
	public void removeStoreMember(int id, int sid) { // 从商铺会员中彻底删除
		try {
			String url = "act=members&op=del_smember";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("member_id", String.valueOf(id));
			request.addParam("storeid", String.valueOf(sid));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteStoreMember(int member_id, int storeId, int shield) {// 从商铺会员中屏蔽、删除会员
		try {
			String url = "act=members&op=delete_storemember";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("member_id", String.valueOf(member_id));
			request.addParam("storeid", String.valueOf(storeId));
			request.addParam("shield", String.valueOf(shield));
			System.out.println("delstoremember :store_id==" + storeId
					+ "member_id==" + member_id);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addStoreMember(JSONObject items) { // 保存返回的 商铺会员信息
		Member mem = new Member(items);
		MemberDao memberDao = MemberDao.getInstance();
		memberDao.insertStoreMember(mem);
	}

	@Override
	public void onResult(String action, Object data, HttpResult response) {
		Bundle bundle = new Bundle();
		try {
			ContextBroadcaster broadcaster;
			if (response.isSuccess()) {
				JSONObject ret = response.getJson();
				// The version is saved before hasmore is checked, so each page's version is stored
				// as soon as that page has been applied; DownMemberData goes out only after the
				// last page.
				if ("act=members&op=syn_member" == action) {// 会员基本信息同步
					JSONObject datas = ret.getJSONObject("datas");
					saveMembers(datas);
					String version = ret.getString("version");
					boolean hasmore = ret.getBoolean("hasmore");
					VersionDao.getInstance().saveVersion(
							"memberver", version);
					if (hasmore) {
						syncMembers(version);
						System.out.println("version=" + version);
						System.out.println("member还有下一页");
					} else {
						broadcaster = ContextBroadcaster.getInstance();
						broadcaster
								.sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
					}

				} else if ("act=members&op=update_memberpass" == action) { // 提交修改会员密码成功后，更新本地会员信息
					saveMemberInfo();
				} else if ("act=members&op=syn_changemember" == action) { // 同步会员变动信息
					JSONObject datas = ret.getJSONObject("datas");
					saveChangedMembers(datas);

					String version = ret.getString("version");
					boolean hasmore = ret.getBoolean("hasmore");
					VersionDao.getInstance().saveVersion(
							"cmemberver", version);
					// Unlike the basic-member sync, this branch broadcasts DownMemberData after
					// every page, including pages that request another.
					if (hasmore) {
						syncChangedMembers(version);
						System.out.println("version=" + version);
						System.out.println("changemember还有下一页");
					}
					broadcaster = ContextBroadcaster.getInstance();
					broadcaster
							.sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
				} else if ("act=members&op=update_changemember" == action) { // 修改会员变动信息成功后，修改本地数据库
					saveMemberItem();
				} else if ("act=members&op=syn_storemember" == action) { // 同步商铺会员信息
					JSONObject datas = ret.getJSONObject("datas");
					saveStoreMembers(datas);
					String version = ret.getString("version");
					boolean hasmore = ret.getBoolean("hasmore");
					VersionDao.getInstance().saveVersion(
							"smemberver", version);
					if (hasmore) {
						syncStoreMembers(version);
						System.out.println("version=" + version);
						System.out.println("storemember还有下一页");
					}
					// Also broadcasts after each page, as the changed-member branch does.
					broadcaster = ContextBroadcaster.getInstance();
					broadcaster
							.sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
				} else if ("act=members&op=update_storemember" == action) { // 提交修改
																			// 商铺会员信息
																			// 成功后，修改本地数据库
					commitStoreMember();
				} else if ("act=members&op=add_storemember" == action) { // 将新添加的商铺会员保存到数据库
					// Inserts the store member that the server returns in datas as a new local
					// row.
					JSONObject datas = ret.getJSONObject("datas");
					addStoreMember(datas);
				}
			} else if (response.code == -1) {
				// Only a syn_member reply with code -1 gets the DownMemberData broadcast here, so
				// listeners of the basic-member sync still hear when it stops; other failures send
				// nothing.
				if ("act=members&op=syn_member" == action) {
					broadcaster = ContextBroadcaster.getInstance();
					broadcaster
							.sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
				}
			}

		} catch (Exception e) {
			// Any exception, including a missing datas, version or hasmore key, ends the branch at
			// that point but still falls through to sendResult.
			e.printStackTrace();
		}
		sendResult(bundle, response);
	}

	/**
	 * Writes only when a MemberInfo is pending; when the field is null, the method does nothing.
	 */
	private void saveMemberInfo() {
		if (pendingMemberInfo != null) {
			MemberDao memberDao = MemberDao.getInstance();
			memberDao.updateMember(pendingMemberInfo);
		}
	}

}
