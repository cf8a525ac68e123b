/*
 * Lets the user list, add and edit the store's member groups, each with a name and a discount, and
 * switch the store's discount type on or off. Each action builds a StoreGroupHttpInterface with
 * the shared handler and a request code: 1 loads, 3 edits, 4 adds and 5 switches. The handler's
 * switch reads the HttpResult for that code and updates the list, the local StoreGroupDao copy and
 * the switch image. Code 2 deletes, and the handler is also given to GroupAdapter. The dialog, the
 * button and row listeners and the handler share selectedGroup and the two pending fields.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.StoreGroupDao;
import app.net.StoreGroupHttpInterface;
import app.model2.StoreGroup;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GroupAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理分组界面
 */
public class MemberGroupActivity extends BaseActivity2 {

	private TitleBar2 titleBar = null;

	private Context context;

	private LinearLayout loadingView;

	/**
	 * 选择的分组
	 */
	private StoreGroup selectedGroup;

	/**
	 * 编辑中等待服务器确认的名称和折扣
	 */
	private String pendingGroupName;

	private double pendingDiscount;

	/**
	 * Backing list for the rows. The server reply to code 1 refills it, and codes 2 and 4 change
	 * it in place before notifying the adapter.
	 */
	private ArrayList<StoreGroup> groups = new ArrayList<StoreGroup>();

	private GroupAdapter groupAdapter;

	private ListView groupListView;

	private TextView addButton;

	private ImageView switchImage;

	/**
	 * The request code a StoreGroupHttpInterface was built with comes back as msg.what. The server
	 * reply is the HttpResult stored under "result" in the message data.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hidden before the switch, so the spinner goes away for every code, on failure as
			// well as on success.
			loadingView.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			HttpResult result = (HttpResult) bundle
					.getSerializable("result");
			JSONArray groupsjArray = null;
			switch (msg.what) {
			case 1:
				if (result.isSuccess()) {
					try {
						JSONObject responJObject = result.getJson();

						groupsjArray = responJObject.getJSONArray("datas");

						// The list is cleared only after "datas" has been read as an array, so a
						// reply without that array throws first and keeps the old rows.
						groups.clear();

						for (int i = 0; i < groupsjArray.length(); i++) {
							JSONObject groupJsonObject = (JSONObject) groupsjArray
									.get(i);
							
							StoreGroup groupBean = new StoreGroup(groupJsonObject);

							groups.add(groupBean);
						}
						
						groupAdapter.setGroups(groups);
						groupAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (result.isSuccess()) {
					// None of this activity's own methods start code 2, but the handler is passed
					// to GroupAdapter. The group removed is the adapter's selected group, which is
					// then deleted from local storage by its groupId.
					StoreGroup deleteGroup = groupAdapter
							.getSelectedGroup();
					groups.remove(deleteGroup);
					groupAdapter.notifyDataSetChanged();
					
					StoreGroupDao.getInstance()
					.deleteStoreGroup(deleteGroup.groupId);

					Toast.makeText(context, "删除成功！", Toast.LENGTH_LONG)
							.show();
					
					// Sends event 202 to all roles of the current store and then fires the local
					// update intent, the same pair case 3 sends after an edit.
					XunXinBizApplication
					.sendBroadcastBean(
							String.valueOf(AppSettings
									.getInstance()
									.getStoreId()),
							BroadcastBean.RoleType.all,
							202,
							"代理分组");
					
					Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					sendBroadcast(intent);
				} else {
					Toast.makeText(context, "删除失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 3:
				if (result.isSuccess()) {
					// The new name and discount are written into selectedGroup only once the
					// server accepts them, then saved and redrawn.
					selectedGroup.groupName = pendingGroupName;
					selectedGroup.discount = pendingDiscount;
					StoreGroupDao.getInstance().updateStoreGroup(
							selectedGroup);
					groupAdapter.notifyDataSetChanged();
					
					XunXinBizApplication
					.sendBroadcastBean(
							String.valueOf(AppSettings
									.getInstance()
									.getStoreId()),
							BroadcastBean.RoleType.all,
							202,
							"代理分组");
					
					Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					sendBroadcast(intent);

					Toast.makeText(context, "修改成功！", Toast.LENGTH_LONG)
							.show();

				} else {

					Toast.makeText(context, "修改失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 5:
				if (result.isSuccess()) {
					JSONObject responJObject = result.getJson();

					try {
						// "datas" holds the type the server now has. "1" stores "1" and shows the
						// open image, and any other value stores "0". The preference therefore
						// follows the server, not the tap.
						if (responJObject.getString("datas").equalsIgnoreCase(
								"1")) {
							StorePrefs.getInstance().setDiscountType("1");
							switchImage
									.setBackgroundResource(R.drawable.xunxin_open);
						} else {
							StorePrefs.getInstance().setDiscountType("0");
							switchImage
									.setBackgroundResource(R.drawable.xunxin_close);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {

					Toast.makeText(context, "修改失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 4:
				if (result.isSuccess()) {

					try {
						JSONObject json = result.getJson();
						// For an add, "datas" holds the new group's id. It is set on
						// selectedGroup, which the dialog already filled, and only then is the
						// group appended to the list.
						int groupid = json.getInt("datas");
						selectedGroup.groupId = groupid;
						groups.add(selectedGroup);
						groupAdapter.notifyDataSetChanged();

						Toast.makeText(context, "添加成功！", Toast.LENGTH_LONG)
								.show();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					Toast.makeText(context, "添加失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			}

		}
	};

	/**
	 * 添加或编辑分组
	 */
	private void showGroupDialog(final boolean isAdd) {
		// With isAdd true, selectedGroup must be the fresh StoreGroup made by the add button. With
		// false, it is the tapped row. The OK button only starts the request, and the handler
		// answers it under code 4 or 3.
		ContextThemeWrapper ctw = new ContextThemeWrapper(context,
				R.style.AppBaseTheme);
		View dialogContentView = LayoutInflater.from(context).inflate(
				R.layout.agentgroup_dialog, null);
		TextView titleTextView = (TextView) dialogContentView
				.findViewById(R.id.title_tv);
		final EditText groupNameEditText = (EditText) dialogContentView
				.findViewById(R.id.group_name);
		final EditText discountEditText = (EditText) dialogContentView
				.findViewById(R.id.discount);
		if (isAdd) {
			titleTextView.setText("添加分组");
			groupNameEditText.setText("");
			discountEditText.setText("");
		} else {
			titleTextView.setText("编辑分组");
			groupNameEditText.setText(selectedGroup.groupName);
			// The double is shown in Java text form, so a discount of 9 appears as "9.0" and 8.5
			// as "8.5".
			discountEditText.setText("" + selectedGroup.discount);
		}
		new AlertDialog.Builder(ctw)
				.setView(dialogContentView)

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// The dialog is dismissed before validating, so a rejected entry also
						// closes it and the toast is the only feedback.
						dialog.dismiss();

						String groupName;
						double discount;
						try {
							groupName = groupNameEditText
									.getText().toString().trim();
							// An empty field, or text such as "abc", throws NumberFormatException
							// and ends here with the format toast.
							discount = Double
									.parseDouble(discountEditText
											.getText().toString());
						} catch (NumberFormatException e) {

							Toast.makeText(context, "折扣格式错误！",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
							return;
						}

						// Accepted range is (0, 10]: 0 and 10.5 are refused, while 0.5 and 10
						// pass. This check runs before the name check, so when both are wrong only
						// the discount toast appears.
						if (discount <= 0
								|| discount > 10) {

							Toast.makeText(context, "折扣必须在0和10之间！",
									Toast.LENGTH_LONG).show();
							return;
						}

						// The name was trimmed above, so a name of only spaces counts as empty.
						if (TextUtils.isEmpty(groupName)) {

							Toast.makeText(context, "分组名称不能为空！",
									Toast.LENGTH_LONG).show();
							return;
						}
						loadingView.setVisibility(View.VISIBLE);
						// An add writes the values straight into selectedGroup because it is not
						// in the list yet. An edit parks them in the pending fields, so the shown
						// row stays unchanged if the server refuses.
						if (isAdd) {
							selectedGroup.groupName = groupName;
							selectedGroup.discount = discount;
							StoreGroupHttpInterface storeGroupHttpInterface = new StoreGroupHttpInterface(
									context, handler, 4);

							storeGroupHttpInterface.addGroup(selectedGroup.groupName,
									selectedGroup.discount);
						} else {
							pendingGroupName = groupName;
							pendingDiscount = discount;
							StoreGroupHttpInterface storeGroupHttpInterface = new StoreGroupHttpInterface(
									context, handler, 3);

							storeGroupHttpInterface.updateGroup(
									selectedGroup.groupId,
									groupName,
									discount);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	private void initTitleBar() {
		titleBar = getTitleBar();
		titleBar.setTitle("代理商设置", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViews() {

		switchImage = (ImageView) findViewById(R.id.open_near_img);

		// The image starts from the stored discount type, where "1" means open and anything else
		// means closed.
		if (StorePrefs.getInstance().getDiscountType().equalsIgnoreCase("1")) {
			switchImage.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			switchImage.setBackgroundResource(R.drawable.xunxin_close);
		}

		switchImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap asks the server for the opposite of the stored type. The preference and
				// the image change only when code 5 is handled.
				String discount = StorePrefs.getInstance().getDiscountType();

				if (discount.equalsIgnoreCase("1")) {
					StoreGroupHttpInterface storeGroupHttpInterface = new StoreGroupHttpInterface(
							context, handler, 5);

					storeGroupHttpInterface.updateDiscountType("0");
				} else {
					StoreGroupHttpInterface storeGroupHttpInterface = new StoreGroupHttpInterface(
							context, handler, 5);

					storeGroupHttpInterface.updateDiscountType("1");
				}
			}
		});

		loadingView = (LinearLayout) findViewById(R.id.xunxin_waiting);
		groupListView = (ListView) findViewById(R.id.agentlist);
		addButton = (TextView) findViewById(R.id.addagent);
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A new StoreGroup on each tap, so the add dialog fills an object that code 4 can
				// append without touching existing rows.
				selectedGroup = new StoreGroup();
				showGroupDialog(true);
			}
		});

		// The adapter gets the same handler, so messages it posts reach the switch above.
		groupAdapter = new GroupAdapter(context, handler);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes groups directly, and that entry becomes the group
				// the edit dialog and code 3 work on.
				selectedGroup = groups.get(position);
				showGroupDialog(false);
			}
		});
	}

	private void loadGroups() {
		loadingView.setVisibility(View.VISIBLE);
		StoreGroupHttpInterface storeGroupHttpInterface = new StoreGroupHttpInterface(
				context, handler, 1);
		storeGroupHttpInterface.syncStoreGroups();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.member_group_activity);

		// Must be set before initViews and loadGroups, which pass it to the adapter and the HTTP
		// interfaces.
		context = this;

		initTitleBar();

		initViews();

		loadGroups();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops queued messages for all five codes, so none reaches the switch, which touches
		// views, after the activity is destroyed.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(5);
		handler.removeMessages(4);
	}
}
