/*
 * Shows a gift whose reward is a coupon, either read-only or editable depending on the "look"
 * intent extra. onCreate takes the Present from the intent, loads every coupon from CouponDao into
 * a selectable list and marks the one whose id matches the gift's couponsId. In edit mode, picking
 * a coupon from the sliding panel refreshes the coupon card, and the save button writes count,
 * points, name and coupon id into the same Present and passes it to TaskHelper with request code
 * 1, while the title bar delete button uses code 2. Both results return to messageHandler, which
 * on success broadcasts a refresh, notifies via XunXinBizApplication and closes the screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Coupon;
import app.model2.Present;
import app.net.result.HttpResult;
import app.util.MediaUtils;
import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.broadcast.StorePrefs;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponSelectAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

/**
 * 礼品的查看/修改界面（正常优惠券类型）
 */
public class EditorPresentCouponsActivity extends BaseActivity2 {

	/**
	 * Tappable coupon card row; it is the same view as selectedBackground.
	 */
	private RelativeLayout couponSelectLayout;
	/**
	 * Row order matches the adapter, so listView positions and adapter.selectedPosition index
	 * straight into this list.
	 */
	private List<Coupon> couponList;
	private LinearLayout loadingView;

	private EditText countEdit;
	private TextView couponNameView;
	private TextView moneyText;
	private TextView limitMoneyText;
	private TextView limitTimeText;
	private TextView limitTypeText;
	private EditText pointsEdit;
	private RelativeLayout couponPanel;
	private ListView listView;
	private TextView createButton;
	private TextView cancelButton;
	private RelativeLayout selectedBackground;
	/**
	 * Starts as an empty Coupon from onCreate and is replaced by the matching coupon or a list
	 * pick; its couponId is copied into presentBean on save.
	 */
	private Coupon selectedCoupon;
	private CouponSelectAdapter adapter;
	/**
	 * The default instance is replaced in onCreate by the intent extra, and save mutates that
	 * object in place before sending it.
	 */
	private Present presentBean = new Present();
	private Boolean lookOnly = false;//是否是只是查看（true 是 false 否可修改）
	private Context context;

	/**
	 * msg.what equals the request code handed to TaskHelper: 1 for update, 2 for delete; the
	 * HttpResult arrives in the data bundle under "result".
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent refreshIntent = null;
			switch (msg.what) {

			case 1:
				HttpResult resultTemp = null;
				// Hidden before checking the result so the overlay goes away on both success and
				// failure.
				loadingView.setVisibility(View.GONE);
				Bundle bd = msg.getData();
				resultTemp = (HttpResult)bd.getSerializable("result");
				if (resultTemp.isSuccess()) {
					// Broadcast so any receiver of this action can reload gift data.
					refreshIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");
					sendBroadcast(refreshIntent);
					Toast.makeText(context,"添加成功",Toast.LENGTH_LONG).show();
					finish();
					// The notify call is wrapped so a failure only prints a stack trace; finish()
					// has already been requested.
					try {
						XunXinBizApplication.sendBroadcastBean(
								String.valueOf(AppSettings.getInstance().getStoreId()),
								BroadcastBean.RoleType.all,
								104, "礼品");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// On failure the server message is shown and the screen stays open so the user
					// can retry.
					Toast.makeText(context,resultTemp.message,Toast.LENGTH_LONG)
							.show();
				}
				break;

			// Delete result, handled the same way as an update apart from the toast text.
			case 2:
				HttpResult resultTemp1 = null;
				loadingView.setVisibility(View.GONE);
				Bundle bd1 = msg.getData();
				resultTemp1 = (HttpResult)bd1.getSerializable("result");
				if (resultTemp1.isSuccess()) {
					refreshIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");
					sendBroadcast(refreshIntent);
					Toast.makeText(context,"删除成功",Toast.LENGTH_LONG).show();
					finish();
					try {
						XunXinBizApplication.sendBroadcastBean(
								String.valueOf(AppSettings.getInstance().getStoreId()),
								BroadcastBean.RoleType.all,
								104, "礼品");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(context,resultTemp1.message,Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
		}
	};

	/**
	 * 显示不可用分类的名称
	 */
	private void showExcludedCategories(Coupon coupon){
		// Joins category names with "、" after every entry except the last, e.g. ids [a, b, c] give
		// "nameA、nameB、nameC"; an empty id list leaves cateStr empty.
		List<String> cateList = coupon.getClassIds();
		String cateStr = "";
		for (int i = 0; i < cateList.size(); i++) {
			cateStr = i < cateList.size() - 1 ? cateStr + ClassDao.getInstance().getClassNameById(cateList.get(i)) + "、" : cateStr + ClassDao.getInstance().getClassNameById(cateList.get(i));
		}
		// An empty joined string falls through to the "all categories available" text.
		if(!TextUtils.isEmpty(cateStr)) {
			limitTypeText.setText("不可用分类：" + cateStr);
		} else {
			limitTypeText.setText("不可用分类：" + "所有分类都可用");
		}
	}

	/**
	 * 显示放弃修改的确认对话框
	 */
	private void showDiscardDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(EditorPresentCouponsActivity.this, "AddPresentActivity", 1);
		dialog.setMessage("确定要放弃修改礼券?");
		// Confirming discards edits by finishing without sending anything.
		ConfirmDialog.DialogButtonListener okButtonListener = new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		};
		dialog.setPositiveButton(okButtonListener, "确定");
		ConfirmDialog.DialogButtonListener cancelButtonListener = new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		};
		dialog.setNegativeButton(cancelButtonListener, "取消");
		dialog.show();
	}

	/**
	 * 显示选中的优惠券
	 */
	private void showSelectedCoupon(){
        // Count and points are filled before the coupon search, so they show even when no coupon
        // matches.
        countEdit.setText(String.valueOf(presentBean.num));
        pointsEdit.setText(String.valueOf(presentBean.score));
        // Linear scan that stops at the first coupon whose id equals the gift's couponsId; with no
        // match selectedCoupon stays the empty Coupon and the card keeps its layout defaults.
        for (int i = 0; i < couponList.size(); i++) {
            if(couponList.get(i).couponId == presentBean.couponsId){
                selectedCoupon = couponList.get(i);
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if(android.os.Build.VERSION.SDK_INT>=16){
                    selectedBackground.setBackground(getResources().getDrawable(R.drawable.coupons_normal_bg));//设置背景
                }else{
                    selectedBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupons_normal_bg));
                }
                moneyText.setText(String.valueOf(selectedCoupon.money));
                // E.g. limitMoney 100 gives "消费满100" plus the store currency unit plus "使用".
                limitMoneyText.setText("消费满" + selectedCoupon.limitMoney + StorePrefs.getInstance().getCurrencyUnit() + "使用");
                if(selectedCoupon.limitTime == 0){
                    limitTimeText.setText("使用期限：无期限");
                } else {
                    limitTimeText.setText("使用期限：" + selectedCoupon.limitTime + "天");//使用期限：999天
                }
                // With limitMoney 100 and money 10 the label is "100减10优惠券"; with limitMoney 0 and
                // money 5 it is "5" plus the currency unit plus "优惠券". This label is also the gift
                // name saved and compared by hasUnsavedChanges.
                couponNameView.setText((selectedCoupon.limitMoney > 0 ? (selectedCoupon.limitMoney + "减" + selectedCoupon.money) : (selectedCoupon.money + StorePrefs.getInstance().getCurrencyUnit())) + "优惠券");//满100减10优惠券
                showExcludedCategories(selectedCoupon);
                // Marks the matching row so the adapter can highlight it on redraw.
                adapter.selectedPosition = i;
                adapter.notifyDataSetChanged();
                break;
        }
    }
	}

	/**
	 * 设置标题栏
	 */
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		//如果是查看则:查看礼券（不能修改）
		if(lookOnly){
			titleBar.setTitle("查看礼券", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}else{
			//否则:修改礼券（可以修改）
			titleBar.setTitle("修改礼券", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Edit mode asks before leaving if any visible value differs from the loaded
					// gift.
					if(hasUnsavedChanges()){
						showDiscardDialog();
					}else{
						finish();
					}
				}
			});
			titleBar.setRightButton("删除", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 2 routes the delete result to the handler's second case.
					loadingView.setVisibility(View.VISIBLE);
					TaskHelper thelper = new TaskHelper(context, messageHandler, 2);
			        thelper.deletePresent(presentBean.presentId);
				}
			});

		}
	}

	/**
	 * 绑定事件
	 */
	private void bindListeners() {

		// Opens the panel only when it is gone, hiding the keyboard first so it does not cover the
		// list, then slides it in with catslist_show.
		couponSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation=null;
				if(couponPanel.getVisibility()==View.GONE){
					MediaUtils.hideKeyboard(EditorPresentCouponsActivity.this);
					couponPanel.setVisibility(View.VISIBLE);
					animation = AnimationUtils.loadAnimation(EditorPresentCouponsActivity.this, R.anim.catslist_show);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				}
				couponPanel.startAnimation(animation);
			}
		});

		// Tapping the panel background slides it out; visibility becomes GONE only when the
		// animation ends so the slide stays visible while it plays.
		couponPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(EditorPresentCouponsActivity.this, R.anim.catslist_hide_st);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						couponPanel.setVisibility(View.GONE);
					}
				});
				couponPanel.startAnimation(animation);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes couponList directly because the adapter was built on the same
				// list.
				selectedCoupon = couponList.get(position);
				if(android.os.Build.VERSION.SDK_INT>=16){
					selectedBackground.setBackground(getResources().getDrawable(R.drawable.coupons_normal_bg));//设置背景
				}else{
					selectedBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupons_normal_bg));
				}
				moneyText.setText(String.valueOf(couponList.get(position).money));
				limitMoneyText.setText("消费满" + couponList.get(position).limitMoney + StorePrefs.getInstance().getCurrencyUnit() + "使用");
				if(couponList.get(position).limitTime == 0){
					limitTimeText.setText("使用期限：无期限");
				} else {
					limitTimeText.setText("使用期限：" + couponList.get(position).limitTime + "天");//使用期限：999天
				}
				// Same naming rule as showSelectedCoupon, e.g. "100减10优惠券" or money plus currency
				// unit.
				couponNameView.setText((couponList.get(position).limitMoney > 0 ? (couponList.get(position).limitMoney + "减" + couponList.get(position).money) : (couponList.get(position).money + StorePrefs.getInstance().getCurrencyUnit())) + "优惠券");//满100减10优惠券
				showExcludedCategories(couponList.get(position));
				adapter.selectedPosition =position;
				adapter.notifyDataSetChanged();
				// After a pick the panel closes the same way as a background tap.
				Animation animation = AnimationUtils.loadAnimation(EditorPresentCouponsActivity.this, R.anim.catslist_hide_st);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						couponPanel.setVisibility(View.GONE);
					}
				});
				couponPanel.startAnimation(animation);
			}
		});

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read from the coupon card label, not from a typed field.
				String name = couponNameView.getText().toString().trim();
				String count = countEdit.getText().toString().trim();
				String points = pointsEdit.getText().toString().trim();
				// All three values must be non-empty after trimming.
				if(TextUtils.isEmpty(name) || TextUtils.isEmpty(count) || TextUtils.isEmpty(points)){
					Toast.makeText(context,"礼品名，数量和积分不能为空！",Toast.LENGTH_LONG).show();
					return;
				}
				// Integer.valueOf rejects text such as "1.5" or values outside the int range like
				// "99999999999"; the exception is caught and a toast shown.
				try {
					presentBean.num = Integer.valueOf(countEdit.getText().toString().trim());
					presentBean.score = Integer.valueOf(pointsEdit.getText().toString().trim());
				} catch (Exception e) {
					Toast.makeText(context,"数量和积分值必须为整数！",Toast.LENGTH_LONG).show();
					return;
				}
				presentBean.type = 2;
				presentBean.storeId = StorePrefs.getInstance().getStoreId();
				presentBean.name = name;
				// Takes the id from selectedCoupon, which is the matched coupon, the last list
				// pick, or the empty Coupon created in onCreate.
				presentBean.couponsId = selectedCoupon.couponId;
				loadingView.setVisibility(View.VISIBLE);
				// Request code 1 routes the update result to the handler's first case.
				TaskHelper thelper = new TaskHelper(context, messageHandler,
						1);
				thelper.updatePresent(presentBean);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	/**
	 * 判断是否有未保存的修改
	 * @return true:有未保存的修改，false:无未保存的修改
	 */
	private boolean hasUnsavedChanges(){
		// Compares the three visible values with the gift as loaded; the coupon choice counts only
		// through the name label, so two coupons with the same limit and amount give the same
		// label and are not seen as a change.
		String name = couponNameView.getText().toString().trim();
		String count = countEdit.getText().toString().trim();
		String points = pointsEdit.getText().toString().trim();

		// 名称变化
        if(!presentBean.name.equals(name)){
            return true;
        }
        // 数量变化
        if(!String.valueOf(presentBean.num).equals(count)){
            return true;
        }
        // 积分变化
        if(!String.valueOf(presentBean.score).equals(points)){
            return true;
        }

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_presentcoupons_activity);

		context = this;
		couponPanel = (RelativeLayout) findViewById(R.id.coupons_rl);
		Intent intent = getIntent();
		// Replaces the default Present; showSelectedCoupon and hasUnsavedChanges later read its
		// fields, so the extra is expected to be set.
		presentBean = (Present) intent.getSerializableExtra("preaentbean");		
		// A missing extra defaults to edit mode.
		lookOnly = intent.getBooleanExtra("look", false);
		// Must run after lookOnly is read because the title bar branches on it.
		setupTitleBar();

		couponSelectLayout = (RelativeLayout) findViewById(R.id.add_iv1);
		TextView dollarTextView = (TextView) findViewById(R.id.dollar_tv);
		String symbol = StorePrefs.getInstance().getCurrencySymbol();
		dollarTextView.setText(symbol);
		
		couponNameView = (TextView) findViewById(R.id.pname1);
		countEdit = (EditText) findViewById(R.id.pnum1);
		pointsEdit = (EditText) findViewById(R.id.pvalues1);
		limitTypeText = (TextView) findViewById(R.id.limittype_tv);
		loadingView = getLoadingLayout();

		createButton = (TextView) findViewById(R.id.create_tv);
		cancelButton = (TextView) findViewById(R.id.cancel_tv);

		// Keeps selectedCoupon non-null before any match or pick.
		selectedCoupon = new Coupon();

		moneyText = (TextView) findViewById(R.id.coupons_money_tv);
		limitMoneyText = (TextView) findViewById(R.id.limitmoney_tv);
		limitTimeText = (TextView) findViewById(R.id.limittime_tv);
		// This is the same view as couponSelectLayout, so tapping the selected coupon card opens the
		// list.
		selectedBackground = (RelativeLayout) findViewById(R.id.add_iv1);
		// Loaded before the adapter and before showSelectedCoupon, which both read it.
		couponList = CouponDao.getInstance().getAllCoupons();
		listView = (ListView) findViewById(R.id.list_coupons);
		adapter = new CouponSelectAdapter(context, couponList);
		listView.setAdapter(adapter);
		LinearLayout layout=(LinearLayout)findViewById(R.id.bottom_ll);
		// Edit mode shows the bottom bar and binds listeners; read-only uses INVISIBLE, which
		// keeps the bar's space, disables the fields and binds nothing, so the card and list do
		// not react.
		if(!lookOnly){
			layout.setVisibility(View.VISIBLE);
			countEdit.setEnabled(true);
			pointsEdit.setEnabled(true);
			pointsEdit.setFocusable(true);
	        countEdit.setFocusable(true);
			bindListeners();
		} else {
			layout.setVisibility(View.INVISIBLE);
			countEdit.setEnabled(false);
			pointsEdit.setEnabled(false);
			pointsEdit.setFocusable(false);
	        countEdit.setFocusable(false);
		}

		// Runs last because it needs the views, couponList and adapter set up above.
		showSelectedCoupon();
	}

	@Override
    protected void onDestroy() {
		// Drops pending result messages so the handler does not update views after the activity is
		// destroyed.
		messageHandler.removeMessages(2);
		messageHandler.removeMessages(1);
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key in edit mode is intercepted: with changes, the dialog is shown and
		// true consumes the key; without changes, finish() runs and the key still falls through to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!lookOnly){
				if (hasUnsavedChanges()) {
					showDiscardDialog();
					return true;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
