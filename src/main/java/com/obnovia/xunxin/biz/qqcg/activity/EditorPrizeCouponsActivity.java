/*
 * Shows an existing coupon prize for editing, or read-only when the intent's "look" extra is true.
 * onCreate takes the Present from the "presentBean" extra and loads every coupon from CouponDao
 * into a selectable list. It wires the edit listeners only outside look mode, then calls
 * fillFormFromPresent to preselect the prize's coupon. Choosing a coupon fills the preview card
 * and title, and the create button copies the form into the shared presentBean and sends an
 * update; the title bar can send a delete. Both requests report back through resultHandler, which
 * broadcasts a prize refresh on success, and hasChanges guards both back paths.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.broadcast.StorePrefs;
import app.model2.Coupon;
import app.model2.Present;
import app.net.result.HttpResult;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponSelectAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

public class EditorPrizeCouponsActivity extends BaseActivity2 {

	private Context context;
	private TextView couponTitleView;
	private EditText quantityInput;
	private EditText limitInput;
	private LinearLayout waitingLayout;
	private ImageView storeToggle;
	private ImageView xunxinToggle;
	/**
	 * Switch states that are saved into prizeSwitch (store) and commonSwitch (xunxin): 0 shows the
	 * closed drawable, any other value shows the open one, and a click flips between 0 and 1.
	 */
	private int storeEnabled = 1;
	private int xunxinEnabled = 1;
	private TextView createButton;
	private TextView cancelButton;
	private ListView couponsList;
	/**
	 * Null until a coupon is picked from the list or matched in fillFormFromPresent; the create
	 * button refuses to save while it is null.
	 */
	private Coupon selectedCoupon;
	private CouponSelectAdapter couponsAdapter;
	private List<Coupon> coupons;
	private TextView moneyText;
	private TextView limitMoneyText;
	private TextView limitTimeText;
	private RelativeLayout couponAddLayout;
	private RelativeLayout couponsLayout;
	private TextView limitTypeText;
	/**
	 * The prize being edited; the create button writes the form values into this same object
	 * before sending it, and hasChanges compares the form against it.
	 */
	private Present presentBean;
	/**
	 * Read from the "look" extra in onCreate; when true, the title bar has no delete button, the
	 * bottom bar is hidden and setupListeners is never called.
	 */
	private Boolean isLookMode = false;

	/**
	 * Joins the names of the coupon's class ids with "、", placing the separator only between
	 * items: ids a, b, c give "A、B、C". An empty id list leaves the string empty, so the label says
	 * every category is usable.
	 */
	private void setUnavailableCategories(Coupon couponsBean) {
		List<String> unablecategorys = couponsBean.getClassIds();
		String classNames = "";
		for (int i = 0; i < unablecategorys.size(); i++) {
			if (i < unablecategorys.size() - 1) {
				classNames += ClassDao.getInstance().getClassNameById(
						unablecategorys.get(i))
						+ "、";
			} else {
				classNames += ClassDao.getInstance().getClassNameById(
						unablecategorys.get(i));
			}
		}
		if (!TextUtils.isEmpty(classNames)) {
			limitTypeText.setText("不可用分类：" + classNames);
		} else {
			limitTypeText.setText("不可用分类：所有分类都可用");
		}
	}

	/**
	 * Asks before leaving with unsaved edits; confirming finishes the activity, cancelling only
	 * closes the dialog.
	 */
	private void showDiscardDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this,
				"AddPresentActivity", 1);
		dialog.setTitle("确定要放弃编辑奖品?");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				EditorPrizeCouponsActivity.this.finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}

	/**
	 * Shown after a successful update; it cannot be cancelled, so the activity closes only through
	 * its confirm button.
	 */
	private void showSuccessDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
		dialog.setTitle(getString(R.string.addprize_success));
		dialog.setMessage("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				EditorPrizeCouponsActivity.this.finish();
			}
		}, "确定");
		dialog.getDialog().setCancelable(false);
		dialog.show();
	}

	/**
	 * Copies the prize's counts and switches into the form, then finds the first coupon whose
	 * couponId matches couponsId and fills the card the same way a list click does, including the
	 * adapter's highlighted row. If no coupon matches, selectedCoupon stays null and the card
	 * keeps its layout defaults.
	 */
	private void fillFormFromPresent() {
		quantityInput.setText(presentBean.num + "");
		limitInput.setText(presentBean.commonNum + "");
		storeEnabled = presentBean.prizeSwitch;
		if (storeEnabled == 0) {
			storeToggle.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			storeToggle.setBackgroundResource(R.drawable.xunxin_open);
		}
		xunxinEnabled = presentBean.commonSwitch;
		if (xunxinEnabled == 0) {
			xunxinToggle.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			xunxinToggle.setBackgroundResource(R.drawable.xunxin_open);
		}

		for (int i = 0; i < coupons.size(); i++) {
			if (coupons.get(i).couponId == presentBean.couponsId) {
				selectedCoupon = coupons.get(i);
				// setBackground needs API 16; older devices fall back to setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					couponAddLayout.setBackground(getResources().getDrawable(
							R.drawable.coupons_normal_bg));
				} else {
					couponAddLayout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.coupons_normal_bg));
				}
				moneyText.setText(String.valueOf(selectedCoupon.money));
				limitMoneyText.setText("消费满" + selectedCoupon.limitMoney
						+ StorePrefs.getInstance().getCurrencyUnit() + "使用");
				// limitTime 0 means no expiry; any other value is shown as a count of days, e.g.
				// 30 gives "30天".
				if (selectedCoupon.limitTime == 0) {
					limitTimeText.setText("使用期限：" + "无期限");
				} else {
					limitTimeText.setText("使用期限：" + selectedCoupon.limitTime
							+ "天");
				}
				// With a minimum spend the title reads like "100减20优惠券" for limitMoney 100 and
				// money 20; without one it is the money followed by the store's currency unit.
				if (selectedCoupon.limitMoney > 0) {
					couponTitleView.setText(selectedCoupon.limitMoney + "减"
							+ selectedCoupon.money + "优惠券");
				} else {
					couponTitleView.setText(selectedCoupon.money
							+ StorePrefs.getInstance().getCurrencyUnit()
							+ "优惠券");
				}
				setUnavailableCategories(selectedCoupon);
				couponsAdapter.selectedPosition = i;
				couponsAdapter.notifyDataSetChanged();
				break;

			}

		}
	}

	/**
	 * Look mode gets only a back button. Edit mode's back button asks for confirmation when
	 * hasChanges is true, and edit mode adds a delete button that sends deletePresent with request
	 * code 25, answered in resultHandler.
	 */
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		if (isLookMode) {
			titleBar.setTitle("查看奖品", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		} else {
			titleBar.setTitle("编辑奖品", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (hasChanges()) {
								showDiscardDialog();
							} else {
								finish();
							}
						}
					});

			titleBar.setRightButton("删除",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new TaskHelper(context,
									resultHandler, 25).deletePresent(presentBean.presentId);
						}
					});
		}
	}

	/**
	 * Only called in edit mode, so in look mode the coupon card, list and switches do not react to
	 * taps.
	 */
	private void setupListeners() {
		couponsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Repeats the card rendering of fillFormFromPresent for the clicked row, then
				// slides the list away.
				selectedCoupon = coupons.get(position);
				if (Build.VERSION.SDK_INT >= 16) {
					couponAddLayout.setBackground(getResources().getDrawable(
							R.drawable.coupons_normal_bg));
				} else {
					couponAddLayout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.coupons_normal_bg));
				}
				moneyText.setText(String.valueOf(coupons.get(position).money));
				limitMoneyText.setText("消费满"
						+ coupons.get(position).limitMoney
						+ StorePrefs.getInstance().getCurrencyUnit() + "使用");
				if (coupons.get(position).limitTime == 0) {
					limitTimeText.setText("使用期限：" + "无期限");
				} else {
					limitTimeText.setText("使用期限："
							+ coupons.get(position).limitTime + "天");
				}
				if (coupons.get(position).limitMoney > 0) {
					couponTitleView.setText(coupons.get(position).limitMoney
							+ "减" + coupons.get(position).money + "优惠券");
				} else {
					couponTitleView.setText(coupons.get(position).money
							+ StorePrefs.getInstance().getCurrencyUnit()
							+ "优惠券");
				}
				setUnavailableCategories(coupons.get(position));
				// selectedPosition tells the adapter which row to highlight; notifyDataSetChanged
				// redraws the rows with it.
				couponsAdapter.selectedPosition = position;
				couponsAdapter.notifyDataSetChanged();

				Animation animation = AnimationUtils.loadAnimation(
						EditorPrizeCouponsActivity.this,
						R.anim.catslist_hide_st);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The list becomes GONE only when the hide animation ends, so it stays
						// visible while sliding out.
						couponsLayout.setVisibility(View.GONE);
					}
				});
				couponsLayout.startAnimation(animation);
			}
		});

		couponAddLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = null;
				// Opens the list only when it is hidden, hiding the keyboard first. A tap while
				// the list is already visible does nothing; it closes through a row pick or a tap
				// on the list's own layout.
				if (couponsLayout.getVisibility() == View.GONE) {
					MediaUtils
							.hideKeyboard(EditorPrizeCouponsActivity.this);
					couponsLayout.setVisibility(View.VISIBLE);
					animation = AnimationUtils.loadAnimation(
							EditorPrizeCouponsActivity.this,
							R.anim.catslist_show);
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
				} else {
					animation = null;
				}
				if (animation != null) {
					couponsLayout.startAnimation(animation);
				}
			}
		});

		couponsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(
						EditorPrizeCouponsActivity.this,
						R.anim.catslist_hide_st);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						couponsLayout.setVisibility(View.GONE);
					}
				});
				couponsLayout.startAnimation(animation);

			}
		});

		storeToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (storeEnabled == 0) {
					storeEnabled = 1;
					storeToggle
							.setBackgroundResource(R.drawable.xunxin_open);
				} else {
					storeEnabled = 0;
					storeToggle
							.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
		});

		xunxinToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (xunxinEnabled == 0) {
					xunxinEnabled = 1;
					xunxinToggle
							.setBackgroundResource(R.drawable.xunxin_open);
				} else {
					xunxinEnabled = 0;
					xunxinToggle
							.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title is not typed by the user; it is set only when a coupon is chosen or
				// matched.
				if (TextUtils.isEmpty(couponTitleView.getText().toString())) {
					Toast.makeText(EditorPrizeCouponsActivity.this,
							"奖品名不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if (selectedCoupon == null) {
					Toast.makeText(EditorPrizeCouponsActivity.this,
							"请选择添加的优惠券", Toast.LENGTH_SHORT).show();
					return;
				}

				presentBean.couponsId = selectedCoupon.couponId;
				presentBean.name = couponTitleView.getText().toString()
						.trim();
				// Every prize saved here is stored with type 3 and the current store id from
				// StorePrefs.
				presentBean.type = 3;
				presentBean.storeId = StorePrefs.getInstance()
						.getStoreId();
				// A blank input leaves the previous num or commonNum unchanged; one that is not a
				// whole number is refused.
				try {
					if (!TextUtils.isEmpty(quantityInput.getText()
							.toString().trim())) {
						presentBean.num = Integer.valueOf(quantityInput
								.getText().toString().trim());
					}
					if (!TextUtils.isEmpty(limitInput.getText().toString()
							.trim())) {
						presentBean.commonNum = Integer.valueOf(limitInput
								.getText().toString().trim());
					}
				} catch (NumberFormatException e) {
					Toast.makeText(EditorPrizeCouponsActivity.this,
							"数量格式不正确", Toast.LENGTH_SHORT).show();
					return;
				}
				presentBean.commonSwitch = xunxinEnabled;
				presentBean.prizeSwitch = storeEnabled;
				// The waiting overlay stays up until resultHandler receives request 26.
				waitingLayout.setVisibility(View.VISIBLE);
				new TaskHelper(context, resultHandler, 26).updatePresent(presentBean);
			}
		});
	}

	/**
	 * Compares the form with presentBean as trimmed strings, so the check is textual: num 5 with
	 * input "05" counts as a change, and so does clearing a field, even though saving a blank
	 * field keeps the old value. A different coupon is noticed only through the title it produced.
	 */
	private boolean hasChanges() {
		String limitType = couponTitleView.getText().toString()
				.trim();
		String quantity = quantityInput.getText().toString().trim();
		String limitNum = limitInput.getText().toString().trim();
		if (!presentBean.name.equals(limitType)) {
			return true;
		} else if (!String.valueOf(presentBean.num).equals(quantity)) {
			return true;
		} else if (!String.valueOf(presentBean.commonNum)
				.equals(limitNum)) {
			return true;
		} else if (presentBean.commonSwitch != xunxinEnabled) {
			return true;
		} else if (presentBean.prizeSwitch != storeEnabled) {
			return true;
		}
		return false;
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. Each message carries an HttpResult under the "result" key, and msg.what is the
	 * request code passed to TaskHelper.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData()
					.getSerializable("result");
			// 25: delete result, 26: update result
			switch (msg.what) {
			case 25: {
				waitingLayout.setVisibility(View.GONE);
				// A successful delete broadcasts the refresh-prize action and closes at once.
				if (result.isSuccess()) {
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
					sendBroadcast(intent);
					finish();
				} else {
					Toast.makeText(context,
							result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
				break;
				case 26: {
					waitingLayout.setVisibility(View.GONE);
					// A successful update broadcasts the same action but closes only through the
					// success dialog.
					if (result.isSuccess()) {
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
						sendBroadcast(intent);
						showSuccessDialog();
					} else {
						Toast.makeText(context,
								result.message, Toast.LENGTH_LONG).show();
					}
				}
					break;
			}
		}
	};

	/**
	 * Order matters here. isLookMode must be read before setupTitleBar, and coupons must be loaded
	 * before the adapter is built. fillFormFromPresent runs last, so every view it writes already
	 * exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_prizecoupons_activity);

		context = this;
		presentBean = new Present();
		Intent intent = getIntent();
		presentBean = (Present) intent
				.getSerializableExtra("presentBean");
		isLookMode = intent.getBooleanExtra("look", false);
		coupons = CouponDao.getInstance().getAllCoupons();

		setupTitleBar();

		TextView dollarSign = (TextView) findViewById(R.id.dollar_tv);
		dollarSign.setText(StorePrefs.getInstance().getCurrencySymbol());

		couponsLayout = (RelativeLayout) findViewById(R.id.coupons_rl);
		couponTitleView = (TextView) findViewById(R.id.pname1);

		quantityInput = (EditText) findViewById(R.id.pname3);
		limitInput = (EditText) findViewById(R.id.pname5);
		storeToggle = (ImageView) findViewById(R.id.store_prize_oct);
		xunxinToggle = (ImageView) findViewById(R.id.xunxin_prize_oct);

		storeToggle.setVisibility(View.VISIBLE);
		xunxinToggle.setVisibility(View.VISIBLE);

		limitTypeText = (TextView) findViewById(R.id.limittype_tv);
		moneyText = (TextView) findViewById(R.id.coupons_money_tv);
		limitMoneyText = (TextView) findViewById(R.id.limitmoney_tv);
		limitTimeText = (TextView) findViewById(R.id.limittime_tv);

		couponAddLayout = (RelativeLayout) findViewById(R.id.add_iv1);
		couponsList = (ListView) findViewById(R.id.list_coupons);
		couponsAdapter = new CouponSelectAdapter(context, coupons);
		selectedCoupon = null;
		couponsList.setAdapter(couponsAdapter);

		waitingLayout = (LinearLayout) findViewById(R.id.xunxin_waiting);

		cancelButton = (TextView) findViewById(R.id.cancel_tv);
		createButton = (TextView) findViewById(R.id.create_tv);
		LinearLayout bottomllLayout = (LinearLayout) findViewById(R.id.bottom_ll);
		// Edit mode shows the bottom create/cancel bar and makes both count inputs editable. Look
		// mode disables and unfocuses them and leaves the bar INVISIBLE, so it still takes its
		// space.
		if (!isLookMode) {
			bottomllLayout.setVisibility(View.VISIBLE);
			quantityInput.setEnabled(true);
			limitInput.setEnabled(true);
			limitInput.setFocusable(true);
			quantityInput.setFocusable(true);
			setupListeners();
		} else {
			bottomllLayout.setVisibility(View.INVISIBLE);
			quantityInput.setEnabled(false);
			limitInput.setEnabled(false);
			limitInput.setFocusable(false);
			quantityInput.setFocusable(false);
		}
		fillFormFromPresent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside look mode, back follows the same confirm-or-finish rule as the title-bar back
		// and consumes the key; in look mode it falls through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isLookMode) {
				if (hasChanges()) {
					showDiscardDialog();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
