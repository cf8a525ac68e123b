/*
 * Lets the user pick one of three delivery-fee options for a Goods2 object handed over by start(),
 * and writes each choice straight into that shared object. start() stores the object and the mode
 * in static fields before launching. onCreate finishes at once if config is null; otherwise it
 * draws the check marks from the city-prefixed fields (mode 1) or the plain fields, copies the
 * current template id into selectedTplId, and requests the template list. ResultHandler rebuilds
 * the template rows from the reply, highlights the row whose id matches, and stores a tapped row's
 * id back into config. onDestroy clears config only when the screen is finishing.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.model2.Goods2;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品管理,同城配送
 */
public class GoodsTCPSActivity extends BaseActivity2 {
    /**
     * Holds the caller's own reference, not a copy, so every field assignment below changes the
     * caller's object directly.
     */
    private static Goods2 config;
    /**
     * Only the value 1 selects the city-prefixed fields of config; any other value selects the
     * plain fields.
     */
    private static int mode; // 1 城际配送,否则同城配送

    private Context context;
    private RelativeLayout rowFirst, rowSecond, rowThird;
    private ImageView checkFirst, checkSecond, checkThird;
    private LinearLayout freightList; // 运费模板列表

    /**
     * Static so the static ResultHandler and its row listeners can read and update it; it is
     * loaded from config in onCreate before the template request goes out.
     */
    private static Integer selectedTplId; // 选中运费模板 ID
    /**
     * The highlighted check image in the template list, kept so that a later tap can clear its
     * background.
     */
    private ImageView selectedCheck;

    /**
     * Must be used instead of a bare Intent. onCreate reads config and mode, and config is null
     * once an instance has finished.
     */
    public static void start(Context context, Goods2 config, int mode) {
        GoodsTCPSActivity.config = config;
        GoodsTCPSActivity.mode = mode;
        Intent intent = new Intent(context, GoodsTCPSActivity.class);
        context.startActivity(intent);
    }

    private void initTitleBar() {
        TitleBar2 mAppBar = getTitleBar();
        mAppBar.setTitle(mode == 1 ? "城际配送" : "同城配送", Color.rgb(0xff, 0xff, 0xff));
        mAppBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsTCPSActivity.this.finish();
            }
        });
        mAppBar.setRightButton("   确定  ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsTCPSActivity.this.finish();
            }
        });
    }

    private void initViews() {
        freightList = (LinearLayout) findViewById(R.id.yfmb_ll);
        rowFirst = (RelativeLayout) findViewById(R.id.rl0);
        checkFirst = (ImageView) findViewById(R.id.img0);
        rowSecond = (RelativeLayout) findViewById(R.id.rl1);
        checkSecond = (ImageView) findViewById(R.id.img1);
        rowThird = (RelativeLayout) findViewById(R.id.rl2);
        checkThird = (ImageView) findViewById(R.id.img2);

        // The three states are exclusive: a no-send-price flag of 1 selects the first row;
        // otherwise a freight type of 0 selects the second; any other type selects the third and
        // shows the template list. Example: noSendPrice 0 and freightType 1 show the third check
        // and the list.
        if (mode == 1) {
            if (config.cityNoSendPrice == 1) {
                checkFirst.setVisibility(View.VISIBLE);
            } else {
                if (config.cityFreightType == 0) {
                    checkSecond.setVisibility(View.VISIBLE);
                } else {
                    checkThird.setVisibility(View.VISIBLE);
                    freightList.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (config.noSendPrice == 1) {
                checkFirst.setVisibility(View.VISIBLE);
            } else {
                if (config.freightType == 0) {
                    checkSecond.setVisibility(View.VISIBLE);
                } else {
                    checkThird.setVisibility(View.VISIBLE);
                    freightList.setVisibility(View.VISIBLE);
                }
            }
        }

        // First option: sets the no-send-price flag and resets both the freight type and the
        // template id to 0.
        rowFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    config.cityNoSendPrice = 1;
                    config.cityFreightType = 0;
                    config.cityFreightTplId = 0;
                } else {
                    config.noSendPrice = 1;
                    config.freightType = 0;
                    config.freightTplId = 0;
                }
                checkFirst.setVisibility(View.VISIBLE);
                checkSecond.setVisibility(View.GONE);
                checkThird.setVisibility(View.GONE);
                freightList.setVisibility(View.GONE);
            }
        });
        // Second option: freight type 0 with the flag and template id cleared, which is the state
        // initViews reads back as the second row.
        rowSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    config.cityFreightType = 0;
                    config.cityNoSendPrice = 0;
                    config.cityFreightTplId = 0;
                } else {
                    config.freightType = 0;
                    config.noSendPrice = 0;
                    config.freightTplId = 0;
                }
                checkFirst.setVisibility(View.GONE);
                checkSecond.setVisibility(View.VISIBLE);
                checkThird.setVisibility(View.GONE);
                freightList.setVisibility(View.GONE);
            }
        });
        // Third option: type 1, and the template id is copied from selectedTplId, which holds the
        // row last tapped in the list or the id loaded in onCreate.
        rowThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    config.cityFreightType = 1;
                    config.cityNoSendPrice = 0;
                    config.cityFreightTplId = selectedTplId;
                } else {
                    config.freightType = 1;
                    config.noSendPrice = 0;
                    config.freightTplId = selectedTplId;
                }
                checkFirst.setVisibility(View.GONE);
                checkSecond.setVisibility(View.GONE);
                checkThird.setVisibility(View.VISIBLE);
                freightList.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is null when the screen is opened without start(), or after an earlier instance
        // cleared it in onDestroy, so the screen closes before any view reads it.
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.goods_tcps_activity);
        context = this;
        initTitleBar();
        initViews();

        // Read after initViews because the row listeners only use it on click; it must be set
        // before the reply arrives, so that the handler can highlight the matching template.
        selectedTplId = mode == 1 ? config.cityFreightTplId : config.freightTplId;
        // The reply is delivered to ResultHandler, whose only case is 0.
        new GoodsApi(context, handler, 0).requestFreightTemplates(); // 获取运费模板列表
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing only while finishing keeps config for an instance that is destroyed and
        // recreated, for example on rotation.
        if (isFinishing()) {
            config = null;
        }
    }

    private ResultHandler handler = new ResultHandler(this);

    /**
     * Static, holding only a weak reference, so a queued reply does not keep a closed screen in
     * memory; replies that arrive after the screen is gone are dropped.
     */
    static class ResultHandler extends Handler {
        WeakReference<GoodsTCPSActivity> activityRef;

        ResultHandler(GoodsTCPSActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GoodsTCPSActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0: // 运费模板
                    // Old rows are removed first, so a second reply replaces the list instead of
                    // adding to it.
                    activity.freightList.removeAllViews();
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        try {
                            JSONObject datasJson = result.getJson().getJSONObject("datas");
                            // A null or missing freight_tpl entry leaves the list empty without an
                            // error.
                            if (datasJson.isNull("freight_tpl")) {
                                return;
                            }
                            JSONArray jsonArray = datasJson.getJSONArray("freight_tpl");
                            // Each array entry becomes one inflated row showing tpl_name, with its
                            // tpl_id stored in the view tag for the click handler.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                final View itemView = LayoutInflater.from(activity.context).inflate(R.layout.goods_danwei_item, null);
                                TextView nameTv = (TextView) itemView.findViewById(R.id.name_tv);
                                nameTv.setText(json.getString("tpl_name")); // 运费模板名称
                                // Only the row whose id equals the current selection is
                                // highlighted and remembered as selectedCheck.
                                if (selectedTplId == json.getInt("tpl_id")) { // 选中的模板
                                    ImageView check = (ImageView) itemView.findViewById(R.id.select_state_img);
                                    check.setBackgroundResource(R.drawable.goods_select_item);
                                    activity.selectedCheck = check;
                                }
                                itemView.setTag(json.getInt("tpl_id"));
                                itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The previous highlight is cleared first, so only one row
                                        // ever shows as selected.
                                        if (activity.selectedCheck != null) {
                                            activity.selectedCheck.setBackground(null);
                                        }
                                        ImageView check = (ImageView) itemView.findViewById(R.id.select_state_img);
                                        check.setBackgroundResource(R.drawable.goods_select_item);
                                        activity.selectedCheck = check;

                                        // 记录选中的模板ID
                                        selectedTplId = (Integer) itemView.getTag();
                                        // The list is visible only while the third option is
                                        // active, so the tapped id goes into the template field
                                        // that option uses.
                                        if (mode == 1) {
                                            config.cityFreightTplId = selectedTplId;
                                        } else {
                                            config.freightTplId = selectedTplId;
                                        }
                                    }
                                });

                                activity.freightList.addView(itemView);
                            }
                        } catch (JSONException e) {
                            // A parse error stops the loop; rows already added stay on screen.
                            e.printStackTrace();
                        }
                    } else {
                        // On a failed request the server's message is shown and the list stays
                        // empty, because it was cleared above.
                        Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
