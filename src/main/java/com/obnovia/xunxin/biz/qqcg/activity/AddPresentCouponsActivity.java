/*
 * Screen for creating a coupon-type gift. The user picks one locally stored coupon from a list
 * that slides in, then enters a quantity and a point cost and submits. Picking a coupon fills the
 * summary card and the gift name from the coupon's amount, threshold, validity and excluded
 * categories, and stores it in selectedCoupon for the create button to read. Submitting fills
 * presentInfo and passes it to TaskHelper along with this activity's handler. When the reply
 * arrives, the handler hides the loading overlay and either broadcasts success and closes the
 * screen or shows the server's message.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.model2.Coupon;
import app.model2.Present;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.MediaUtils;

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

public class AddPresentCouponsActivity extends BaseActivity2 {

    private Context context;
    /**
     * This one object is reused for every submit attempt, and each attempt overwrites its fields
     * before sending.
     */
    private Present presentInfo = new Present();
    private EditText numInput;
    private EditText valueInput;
    private RelativeLayout addLayout;
    private TextView nameText;
    /**
     * This is the overlay that holds the coupon list. Its visibility is the toggle state: GONE
     * means the list is hidden, and the click handlers below switch it in and out with animations.
     */
    private RelativeLayout couponsLayout; // 显示优惠券列表

    private RelativeLayout couponItemLayout;
    private TextView couponsMoneyText;
    private TextView limitMoneyText;
    private TextView limitTimeText;
    private TextView limitTypeText;
    /**
     * Starts as an empty Coupon and is replaced only by a list tap. The create button relies on
     * this to detect that nothing has been chosen yet.
     */
    private Coupon selectedCoupon;
    private CouponSelectAdapter couponAdapter;
    private ListView couponListView;
    private List<Coupon> coupons;
    private TextView createButton;
    private TextView cancelText;

    /**
     * Shown while the add request is in flight and hidden again in handleMessage, on success and
     * on failure alike.
     */
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_presentcoupons_activity);
        context = AddPresentCouponsActivity.this;
        ((TextView) findViewById(R.id.dollar_tv)).setText(StorePrefs.getInstance().getCurrencySymbol());
        couponsLayout = (RelativeLayout) findViewById(R.id.coupons_rl);
        // 设置标题栏
        setupTitleBar();
        addLayout = (RelativeLayout) findViewById(R.id.add_iv1);
        nameText = (TextView) findViewById(R.id.pname1);
        numInput = (EditText) findViewById(R.id.pnum1);
        valueInput = (EditText) findViewById(R.id.pvalues1);
        loadingLayout = getLoadingLayout();

        addLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = null;
                // The list is opened only when it is hidden. If it is already visible, animation
                // stays null and the tap does nothing, so a second tap cannot restart the show
                // animation.
                if (couponsLayout.getVisibility() == View.GONE) { // 判断 Layout 是否显示
                    // The keyboard is hidden first so it does not cover the list as it slides in.
                    MediaUtils.hideKeyboard(AddPresentCouponsActivity.this);
                    couponsLayout.setVisibility(View.VISIBLE);
                    animation = AnimationUtils.loadAnimation(
                            AddPresentCouponsActivity.this, R.anim.catslist_show);
                    animation.setAnimationListener(new AnimationListener() {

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
                if (animation != null) {
                    couponsLayout.startAnimation(animation); // 开始动画
                }
            }
        });

        // Tapping the overlay itself dismisses the list. The view becomes GONE only when the
        // animation ends, so the hide animation stays visible while it plays.
        couponsLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(
                        AddPresentCouponsActivity.this,
                        R.anim.catslist_hide_st);
                animation.setAnimationListener(new AnimationListener() {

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
                // 开始动画
            }
        });

        selectedCoupon = new Coupon();
        couponsMoneyText = (TextView) findViewById(R.id.coupons_money_tv);
        limitMoneyText = (TextView) findViewById(R.id.limitmoney_tv);
        limitTimeText = (TextView) findViewById(R.id.limittime_tv);
        // This uses the same id as addLayout, so it is the same tappable card. After a pick, its
        // background switches to the filled coupon style.
        couponItemLayout = (RelativeLayout) findViewById(R.id.add_iv1);
        limitTypeText = (TextView) findViewById(R.id.limittype_tv);

        // The coupon list is read once here. The coupons added to the screen later do not appear
        // until the activity is recreated.
        coupons = CouponDao.getInstance().getAllCoupons();
        couponListView = (ListView) findViewById(R.id.list_coupons);
        couponAdapter = new CouponSelectAdapter(context, coupons);
        couponListView.setAdapter(couponAdapter);
        couponListView.setOnItemClickListener(new OnItemClickListener
                () {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is kept in this field, while the views below only show it. For
                // example, limitMoney 100 and money 20 gives the name "100减20优惠券". With limitMoney
                // 0 and money 20, the name becomes "20" plus the currency unit plus "优惠券".
                selectedCoupon = coupons.get(position);
                // setBackground exists only from API 16. Older devices fall back to the deprecated
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    couponItemLayout.setBackground(getResources().getDrawable(R.drawable.coupons_normal_bg));
                } else {
                    couponItemLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupons_normal_bg));
                }
                couponsMoneyText.setText(String.valueOf(coupons.get(position).money));
                limitMoneyText.setText("消费满" + coupons.get(position).limitMoney + StorePrefs.getInstance().getCurrencyUnit() +  "使用");
                // A limitTime of 0 is shown as having no expiry. Any other value is shown as that
                // many days.
                if (coupons.get(position).limitTime == 0) {
                    limitTimeText.setText("使用期限：无期限");
                } else {
                    limitTimeText.setText("使用期限：" + coupons.get(position).limitTime + "天");
                }


                if (coupons.get(position).limitMoney > 0) {
                    nameText.setText(coupons.get(position).limitMoney + "减" + coupons.get(position).money + "优惠券");
                } else {
                    nameText.setText(coupons.get(position).money + StorePrefs.getInstance().getCurrencyUnit() +"优惠券");
                }
                setLimitClassText(coupons.get(position));

                // The adapter reads selectedPosition to mark the chosen row. notifyDataSetChanged
                // redraws the rows so the old mark disappears.
                couponAdapter.selectedPosition = position;
                couponAdapter.notifyDataSetChanged();

                // Once a pick is made, the list closes with the same hide animation that an
                // overlay tap uses.
                Animation animation = AnimationUtils.loadAnimation(AddPresentCouponsActivity.this, R.anim.catslist_hide_st);
                animation.setAnimationListener(new AnimationListener() {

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

        createButton = (TextView) findViewById(R.id.create_tv);
        createButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing has been picked if the coupon id or amount is 0, which is the case for
                // the initial empty Coupon. The request is not sent in that case.
                if (selectedCoupon.couponId == 0 || selectedCoupon.money == 0) {
                    Toast.makeText(context, "请选择相应的优惠券", Toast.LENGTH_LONG).show();
                    return;
                }

                String name = nameText.getText().toString().trim();
                String num = numInput.getText().toString().trim();
                String score = valueInput.getText().toString().trim();
                // The name is never typed here, because it comes from the coupon pick. An empty
                // name therefore also means no coupon has been applied to the card.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(num) || TextUtils.isEmpty(score)) {
                    Toast.makeText(context, "礼品名，数量和积分不能为空！", Toast.LENGTH_LONG).show();
                } else {
                    // Integer.valueOf throws on text such as "1.5" or "abc". The catch turns that
                    // into a toast and stops before anything is sent, for example "12" parses to
                    // 12.
                    try {
                        presentInfo.num = Integer.valueOf(numInput.getText().toString().trim());
                        presentInfo.score = Integer.valueOf(valueInput.getText().toString().trim());
                    } catch (Exception e) {
                        Toast.makeText(context, "数量和积分值必须为整数！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    presentInfo.type = 2;
                    presentInfo.name = name;
                    presentInfo.couponsId = selectedCoupon.couponId;
                    // The store id comes from StorePrefs here. The follow-up broadcast after
                    // success takes it from AppSettings instead.
                    presentInfo.storeId = StorePrefs.getInstance().getStoreId();
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The loading overlay is shown before the request starts. The handler below
                    // acts only on messages whose what is 1, which is the value passed in here.
                    new TaskHelper(context, handler, 1).addPresent(presentInfo);
                }
            }
        });

        cancelText = (TextView) findViewById(R.id.cancel_tv);
        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否有输入
                if (hasInput()) {
                    showDiscardDialog();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds the excluded-category line by joining the names of the coupon's class ids with "、".
     * For example, ids [a, b, c] give "A、B、C", with no separator after the last name. An empty id
     * list leaves the text empty, and the label then reads that every category can be used.
     */
    private void setLimitClassText(Coupon coupon) {
        String text = "";
        List<String> classIds = coupon.getClassIds();
        for (int i = 0; i < classIds.size(); i++) {
            if (i < (classIds.size() - 1)) {
                text = text + ClassDao.getInstance().getClassNameById(classIds.get(i)) + "、";
            } else {
                text = text + ClassDao.getInstance().getClassNameById(classIds.get(i));
            }
        }

        if (!TextUtils.isEmpty(text)) {
            limitTypeText.setText("不可用分类：" + text);
        } else {
            limitTypeText.setText("不可用分类：所有分类都可用");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true as soon as any of the three fields holds non-blank text. Because nameText is
     * filled by picking a coupon, a pick alone counts as input and triggers the discard prompt.
     */
    private boolean hasInput() {
        String name = nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            return true;
        }
        String num = numInput.getText().toString().trim();
        if (!TextUtils.isEmpty(num)) {
            return true;
        }
        String score = valueInput.getText().toString().trim();
        if (!TextUtils.isEmpty(score)) {
            return true;
        }

        return false;
    }

    /**
     * Confirming dismisses the dialog and then closes the screen. Cancelling only dismisses it, so
     * the entered values stay in place.
     */
    private void showDiscardDialog() {

        final ConfirmDialog dialog = new ConfirmDialog(this,
                "AddPresentActivity", 1);
        dialog.setMessage("确定要放弃添加礼券?");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

            @Override
            public void onClick() {
                dialog.dismiss();
                finish();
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
     * The title-bar back button uses the same input check as the cancel text and the hardware back
     * key. All three exits behave the same way.
     */
    private void setupTitleBar() {
        TitleBar2 bar = getTitleBar();
        bar.setTitle("新增礼券", Color.rgb(255, 255, 255));
        bar.setLeftButton(R.drawable.back_btn, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断是否有输入
                if (hasInput()) {
                    showDiscardDialog();
                } else {
                    finish();
                }
            }

        });
    }


    /**
     * Returning true for the back key consumes the event. This stops the default back handling
     * from closing the screen before the discard prompt can show.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 判断是否有输入
            if (hasInput()) {
                showDiscardDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The handler is created on the UI thread, so the view and toast updates in handleMessage run
     * on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                loadingLayout.setVisibility(View.GONE);
                Bundle result = msg.getData();
                // The task result is read from the "result" entry of the message bundle. Both
                // outcomes first hide the loading overlay.
                HttpResult taskResult = (HttpResult) result.getSerializable("result");
                if (taskResult.isSuccess()) {
                    // The pieces join to "com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData".
                    // Receivers must register for exactly this action string.
                    Intent downIntent = new Intent("com.obnovia.xunxin.biz.qqcg" + "" +
                            ".intent" +
                            ".action.DownPresentData");
                    // Other parts of the app that listen for this action can reload their gift
                    // data after the new gift is saved.
                    sendBroadcast(downIntent);
                    Toast.makeText(context, "添加成功", Toast.LENGTH_LONG).show();
                    // finish comes before the broadcast bean is sent. The screen closes whether or
                    // not that follow-up call succeeds.
                    finish();
                    try {
                        // This notifies all roles of the store with code 104 and the label "礼品".
                        // Any exception is printed and swallowed, so the success the user already
                        // saw stands.
                        XunXinBizApplication.sendBroadcastBean(
                                String.valueOf(AppSettings.getInstance().getStoreId()),
                                BroadcastBean.RoleType.all, 104, "礼品");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the server's message is shown and the form stays filled, so the
                    // user can correct it and submit again.
                    Toast.makeText(context, taskResult.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    };

}
