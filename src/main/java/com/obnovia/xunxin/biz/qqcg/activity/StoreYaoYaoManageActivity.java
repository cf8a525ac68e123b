/*
 * Lets a store manage its shake-prize settings (expected daily participants, shakes per person and
 * a win switch) and browse its prize list. Each setting goes to the server through
 * StoreHttpInterface under a request code: 103 for the first load, 100 for people, 101 for times
 * and 102 for the switch. Every reply comes back on the shared handler, which hides the loading
 * layer and then updates the matching text or icon. The dialogs and the switch write prizePeople,
 * prizeTimes and prizeSwitch before sending, and the handler renders from those fields. The prize
 * list comes from PresentDao and is reloaded in the background by LoadPrizeTask when either
 * refresh broadcast arrives.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Present;
import app.net.StoreHttpInterface;
import app.db.dao.PresentDao;
import app.net.result.HttpResult;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PresentListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇摇管理(商家使用)
 */
public class StoreYaoYaoManageActivity extends BaseActivity2 implements OnClickListener {
	private TitleBar2 titleBar = null;		//标题栏
	
	private ListView prizeListView; //摇摇奖管理(奖品列表)
	private LinearLayout emptyLayout;//没有奖品显示的文字
	private PresentListAdapter prizeAdapter;
	/**
	 * Set from the server on load (103) or from the dialog input before the update is sent; case
	 * 100 renders its text from this value.
	 */
	private int prizePeople = 0; //预计活动人数
	/**
	 * Like prizePeople: set before the request with code 101 and rendered by handler case 101.
	 */
	private int prizeTimes = 0; //摇奖次数
	/**
	 * 0 shows the closed icon and any other value shows the open icon; it is flipped before the
	 * request and flipped back if the server rejects it.
	 */
	private int prizeSwitch = 0;; //中奖开关
	/**
	 * Item clicks read this list by position, so it must hold the same list the adapter shows;
	 * LoadPrizeTask replaces both together.
	 */
	private List<Present> prizes; 
	private LinearLayout progressLayout; //进度层布局
	
	private TextView activityEditText, numberEditText; //编辑活动人数和编辑摇奖次数
	private ImageView switchImage; //摇奖点击开关
	private TextView dailyPeopleText, dailyTimesText; //预计活动人数, 摇奖次数
	
	private ActionPopupWindow popupMenu; //头部右边管理事件
	private RelativeLayout titleLayout;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.yaoyao_activity);//摇摇管理页面|最新摇摇奖品管理【商家】

		titleLayout = (RelativeLayout) findViewById(R.id.title);
		titleBar = getTitleBar();
		titleBar.setTitle("摇摇管理", Color.rgb(255, 255, 255)); //摇摇管理
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The popup position depends on the measured title height, so it is recomputed just before
		// each show rather than once in onCreate.
		titleBar.setRightButton(R.drawable.title_top_rightmore, new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				updatePopupPosition();
				popupMenu.setAnimationStyle(R.style.popupanimation);
				popupMenu.show(paramView);
				popupMenu.update();
			}
		});
		initViews();
	}
	
	
	/**
	 * 更新弹出菜单的位置
	 */
	public void updatePopupPosition() {
		Rect localRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		int i = localRect.top;
		// Converts 50 dp to pixels with rounding, e.g. density 2.0 gives 100.5, which truncates to
		// 100 px of horizontal offset.
		int i2 = (int) (50.0F * getResources().getDisplayMetrics().density + 0.5F);
		popupMenu.offsetX = i2;
		// Top of the visible frame plus the title height, e.g. 48 + 96 = 144 px, places the menu
		// just below the title bar.
		popupMenu.offsetY = (i + titleLayout.getHeight());
	}
	
	private void initViews(){
		// -2 is the WRAP_CONTENT value, so the popup sizes itself to its items.
		popupMenu = new ActionPopupWindow(this, -2, -2);
		//新增礼品	|	新增礼券
		popupMenu.addItem(new MenuItem(this, "新增礼品"));
		popupMenu.addItem(new MenuItem(this, "新增礼券"));
		popupMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
			public void onMenuItemClick(MenuItem arg0, int arg1) {
				// arg1 is the item index in the order added above: 0 opens the add-gift screen and
				// 1 opens the add-coupon screen.
				if(arg1 == 0){
					Intent intent = new Intent();
					intent.setClass(StoreYaoYaoManageActivity.this, AddPrizeActivity.class);
					startActivity(intent);
				}else if(arg1 == 1){
					Intent intent = new Intent();
					intent.setClass(StoreYaoYaoManageActivity.this, AddPrizeCouponsActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		progressLayout = this.getLoadingLayout();
		// Shown before the 103 request; the handler hides it on any reply, success or failure.
		progressLayout.setVisibility(View.VISIBLE);
		new StoreHttpInterface(this, handler, 103).requestYaoyao();//请求对应摇摇奖券信息
		
		prizeAdapter = new PresentListAdapter(this);
		prizeListView = (ListView) findViewById(R.id.present_listview);
		emptyLayout = (LinearLayout) this.findViewById(R.id.nodata_ly);
		
		activityEditText = (TextView) findViewById(R.id.huodong_editor_tv);
		activityEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPeopleDialog(); //设置活动人数对话框
			}
		});
		
		numberEditText = (TextView) findViewById(R.id.yaoyao_editornum_tv);
		numberEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTimesDialog(); // 设置摇奖次数对话框
			}
		});
		
		switchImage = (ImageView) findViewById(R.id.present_onoff_iv);
		switchImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressLayout.setVisibility(View.VISIBLE);
				// Flips the local state first and sends the new value, e.g. 0 becomes 1 and "1" is
				// sent; on failure, handler case 102 restores 0.
				if (prizeSwitch == 0) {
					prizeSwitch = 1;
					new StoreHttpInterface(StoreYaoYaoManageActivity.this, handler, 102).updateStoreField("prize_mswitch", String.valueOf(prizeSwitch));		
				} else {
					prizeSwitch = 0;
					new StoreHttpInterface(StoreYaoYaoManageActivity.this, handler, 102).updateStoreField("prize_mswitch", String.valueOf(prizeSwitch));
				}
			}
		});
		
		dailyPeopleText = (TextView) findViewById(R.id.huodong_text_tv);
		dailyTimesText = (TextView) findViewById(R.id.yaoyao_text_tv);
		
		/*刷新广播*/
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");//下载礼品
		// Registered here and unregistered in onDestroy; the two calls must stay paired for this
		// activity's lifetime.
		this.registerReceiver(refreshReceiver, intentFilter);	
		
		prizes = new ArrayList<Present>();
		// The first load runs synchronously during setup; later refreshes go through LoadPrizeTask
		// off the main thread.
		prizes = PresentDao.getInstance().listPresentsType13();//加载奖品列表
		prizeAdapter.setPresentList(prizes);
		prizeListView.setAdapter(prizeAdapter);
		prizeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// Type 1 opens the gift detail and type 3 opens the coupon editor, each passing
				// the Present as the Serializable extra "presentBean"; any other type does
				// nothing.
				if (prizes.get(pos).type == 1) {//礼品详情
					Intent intent = new Intent();
					intent.setClass(StoreYaoYaoManageActivity.this, LookPrizeActivity.class);
					intent.putExtra("presentBean", (Serializable) prizes.get(pos));
					startActivity(intent);
				}else if(prizes.get(pos).type == 3) {//礼券详情
					Intent intent = new Intent();
					intent.setClass(StoreYaoYaoManageActivity.this, EditorPrizeCouponsActivity.class);
					intent.putExtra("presentBean", (Serializable) prizes.get(pos));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View arg0) {
	}
	
	//显示一个设置活动人数的对话框
	public void showPeopleDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "PersonAdressActivity", 4);
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.yaoyao_huodong_dialog, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.yaoyao_num_et);
		dialog.setView(textEntryView);
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				// Blank or whitespace-only input only shows a toast; the dialog is still dismissed
				// below.
				if (TextUtils.isEmpty(editText.getText().toString().trim())) {
					Toast.makeText(StoreYaoYaoManageActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
				} else {
					MediaUtils.hideKeyboard(StoreYaoYaoManageActivity.this);//隐藏输入法软键盘()
					progressLayout.setVisibility(View.VISIBLE);
					try {
						// Parsed before sending, so non-numeric or out-of-int-range text throws,
						// hides the loading layer and sends nothing. The trimmed text is what gets
						// sent, so "007" is held locally as 7 but sent as "007".
						prizePeople = Integer.valueOf(editText.getText().toString().trim());//根据用户输入数字新值
						new StoreHttpInterface(StoreYaoYaoManageActivity.this, handler, 100).updateStoreField("prize_people", editText.getText().toString().trim());
					} catch (NumberFormatException e) {
						progressLayout.setVisibility(View.GONE);
						Toast.makeText(StoreYaoYaoManageActivity.this, "数量格式不正确", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs on every path, including empty and invalid input, so the dialog never stays
				// open after confirm.
				dialog.dismiss();
			}
		}, "确定");
		dialog.setNegativeButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}

	// 显示一个设置摇奖次数的对话框
	public void showTimesDialog() {
		// Same flow as showPeopleDialog, but it writes prizeTimes and the field prize_numtimes
		// under request code 101.
		final ConfirmDialog dialog = new ConfirmDialog(this, "PersonAdressActivity", 4);
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.yaoyao_num_dialog, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.yaoyao_ci_et);
		dialog.setView(textEntryView);
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				if (TextUtils.isEmpty(editText.getText().toString().trim())) {
					Toast.makeText(StoreYaoYaoManageActivity.this, "数量不能为空", Toast.LENGTH_SHORT).show();
				} else {
					MediaUtils.hideKeyboard(StoreYaoYaoManageActivity.this);
					progressLayout.setVisibility(View.VISIBLE);
					try {
						prizeTimes = Integer.valueOf(editText.getText().toString().trim());//根据用户输入次数修改值
						new StoreHttpInterface(StoreYaoYaoManageActivity.this, handler, 101).updateStoreField("prize_numtimes", editText.getText().toString().trim());
					} catch (NumberFormatException e) {
						progressLayout.setVisibility(View.GONE);
						Toast.makeText(StoreYaoYaoManageActivity.this, "数量格式不正确", Toast.LENGTH_SHORT).show();
					}
				}
				dialog.dismiss();
			}
		}, "确定");
		dialog.setNegativeButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}
	
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every request code in this activity is expected to deliver an HttpResult under the
			// key "result".
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			// Hidden before dispatch so that any reply clears the loading layer, whatever its code
			// or outcome.
			progressLayout.setVisibility(View.GONE);//隐藏显示动画
			switch (msg.what) {
			case 103://摇摇奖品管理
				if(result.isSuccess()) {
					try {
						JSONArray array = result.getJson().getJSONArray("datas");
						// Only the first element of "datas" is read; an empty array or a missing
						// key throws JSONException and ends up in the toast below.
						JSONObject jsonObject = (JSONObject) array.get(0);
						Intent yaoyaointent = new Intent(); //摇摇
						yaoyaointent.setClass(StoreYaoYaoManageActivity.this,StoreYaoYaoManageActivity.class);
						prizePeople = jsonObject.getInt("prize_people"); //预计活动人数
						prizeTimes = jsonObject.getInt("prize_numtimes"); //摇摇次数
						prizeSwitch = jsonObject.getInt("prize_mswitch"); //中奖开关
						
						//设置页面显示
						refreshPrizeViews();
					} catch (JSONException e) {
						Toast.makeText(StoreYaoYaoManageActivity.this, "同步中奖设置解析出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(StoreYaoYaoManageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 100:// 预计活动人数
				if (result.isSuccess()) {
					// The text changes only on success and is built from the field already set by
					// the dialog.
					dailyPeopleText.setText("每日预计活动人数" + prizePeople + "人");
				} else {
					Toast.makeText(StoreYaoYaoManageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 101:// 摇奖次数
				if (result.isSuccess()) {
					dailyTimesText.setText("每日/每人控制摇奖" + prizeTimes + "次");
				} else {
					Toast.makeText(StoreYaoYaoManageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 102:// 摇摇开关
				if (result.isSuccess()) {
					if (prizeSwitch == 0) {
						switchImage.setBackgroundResource(R.drawable.xunxin_close);
					} else {
						switchImage.setBackgroundResource(R.drawable.xunxin_open);
					}
				} else {
					// Undoes the optimistic flip from the switch click so the state matches the
					// server again.
					prizeSwitch = (prizeSwitch == 0) ? 1 : 0;
					Toast.makeText(StoreYaoYaoManageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};
	
	//更新摇摇管理页面内容
	public void refreshPrizeViews() {
		// Uses the same text formats as handler cases 100 and 101, so the first load and later
		// edits display alike.
		dailyPeopleText.setText("每日预计活动人数" + prizePeople + "人");
		dailyTimesText.setText("每日/每人控制摇奖" + prizeTimes + "次");
		if (prizeSwitch == 0) {//开关开启|关闭
			switchImage.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			switchImage.setBackgroundResource(R.drawable.xunxin_open);
		}
	}
	
	/* 刷新礼品列表的广播 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// Both actions trigger the same full reload from PresentDao.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize")) {// 刷新礼品列表
				new LoadPrizeTask().execute(0);
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData")) {// 重新刷新礼品列表
				new LoadPrizeTask().execute(0);
			}
		}
	};
	
	/**
	 * Queries PresentDao in doInBackground and applies the result on the main thread in
	 * onPostExecute; the Integer argument is ignored.
	 */
	public class LoadPrizeTask extends AsyncTask<Integer, Integer, List<Present>> {
		@Override
		protected List<Present> doInBackground(Integer... paramArrayOfParams) {
			return PresentDao.getInstance().listPresentsType13();
		}

		protected void onPostExecute(List<Present> arg0) {
			super.onPostExecute(arg0);
			// A null or empty result shows the empty-state layout, and anything else hides it.
			if (arg0 == null||arg0.size()==0) {
				emptyLayout.setVisibility(View.VISIBLE);
			}else{
				emptyLayout.setVisibility(View.GONE);
			}
			// The field and the adapter are updated together so that click positions keep matching
			// the rows shown.
			prizes = arg0;
			prizeAdapter.setPresentList(prizes);
			prizeAdapter.notifyDataSetChanged();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in initViews.
		unregisterReceiver(refreshReceiver);
	};


	@Override
	protected void onResume() {
		super.onResume();
	}
}
