/*
 * Provides the screen where a store sets up its advertising placements: a near-store switch, five
 * banner slot switches, a multi-select industry list and a zone list. onCreate builds the views,
 * takes the AdPointPrefs from the intent when open_type is -1, and starts two background loads:
 * IndustryLoadTask fills the industry list and ZoneLoadTask fills the zone list. Every switch tap,
 * and each close of the industry list, first runs validateInput, which copies the current
 * selections into adPoint. It then calls showLoadingAndSave, which shows the loading layer and
 * submits adPoint through AdRequester with this handler and code 1. ActivityHandler case 1 hides
 * the loading layer and records success. The id lists in adPoint are strings with bars around each
 * id, such as "|3|7|".
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Area;
import app.model2.AdPointPrefs;
import app.model2.StoreType;
import app.db.dao.AdlmDao;
import app.db.dao.AreaDao;
import app.broadcast.StorePrefs;
import app.net.AdRequester;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.ComTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.StoreAreaAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdPointSetActivity extends BaseActivity2 implements OnClickListener {

	private Context context = null;
	/**
	 * Static so that the static adjustListHeight can convert its 150 per row into pixels; it is
	 * set in onCreate before any list is sized.
	 */
	private static float density;
	private AdPointPrefs adPoint = null;
	private ConfirmDialog loadingDialog = null;
	private LinearLayout goodsStoreLayout;
	private View loadingLayout;
	private RelativeLayout goodsLayout;
	private RelativeLayout chooseClassLayout;
	private ListView typeListView;
	private StoreAreaAdapter zoneAdapter;
	private ComTypeAdapter typeAdapter;
	private TextView confirmButton, chosenClassText;
	private TextView selectAllCheckbox;
	private RelativeLayout selectAllLayout;
	private ImageView typeArrow;
	private View goodsBackground;

	// 距离商铺开关
	private View nearSwitch;
	// 广告位1开关
	private ImageView pointSwitch1;
	// 广告位2开关
	private ImageView pointSwitch2;
	// 广告位3开关
	private ImageView pointSwitch3;
	// 广告位4开关
	private ImageView pointSwitch4;
	// 广告位5开关
	private ImageView pointSwitch5;
	// 专区列表
	private ListView zoneListView;
	// 无专区提示
	private TextView noZoneText;
	// 专区列表数据源
	private List<Area> zones;



	// 主消息处理器
	private ActivityHandler handler = new ActivityHandler(this);

	/**
	 * Static nested class holding only a weak reference, so a pending message does not keep a
	 * finished activity alive; each message is ignored once the activity has been collected.
	 */
	static class ActivityHandler extends Handler {

		/**
		 * 主Activity的弱引用
		 */
		WeakReference<AdPointSetActivity> activityRef;

		/**
		 * 构造
		 */
		ActivityHandler(AdPointSetActivity activity) {
			activityRef = new WeakReference<AdPointSetActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AdPointSetActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			HttpResult result;
			switch (msg.what) {
			// 投放结果事件
			case 1:
				// Case 1 expects the message data Bundle to hold a serializable HttpResult under
				// "result", which is what the code 1 passed to AdRequester in submitAdPoint is
				// matched against.
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// Only a success sets this flag; the back button reads it to decide whether to
					// open AdFlowListActivity when open_type was 1.
					activity.adSetSucceeded = true;
					activity.loadingLayout.setVisibility(View.GONE);
				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					// On failure the switch images already changed by the tap are not set back
					// here; only a message is shown.
					Toast.makeText(activity.context, "设置失败，" + result.message,
							Toast.LENGTH_SHORT).show();
				}

				break;

			case 2:
				// Case 2 repeats the checks of validateInput inline, using the activity itself as
				// the toast context, and then saves.
				activity.adPoint.myIndustry = "|"
						+ StorePrefs.getInstance().getStoreChildTypeId() + "|";
				if (TextUtils.isEmpty(activity.adPoint.industry)) {
					Toast.makeText(activity, "请至少选择一个可投放行业",
							Toast.LENGTH_SHORT).show();
					break;
				}
				activity.adPoint.zhuanquPlace = activity.zoneAdapter.getSelectedIds();
				activity.showLoadingAndSave();
				break;
			}
		}
	}

	/**
	 * Empty until IndustryLoadTask assigns it on its background thread, so getNameById returns ""
	 * for every id before that load finishes.
	 */
	private List<StoreType> industries = new ArrayList<StoreType>();

	/**
	 * Compares each loaded industry id with the numeric value of id and returns the first match's
	 * name, or "" when none matches; a non-numeric id makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private String getNameById(String id) {
		for (int i = 0; i < industries.size(); i++) {
			if (industries.get(i).id == Integer.valueOf(id)) {
				return industries.get(i).typeName;
			}
		}
		return "";
	}

	/**
	 * Builds the bar-delimited form stored in adPoint, for example ["3","7"] gives "|3|7|" and
	 * ["5"] gives "|5|"; an empty list gives "", which validateInput treats as no industry chosen.
	 */
	private String joinWithBars(List<String> list) {
		String result = "";
		for (int i = 0; i < list.size(); i++) {

			if (i == list.size() - 1) {
				result = result + "|" + list.get(i).toString() + "|";
			} else {
				result = result + "|" + list.get(i).toString();
			}
		}
		return result;
	}

	/**
	 * Commits the adapter's selection into adPoint.industry and the label before the hide
	 * animation starts. Because it then saves whenever validation passes, every close of the list,
	 * whether by confirm, the arrow, the background or the outer layout, sends a request.
	 */
	public void closeTypeList() {
		adPoint.industry = joinWithBars(typeAdapter.getSelectedIds());
		chosenClassText.setText(joinNames(typeAdapter.getSelectedIds()));
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.catslist_hide_st);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				goodsLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// The dimmed background is hidden as the animation starts, but the list layout is
				// only marked GONE when the animation ends, so it stays drawn while it slides out.
				goodsBackground.setVisibility(View.GONE);
			}
		});
		goodsLayout.startAnimation(animation);
		if (validateInput()) {
			showLoadingAndSave();
		}
	}

	/**
	 * Sets the list to a fixed height so it can sit inside the ScrollView without scrolling on its
	 * own. It uses 10 plus 150 dp per row plus one divider between rows: with density 2, three
	 * items and 1-pixel dividers that is 10 + 900 + 2 = 912 pixels. With no items the result is 10
	 * minus one divider height.
	 */
	public static void adjustListHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 10;
		for (int i = 0; i < adapter.getCount(); i++) {
			// The compound assignment narrows back to int on every step, so any fractional part of
			// 150 * density is dropped once per row.
			height += 150 * density;
		}
		android.view.ViewGroup.LayoutParams param = list.getLayoutParams();
		param.height = height
				+ (list.getDividerHeight() * (adapter.getCount() - 1));
		list.setLayoutParams(param);
	}

	/**
	 * Joins the display names with "、", for example ids 3 and 7 become name3、name7; unknown ids
	 * add an empty name.
	 */
	private String joinNames(List<String> list) {
		String result = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				result = result + getNameById(list.get(0).toString());
			} else {
				result = result + "、" + getNameById(list.get(i).toString());
			}
		}
		return result;
	}

	/**
	 * 根据广告位设置刷新各开关状态，并装载专区列表
	 */
	private void refreshState() {
		// 距离商铺开关
		if (adPoint.showNear.equalsIgnoreCase("1")) {
			nearSwitch.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			nearSwitch.setBackgroundResource(R.drawable.xunxin_close);
		}
		
		// The zone adapter gets both the stored selection and this handler before ZoneLoadTask
		// runs, so the rows it builds start from adPoint.zhuanquPlace.
		zoneAdapter.setSelectedIds(adPoint.zhuanquPlace);
		zoneAdapter.setHandler(handler);

		setupPointToggles();

		// Loads zones on a background thread; the list and its height are filled in onPostExecute.
		new ZoneLoadTask().execute("");
	}


	/**
	 * Slot n (1 to 5) is on when hengfuPlace contains the 0-based index n-1 enclosed in bars, for
	 * example "|2|" for slot 3.
	 */
	private void setupPointToggles() {
		// 广告位1开关
		if (adPoint.hengfuPlace.contains("|0|")) {
			pointSwitch1.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			pointSwitch1.setBackgroundResource(R.drawable.xunxin_close);
		}

		// 广告位2开关
		if (adPoint.hengfuPlace.contains("|1|")) {
			pointSwitch2.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			pointSwitch2.setBackgroundResource(R.drawable.xunxin_close);
		}

		// 广告位3开关
		if (adPoint.hengfuPlace.contains("|2|")) {
			pointSwitch3.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			pointSwitch3.setBackgroundResource(R.drawable.xunxin_close);
		}

		// 广告位4开关
		if (adPoint.hengfuPlace.contains("|3|")) {
			pointSwitch4.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			pointSwitch4.setBackgroundResource(R.drawable.xunxin_close);
		}

		// 广告位5开关
		if (adPoint.hengfuPlace.contains("|4|")) {
			pointSwitch5.setBackgroundResource(R.drawable.xunxin_open);
		} else {
			pointSwitch5.setBackgroundResource(R.drawable.xunxin_close);
		}

		pointSwitch1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot n can be changed only when the store's advertise count is at least n; with
				// a count of 2, slots 1 and 2 respond and slots 3 to 5 show the capacity message.
				if (1 > StorePrefs.getInstance().getAdvertiseCount()) {
					Toast.makeText(context, "您当前的版本无法开启广告位",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Validation runs before anything changes, so a tap with no industry selected
				// leaves both the image and hengfuPlace unchanged.
				if (!validateInput()) {
					return;
				}
				changed = true;
				if (adPoint.hengfuPlace.contains("|0|")) {
					pointSwitch1.setBackgroundResource(R.drawable.xunxin_close);
					adPoint.removePlace("|0|");
				} else {
					pointSwitch1.setBackgroundResource(R.drawable.xunxin_open);
					// The add form passes only the trailing bar ("0|") while the remove form
					// passes both ("|0|"); the contains check above always uses the enclosed form.
					adPoint.addPlace("0|");
				}
				// Each tap is saved at once, and the image is switched before the server answers.
				showLoadingAndSave();
			}
		});

		pointSwitch2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (2 > StorePrefs.getInstance().getAdvertiseCount()) {
					Toast.makeText(context, "您当前版本广告位容量已满",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!validateInput()) {
					return;
				}
				changed = true;
				if (adPoint.hengfuPlace.contains("|1|")) {
					pointSwitch2.setBackgroundResource(R.drawable.xunxin_close);
					adPoint.removePlace("|1|");
				} else {
					pointSwitch2.setBackgroundResource(R.drawable.xunxin_open);
					adPoint.addPlace("1|");
				}
				showLoadingAndSave();
			}
		});

		pointSwitch3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (3 > StorePrefs.getInstance().getAdvertiseCount()) {
					Toast.makeText(context, "您当前版本广告位容量已满",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!validateInput()) {
					return;
				}
				changed = true;
				if (adPoint.hengfuPlace.contains("|2|")){
					pointSwitch3.setBackgroundResource(R.drawable.xunxin_close);
					adPoint.removePlace("|2|");
				} else {
					pointSwitch3.setBackgroundResource(R.drawable.xunxin_open);
					adPoint.addPlace("2|");
				}
				showLoadingAndSave();
			}
		});

		pointSwitch4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (4 > StorePrefs.getInstance().getAdvertiseCount()) {
					Toast.makeText(context, "您当前版本广告位容量已满",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!validateInput()) {
					return;
				}
				changed = true;
				if (adPoint.hengfuPlace.contains("|3|")) {
					pointSwitch4.setBackgroundResource(R.drawable.xunxin_close);
					adPoint.removePlace("|3|");
				} else {
					pointSwitch4.setBackgroundResource(R.drawable.xunxin_open);
					adPoint.addPlace("3|");
				}
				showLoadingAndSave();
			}
		});

		pointSwitch5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (5 > StorePrefs.getInstance().getAdvertiseCount()) {
					Toast.makeText(context, "您当前版本广告位容量已满",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!validateInput()) {
					return;
				}
				changed = true;
				if (adPoint.hengfuPlace.contains("|4|")) {
					pointSwitch5.setBackgroundResource(R.drawable.xunxin_close);
					adPoint.removePlace("|4|");
				} else {
					pointSwitch5.setBackgroundResource(R.drawable.xunxin_open);
					adPoint.addPlace("4|");
				}
				showLoadingAndSave();
			}
		});
	}
	
	// 专区选择
	public List<Area> applySelection(List<Area> list, String areaIds) {
		for (int i = 0; i < list.size(); i++) {
			Boolean[] l = { false, false, false, false, false, false };
			list.get(i).flags = l;
		}
		// Splitting "|01|" on bars yields an empty first token, which the isEmpty check skips; a
		// one-character token would make charAt(1) throw.
		String[] ids = areaIds.split("\\|");
		for (int i = 0; i < ids.length; i++) {
			if (TextUtils.isEmpty(ids[i])) {
				continue;
			}
			String xisongzhuanquid1 = "" + ids[i].charAt(0);
			String xisongzhuanquid2 = "" + ids[i].charAt(1);
			int zhuanquid = Integer.valueOf(xisongzhuanquid1);
			int xisongid = Integer.valueOf(xisongzhuanquid2);
			// When the index points past the loaded zones, placeholder areas with id -1 are
			// appended until that index exists. With one zone and token "23", this adds indices 1
			// and 2, so the stored selection still has a row to show.
			if (list.size() <= zhuanquid) {
				while (list.size() <= zhuanquid) {
					Area area = new Area();
					area.areaId = -1;
					area.areaName = "该专区已不存在";
					Boolean[] l = { false, false, false, false, false, false };
					area.flags = l;
					list.add(area);
				}
				list.get(zhuanquid).flags[xisongid] = true;
			} else {
				list.get(zhuanquid).flags[xisongid] = true;
			}
		}
		return list;
	}

	private boolean adSetSucceeded = false;
	protected boolean changed;

	/**
	 * The loading layer is shown before the request and is hidden again only by handler case 1.
	 */
	protected void showLoadingAndSave() {
		loadingLayout.setVisibility(View.VISIBLE);
		submitAdPoint();
	}
	
	@Override
	public void onClick(View v) {
		Animation animation;
		switch (v.getId()) {
		// Toggles the industry list: when it is hidden, it becomes visible with its background and
		// slides in; otherwise it slides out without committing the selection, unlike
		// closeTypeList.
		case R.id.choose_class:
			if (goodsLayout.getVisibility() == View.GONE) {
				goodsLayout.setVisibility(View.VISIBLE);
				goodsBackground.setVisibility(View.VISIBLE);
				animation = AnimationUtils.loadAnimation(this,
						R.anim.catslist_show);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {

					}
				});
			} else {
				animation = AnimationUtils.loadAnimation(this,
						R.anim.catslist_hide_st);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
						goodsBackground.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						goodsLayout.setVisibility(View.GONE);
					}
				});
			}
			goodsLayout.startAnimation(animation);
			break;

		case R.id.goods_store_ll:
			// A tap on the outer layout closes the list only while it is open, so ordinary taps on
			// the page do not start a save.
			if (goodsLayout.getVisibility() == View.VISIBLE) {
				closeTypeList();
			}
			break;
		case R.id.type_image:
			closeTypeList();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_point_set_activity);
		context = this;
		// Must be set before ZoneLoadTask's onPostExecute calls adjustListHeight.
		density = getResources().getDisplayMetrics().density;
		// initViews runs before adPoint is assigned, but IndustryLoadTask reads adPoint only in
		// onPostExecute, which runs on the main thread after onCreate has returned.
		initViews();
		adPoint = new AdPointPrefs();
		Intent intent = getIntent();
		// -1 is both the default and the value that means editing existing settings taken from the
		// intent; any other value keeps the empty AdPointPrefs and shows the commission prompt.
		openType = intent.getIntExtra("open_type", -1);
		if (openType == -1) {
			adPoint = (AdPointPrefs) intent.getSerializableExtra("AdPointBean");
		}
		// Needs the views and zoneAdapter created in initViews and the final adPoint from the line
		// above.
		refreshState();
		TitleBar2 tb = getTitleBar();
		if (openType == -1) {
			tb.setTitle("广告位设置", Color.rgb(255, 255, 255));
		} else {
			Toast.makeText(context, "想赚取佣金，请先进行广告位设置", Toast.LENGTH_SHORT)
					.show();
			tb.setTitle("赚取佣金设置", Color.rgb(255, 255, 255));
		}
		tb.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openType == 1 && adSetSucceeded) {
					Intent intent = new Intent();
					intent.setClass(context, AdFlowListActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});

		// 行业类型列表单项点击监听
		typeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				typeAdapter.toggleItem(position);
			}
		});
		// 全选
		selectAllLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				typeAdapter.toggleSelectAll();
				// The checkbox image follows the adapter's state after the toggle, not the tap, so
				// it also ends up right when the adapter changes everything at once.
				if (typeAdapter.isAllSelected()) {
					selectAllCheckbox
							.setBackgroundResource(R.drawable.pay_select_big);
				} else {
					selectAllCheckbox
							.setBackgroundResource(R.drawable.pay_noselect_big);
				}
			}
		});
		// 确定
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeTypeList();
			}
		});
	}

	private void initViews() {
		loadingLayout = findViewById(R.id.loading_layout);
		// 行业类型选择监听
		chooseClassLayout = (RelativeLayout) findViewById(R.id.choose_class);
		chooseClassLayout.setOnClickListener(this);
		chosenClassText = (TextView) findViewById(R.id.show_choose_class);
		// 行业类型选择监听
		typeArrow = (ImageView) findViewById(R.id.type_image);
		typeArrow.setOnClickListener(this);
		// 行业类型列表按钮点击时触发父界面点击（处理点击除列表外区域以关闭列表）
		goodsStoreLayout = (LinearLayout) findViewById(R.id.goods_store_ll);
		goodsStoreLayout.setOnClickListener(this);
		// 行业类型列表布局
		goodsLayout = (RelativeLayout) findViewById(R.id.goods_rl);
		// 行业类型列表布局背景
		goodsBackground = findViewById(R.id.goods_rl_bg);
		goodsBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTypeList();
			}
		});
		// 行业种类列表
		typeListView = (ListView) findViewById(R.id.list_type);
		// 全选复选框
		selectAllCheckbox = (TextView) findViewById(R.id.checkbox);
		// 全选布局
		selectAllLayout = (RelativeLayout) findViewById(R.id.allselect_rl);
		// 确定按钮
		confirmButton = (TextView) findViewById(R.id.que_ding);
		// The adapter starts with no items; IndustryLoadTask supplies them later.
		typeAdapter = new ComTypeAdapter(context, null);
		typeListView.setAdapter(typeAdapter);
		new IndustryLoadTask().execute("");

		// 距离商铺开关
		nearSwitch = (ImageView) findViewById(R.id.open_near_img);
		nearSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果已被冻结，则给出提示
				if (adPoint.state.equalsIgnoreCase("2")) {
					Toast.makeText(
							context,
							TextUtils.isEmpty(adPoint.remarks) ? "已被冻结，无法开启" : adPoint.remarks,
							Toast.LENGTH_SHORT).show();
				} else {
					// Only "0" and "1" are toggled; any other showNear value returns without
					// saving.
					if (adPoint.showNear.equalsIgnoreCase("0")) {
						if (!validateInput()) {
							return;
						}
						adPoint.showNear = "1";
						nearSwitch
								.setBackgroundResource(R.drawable.xunxin_open);
					} else if (adPoint.showNear.equalsIgnoreCase("1")) {
						if (!validateInput()) {
							return;
						}
						adPoint.showNear = "0";
						nearSwitch
								.setBackgroundResource(R.drawable.xunxin_close);
					} else {
						return;
					}
					showLoadingAndSave();
				}
			}
		});

		pointSwitch1 = (ImageView) findViewById(R.id.hfggw_kg1);
		pointSwitch2 = (ImageView) findViewById(R.id.hfggw_kg2);
		pointSwitch3 = (ImageView) findViewById(R.id.hfggw_kg3);
		pointSwitch4 = (ImageView) findViewById(R.id.hfggw_kg4);
		pointSwitch5 = (ImageView) findViewById(R.id.hfggw_kg5);
		// 专区列表
		zoneListView = (ListView) findViewById(R.id.list_view);
		zoneAdapter = new StoreAreaAdapter(context);
		noZoneText = (TextView) findViewById(R.id.no_zhuanqu_tv);
		zoneListView.setAdapter(zoneAdapter);

	}

	@Override
	protected void onDestroy() {
		// Drops any save result still queued so case 1 does not run against a destroyed activity.
		handler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	protected boolean needReload = false;
	private int openType = -1;

	@Override
	protected void onRestart() {
		// needReload is set when the user leaves through the empty-zone prompt to manage zones, so
		// the zone list is reloaded once on return and the flag is cleared.
		if (needReload) {
			new ZoneLoadTask().execute("");
			needReload = false;
		}
		super.onRestart();
	}
	
	/**
	 * 专区装载任务
	 */
	private class ZoneLoadTask extends AsyncTask<String, String, List<Area>> {

		@Override
		protected List<Area> doInBackground(String... params) {
			// Runs off the main thread and replaces the shared zones list, padding it through
			// applySelection with the stored zone selection.
			zones = AreaDao.getInstance().getAreas();
			zones = applySelection(zones,adPoint.zhuanquPlace);
			return zones;
		}

		@Override
		protected void onPostExecute(List<Area> areas) {
			super.onPostExecute(areas);
			// With no zones, the prompt becomes a link to the zone management screen and asks for
			// a reload on return.
			if (areas == null || areas.size() == 0) {
				noZoneText.setVisibility(View.VISIBLE);
				noZoneText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						needReload = true;
						Intent intent = new Intent();
						intent.setClass(context, GoodsZhuanquManageActivity.class);
						context.startActivity(intent);
					}
				});
			} else {
				noZoneText.setVisibility(View.GONE);
			}
			// Items must be set before adjustListHeight, because the height is computed from the
			// adapter's item count.
			zoneAdapter.setItems(areas);
			adjustListHeight(zoneListView);
			zoneAdapter.notifyDataSetChanged();
			ScrollView scroll_view = (ScrollView) AdPointSetActivity.this
					.findViewById(R.id.scroll_view);
			// Returns the page to the top after the list height changes.
			scroll_view.smoothScrollTo(0, 0);
		}

	}

	/**
	 * 提交广告位信息
	 */
	protected void submitAdPoint() {
		// Code 1 selects the result branch in ActivityHandler.
		new AdRequester(context, handler, 1).saveAdPoint(adPoint);
	}

	protected boolean validateInput() {
		// Besides checking, this writes into adPoint: myIndustry becomes the store's own child
		// type id enclosed in bars, and on success zhuanquPlace is replaced by the zone adapter's
		// current selection.
		adPoint.myIndustry = "|" + StorePrefs.getInstance().getStoreChildTypeId() + "|";

		if (TextUtils.isEmpty(adPoint.industry)) {
			Toast.makeText(context, "请至少选择一个可投放行业", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		adPoint.zhuanquPlace = zoneAdapter.getSelectedIds();
		return true;
	}

	private class IndustryLoadTask extends
			AsyncTask<String, String, List<StoreType>> {

		@Override
		protected List<StoreType> doInBackground(String... params) {
			// Assigns the shared industries list used by getNameById and joinNames.
			industries = AdlmDao.getInstance().getIndustries();
			return industries;
		}

		@Override
		protected void onPostExecute(List<StoreType> result) {
			typeAdapter.setItems(result);
			typeAdapter.notifyDataSetChanged();
			// An empty or bare "|" industry string is treated as no choice: every industry except
			// the store's own type is selected and written back to adPoint.industry, without a
			// save.
			if (adPoint.industry.equalsIgnoreCase("|")
					|| adPoint.industry.equalsIgnoreCase("")) {
				typeAdapter.toggleSelectAll();
				typeAdapter.removeSelected(""
						+ StorePrefs.getInstance().getStoreChildTypeId());
				adPoint.industry = joinWithBars(typeAdapter.getSelectedIds());
				chosenClassText.setText("默认全行业(除了同行)");
			} else {
				List<String> selectedIds = new ArrayList<String>();
				// Otherwise each non-empty id between bars is marked in the adapter and collected
				// for the label, so "|3|7|" selects 3 and 7.
				String[] values = adPoint.industry.split("\\|");
				for (int i = 0; i < values.length; i++) {
					if (TextUtils.isEmpty(values[i])) {
						continue;
					}
					typeAdapter.addSelected(values[i]);
					selectedIds.add(values[i]);
				}
				chosenClassText.setText(joinNames(selectedIds));
			}

			super.onPostExecute(result);
		}

	}

}
