/*
 * Sends notice requests (add, update, delete, and a paged versioned sync) and mirrors each
 * successful reply into the local notice table in onResult. A sync page deletes the ids in ditems
 * and stores the citems notices. It then either requests the next page from the returned version
 * or, on the last page, saves that version under "notice". The download notice is broadcast at the
 * end of every sync reply, whether it succeeded, failed or chained another page. Every reply is
 * then passed on through sendResult.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.NoticeBroadcaster;
import app.db.dao.NoticeDao;
import app.db.dao.VersionDao;
import app.model2.Notice;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class NoticeHttpInterface extends ResultDispatcher implements
		ResultCallback {

	public NoticeHttpInterface(Context context, Handler handler, int requestId) {
		super(context, handler, requestId);
	}

	private boolean saveNotice(JSONObject result) throws JSONException {
		NoticeDao noticeDao = NoticeDao.getInstance();
		List<Notice> notices = new ArrayList<Notice>();
		Notice notice = new Notice(result);
		notices.add(notice);
		noticeDao.insertNotices(notices);

		return true;
	}

	/**
	 * Here citems is read as one comma-separated string, not an array: "4,9,12" becomes the ids
	 * {"4","9","12"}.
	 */
	private boolean deleteNotices(JSONObject result) throws JSONException {
		String notice_ids = result.getString("citems");
		String idArr[] = notice_ids.split(",");
		NoticeDao noticeDao = NoticeDao.getInstance();
		noticeDao.deleteNotices(idArr);

		return true;
	}

	/**
	 * Deletes come before writes, and the changed notices go to updateNotices rather than
	 * insertNotices. A missing ditems or citems key throws, which ends the reply's handling in the
	 * catch blocks.
	 */
	private boolean syncNotices(JSONObject result) throws JSONException {
		NoticeDao noticeDao = NoticeDao.getInstance();
		JSONArray dependitems = result.getJSONArray("ditems");
		String[] idArr = new String[dependitems.length()];
		for (int i = 0; i < dependitems.length(); i++) {
			idArr[i] = dependitems.getString(i);
		}
		noticeDao.deleteNotices(idArr);

		ArrayList<Notice> insertNotices = new ArrayList<Notice>();
		JSONArray changeditems = result.getJSONArray("citems");
		for (int i = 0; i < changeditems.length(); i++) {
			JSONObject object = changeditems.getJSONObject(i);
			Notice notice = new Notice(object);
			insertNotices.add(notice);
		}
		noticeDao.updateNotices(insertNotices);
		return true;
	}

	private boolean updateNotice(JSONObject result) throws JSONException {
		NoticeDao noticeDao = NoticeDao.getInstance();
		Notice updateNotice = new Notice(result);
		noticeDao.updateNotice(updateNotice);

		return true;
	}

	public void requestSyncNotices(String version) {
		try {
			System.out.println("notice开始发送" + version);
			String url = "act=notice&op=syncdata";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("version", version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike requestSyncNotices, the three single-notice requests have no try/catch, so an
	 * exception while building or starting the request reaches the caller.
	 */
	public void requestAddNotice(String message) {
		String url = "act=notice&op=addnotice";
		ApiRequest request = new ApiRequest(url, this, null);
		request.addParam("content", message);
		request.start();
	}

	public void requestUpdateNotice(String message) {
		String url = "act=notice&op=update";
		ApiRequest request = new ApiRequest(url, this, null);
		request.addParam("content", message);
		request.start();
	}

	public void requestDeleteNotice(String message) {
		String url = "act=notice&op=delete";
		ApiRequest request = new ApiRequest(url, this, null);
		request.addParam("content", message);
		request.start();
	}

	@Override
	public void onResult(String action, Object data, HttpResult response) {
		Bundle bundle = new Bundle();
		// only set for non-sync requests, so a sync request always ends with the download notice
		boolean isFinished = false;
		boolean isSuccess = false;
		try {
			// Every action needs datas to be present; if it is missing, the JSONException skips
			// all branches and no local change is made.
			if (response.isSuccess()) {
				JSONObject ret = response.getJson();
				JSONObject result = ret.getJSONObject("datas");
				System.out.println("notice数据来了" + ret.toString());
				if ("act=notice&op=syncdata" == action) {
					if (syncNotices(result)) {
						String versionStr = ret.getString("version");
						boolean hasmore = ret.getBoolean("hasmore");
						// A page with more data chains the next request without saving the
						// version; the version is saved only on the last page.
						if (hasmore) {
							System.out.println("version=" + versionStr);
							System.out.println("还有下一页");
							requestSyncNotices(versionStr);
						} else {
							System.out.println("保存最大版本号");
							VersionDao.getInstance().saveVersion(
									"notice",
									ret.getString("version"));
							NoticeBroadcaster.getInstance().sendDownNotice();
						}
					} else {
						Log.v("NoticeHttpInterface", "操作数据库失败");
					}
				} else if ("act=notice&op=update" == action) {
					if (!updateNotice(result)) {
						Log.v("NoticeHttpInterface", "操作数据库失败");
					}
				} else if ("act=notice&op=addnotice" == action) {
					if (!saveNotice(result)) {
						Log.v("NoticeHttpInterface", "操作数据库失败");
					}
				} else if ("act=notice&op=delete" == action) {
					if (!deleteNotices(result)) {
						Log.v("NoticeHttpInterface", "操作数据库失败");
					}
				}
				isSuccess = true;
			}
			if (response.code == -1 && "act=notice&op=syncdata" == action) {
				isSuccess = false;
			}
			if ("act=notice&op=syncdata" != action) {
				isFinished = isSuccess;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if ("act=notice&op=syncdata" != action) {
				isFinished = isSuccess;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if ("act=notice&op=syncdata" != action) {
				isFinished = isSuccess;
			}
		}

		// Runs for every sync reply: a page that chained another request, a failed or code -1
		// reply, and a last page that already broadcast above.
		if (!isFinished && "act=notice&op=syncdata" == action)
			NoticeBroadcaster.getInstance().sendDownNotice();
		sendResult(bundle, response);
	}

}
