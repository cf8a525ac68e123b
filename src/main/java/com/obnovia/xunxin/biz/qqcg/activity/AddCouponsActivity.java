/*
 * Runs a form that builds a coupon and uploads it. The fields are an amount, an optional time
 * limit, an optional minimum spend and an optional set of excluded top-level goods categories.
 * onCreate binds the views, and a slide-in panel lets the user pick categories. The create button
 * validates the fields, copies them into couponInfo and hands that object to CouponsHttpInterface.
 * The reply comes back to handler as message 25. On success the handler broadcasts a
 * coupon-refresh action and shows a dialog that closes the screen. On failure it toasts the server
 * message.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.net.CouponsHttpInterface;
import app.model2.Coupon;
import app.model2.GoodsCategory;
import app.model2.KeyValuePair;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加优惠卷
 *
 */
public class AddCouponsActivity extends BaseActivity2 implements OnClickListener {
    private Context context;
    /**
     * The one Coupon filled in across the screen. The category confirm button writes the category
     * restriction into it at any time. The create button fills in the amounts and the name just
     * before upload.
     */
    private Coupon couponInfo;
    private EditText couponMoneyEt;
    private TextView limitTimeTv;
    private TextView noLimitTimeTv;
    private EditText limitTimeEt;
    private RelativeLayout limitTimeLayout;
    private TextView limitMoneyTv;
    private TextView noLimitMoneyTv;
    private RelativeLayout limitMoneyLayout;
    private EditText limitMoneyEt;
    private TextView cancelTv;
    private TextView createTv;

    private TextView classTv;
    private RelativeLayout goodsLayout;
    private ListView typeList;

    private View goodsBg;
    private ImageView typeImage;    //type buttom
    /**
     * Stays null when there are no top-level categories, so every panel handler checks it before
     * use.
     */
    private GoodsTypeAdapter classAdapter;
    private LinearLayout loadingLayout;
    private TextView startAddClassBt;
    private TextView startAddClassTv;
    private TextView classCancelTv;
    private TextView classSureTv;
    private List<GoodsCategory> classList = new ArrayList<GoodsCategory>();

    /**
     * Receives the upload result. The HttpResult is read from the message bundle under the key
     * "result" before the switch on what.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            HttpResult result = (HttpResult) data.getSerializable("result");
            switch (msg.what) {
                // 25 is the request code passed to CouponsHttpInterface in the create button's
                // listener. This branch hides the loading overlay shown there.
                case 25:
                    loadingLayout.setVisibility(View.GONE);
                    if (result.isSuccess()) {
                        Intent intent = new Intent();
                        // Tells any registered coupon list to reload so the new coupon appears.
                        // The broadcast is sent before the dialog, so it goes out even if the user
                        // never confirms.
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshcoupons");
                        sendBroadcast(intent);
                        showSuccessDialog();
                    } else {
                        Toast.makeText(context, result.getMessage(),Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };


    /**
     * Not called from onKeyDown alone: the title bar's back button finishes without this
     * confirmation.
     */
    private void showDiscardDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, "AddPresentActivity", 1);
        dialog.setMessage("确定要放弃添加优惠券?");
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

    private void showSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
        dialog.setMessage("恭喜您添加优惠券成功！");
        dialog.setTitle("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                finish();
            }
        }, "确定");
        // With cancel disabled, the positive button is the only way out. It always finishes the
        // screen after a successful upload.
        dialog.getDialog().setCancelable(false);
        dialog.show();
    }


    /**
     * 加载分类列表
     */
    private void loadClassList() {
        // Parent id 0 selects only top-level categories. Called once from onCreate, so the list is
        // not reloaded after returning from GoodsClassActivity.
        classList = ClassDao.getInstance().getClassesByParentId(0);
        if(classList!=null&&classList.size()>0){
            typeList.setVisibility(View.VISIBLE);
            startAddClassBt.setVisibility(View.GONE);
            startAddClassTv.setVisibility(View.GONE);
            classAdapter = new GoodsTypeAdapter(context, classList);
            typeList.setAdapter(classAdapter);
            typeList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each tap flips one row in the adapter's selection. The panel's confirm
                        // button reads the result later.
                        classAdapter.toggleSelection(position);
                }
            });
        }else{
            // With no categories, the list is not shown. Instead a prompt opens
            // GoodsClassActivity, and classAdapter stays null.
            startAddClassBt.setVisibility(View.VISIBLE);
            startAddClassTv.setVisibility(View.VISIBLE);
            startAddClassBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, GoodsClassActivity.class);
                    startActivity(intent);
                }
            });
        }
    }


    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("新增优惠券", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks fields in screen order and stops at the first problem with a short toast. The amount
     * must be non-empty and not zero. The time limit is checked only while its row is visible and
     * must be non-empty and not zero. The minimum spend is checked only while visible and need
     * only be non-empty, so 0 passes.
     */
    public boolean validateInput() {
        String text = "";
        if (TextUtils.isEmpty(couponMoneyEt.getText().toString().trim())) {
            text = "优惠券使用金额不能为空";
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return false;
        } else if (Integer.valueOf(couponMoneyEt.getText().toString().trim()) == 0) {
            text = "使用金额不能等于0";
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Visibility of the row is the on/off flag for the time limit. The limit/no-limit toggles
        // in onCreate are what change it.
        if (limitTimeLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(limitTimeEt.getText().toString().trim())) {
                text = "使用期限不能为空";
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return false;
            } else if (Integer.valueOf(limitTimeEt.getText().toString()) == 0) {
                text = "使用期限不能等于0";
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (limitMoneyLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(limitMoneyEt.getText().toString().trim())) {
                text = "消费金额不能为空";
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the category panel. When opening, the panel is made visible before the show
            // animation so it can be drawn. When closing, the grey background is dropped at
            // animation start and the panel only at animation end, so the slide-out stays visible.
            case R.id.class_tv:
                 Animation animation;
                if (goodsLayout.getVisibility() == View.GONE) {
                    goodsLayout.setVisibility(View.VISIBLE);
                    goodsBg.setVisibility(View.VISIBLE);
                    animation = AnimationUtils.loadAnimation(this,R.anim.catslist_show);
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
                } else {
                    animation = AnimationUtils.loadAnimation(this,R.anim.catslist_hide_st);
                    animation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            goodsBg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            goodsLayout.setVisibility(View.GONE);
                        }
                    });
                }

                goodsLayout.startAnimation(animation);
                break;

            // Tapping the dimmed background or the arrow image closes the panel only if it is
            // showing, and leaves the current selection untouched.
            case R.id.goods_rl_bg:
                if (goodsLayout.isShown()) {
                     hideClassPanel();
                }
                break;
            case R.id.type_image:
                if (goodsLayout.isShown()) {
                     hideClassPanel();
                }
                break;
            case R.id.class_cancel_tv:
                // Cancel discards the rows picked in the adapter, but not a restriction already
                // confirmed into couponInfo.
                hideClassPanel();
                if (classAdapter != null) {
                    classAdapter.clearSelection();
                }
                break;
            case R.id.class_sure_tv:
                hideClassPanel();
                // No adapter means there were no categories to pick, so nothing is stored.
                if (classAdapter == null) {
                    break;
                }
                // Excluding every category would leave the coupon usable nowhere, so this is
                // refused. The method returns while couponInfo keeps whatever restriction was
                // confirmed before.
                if(classAdapter.selectedItems.size()==classAdapter.items.size()){
                    Toast.makeText(context, "不能限制所有的分类", Toast.LENGTH_LONG).show();
                    return;
                }
                if (classAdapter.selectedItems.size() > 0) {
                    List<String> ids = new ArrayList<String>();

                    String names = "";
                    // Each selected pair holds the category name as key and its id as value. The
                    // names are joined with "、" and the last separator is skipped. Example: with A
                    // and B selected, names is "A、B" and ids holds their two values.
                    for (int i = 0; i < classAdapter.selectedItems.size(); i++) {
                        KeyValuePair info = classAdapter.selectedItems
                                .get(i);
                        names += info.key;
                        if(i!=classAdapter.selectedItems.size()-1){
                            names+="、";
                        }
                        ids.add(info.value);
                    }
                    classTv.setText("限制以下分类：" + names);
                    couponInfo.setClassIds(ids,names);

                } else {
                    // An empty confirmed selection clears any earlier restriction on the coupon.
                    classTv.setText("选择限制分类");
                    couponInfo.limitClass = "";

                }
                break;
        }

    }




    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_coupons_activity);
        context = AddCouponsActivity.this;
        couponInfo = new Coupon();
        initTitleBar();

        ((TextView)findViewById(R.id.yuan1)).setText(StorePrefs.getInstance().getCurrencyUnit()+"可使用此券");
        ((TextView)findViewById(R.id.yuan2)).setText(StorePrefs.getInstance().getCurrencyUnit());
        couponMoneyEt = (EditText) findViewById(R.id.coupons_money_et);
        limitTimeTv = (TextView) findViewById(R.id.limittime_tv);
        noLimitTimeTv = (TextView) findViewById(R.id.no_limittime_tv);
        limitTimeEt = (EditText) findViewById(R.id.limittime_et);
        limitTimeLayout = (RelativeLayout) findViewById(R.id.rl3);
        limitMoneyTv = (TextView) findViewById(R.id.limitmoney_tv);
        noLimitMoneyTv = (TextView) findViewById(R.id.no_limitmoney_tv);
        limitMoneyLayout = (RelativeLayout) findViewById(R.id.rl5);
        limitMoneyEt = (EditText) findViewById(R.id.limitmoney_et);
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        createTv = (TextView) findViewById(R.id.create_tv);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
        // 初始化设置
        noLimitTimeTv.setSelected(true);
        noLimitMoneyTv.setSelected(true);
        // The no-limit options start selected. Each toggle acts only when its row's visibility
        // would change, so tapping the already active option does nothing.
        limitTimeTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (limitTimeLayout.getVisibility() != View.VISIBLE) {
                    limitTimeTv.setSelected(true);
                    noLimitTimeTv.setSelected(false);
                    limitTimeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        noLimitTimeTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (limitTimeLayout.getVisibility() == View.VISIBLE) {
                    limitTimeTv.setSelected(false);
                    noLimitTimeTv.setSelected(true);
                    limitTimeLayout.setVisibility(View.GONE);
                }
            }
        });
        limitMoneyTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (limitMoneyLayout.getVisibility() != View.VISIBLE) {
                    limitMoneyTv.setSelected(true);
                    noLimitMoneyTv.setSelected(false);
                    limitMoneyLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        noLimitMoneyTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (limitMoneyLayout.getVisibility() == View.VISIBLE) {
                    limitMoneyTv.setSelected(false);
                    noLimitMoneyTv.setSelected(true);
                    limitMoneyLayout.setVisibility(View.GONE);
                }
            }
        });
        createTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Conversion to Coupon happens only after validateInput has accepted every visible
                // field. The overlay stays up until handler gets message 25.
                if (validateInput()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    couponInfo.money = Integer.valueOf(couponMoneyEt.getText()
                            .toString().trim());
                    // A hidden time row is stored as 0, meaning no time limit.
                    if (limitTimeLayout.getVisibility() == View.VISIBLE) {
                        couponInfo.limitTime = Integer.valueOf(limitTimeEt.getText()
                                .toString());
                    } else {
                        couponInfo.limitTime = 0;
                    }
                    // Minimum spend is 0 when its row is hidden or its text is empty.
                    couponInfo.limitMoney = limitMoneyLayout.getVisibility() == View.VISIBLE&&!TextUtils.isEmpty(limitMoneyEt.getText().toString()) ? Integer
                            .valueOf(limitMoneyEt.getText().toString()) : 0;
                    // The name is derived from the amount. Example: money 50 gives "50" + currency
                    // unit + "优惠券".
                    couponInfo.couponName = couponInfo.money+StorePrefs.getInstance().getCurrencyUnit()+"优惠券";
                    CouponsHttpInterface couponsHttpInterface = new CouponsHttpInterface(context, handler,
                            25);
                    couponsHttpInterface.uploadCoupon(couponInfo);
                }
            }
        });
        cancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // These views must be bound before loadClassList runs at the end of onCreate, because it
        // sets their visibility and the list adapter.
        classTv = (TextView) findViewById(R.id.class_tv);
        classTv.setOnClickListener(this);
        typeList = (ListView) findViewById(R.id.list_type);
        goodsLayout = (RelativeLayout) findViewById(R.id.goods_rl);
        goodsBg = findViewById(R.id.goods_rl_bg);
        goodsBg.setOnClickListener(this);

        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setOnClickListener(this);
        startAddClassBt = (TextView) findViewById(R.id.start_add_class_bt);
        startAddClassTv = (TextView) findViewById(R.id.start_add_class_tv);
        classCancelTv = (TextView) findViewById(R.id.class_cancel_tv);
        classCancelTv.setOnClickListener(this);
        classSureTv = (TextView) findViewById(R.id.class_sure_tv);
        classSureTv.setOnClickListener(this);

        loadClassList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the category panel first if it is showing. Otherwise it asks before
        // discarding the form.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (goodsLayout.isShown()) {
                 hideClassPanel();
            } else {
                showDiscardDialog();
            }
            // super is not called for back, so the framework's own back handling is skipped here.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same slide-out as the closing branch of onClick. The background goes at animation start and
     * the panel at animation end.
     */
    public void hideClassPanel() {
        final Animation animation = AnimationUtils.loadAnimation(this,R.anim.catslist_hide_st);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                goodsBg.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                goodsLayout.setVisibility(View.GONE);
            }
        });
        goodsLayout.startAnimation(animation);
    }

}
