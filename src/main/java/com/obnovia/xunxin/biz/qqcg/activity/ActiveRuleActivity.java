/*
 * Shows the rules of one promotion passed in by the caller and signs the store up for it. The
 * title and rule text come from the PromotionRule extra. The button submits at once for type 3, or
 * opens a goods picker whose result is filtered against the local goods store and then submitted.
 * Both submissions go through GoodsApi with message code 3, and ResultHandler turns the reply into
 * a toast. On success it also sends an enrollment message built from the store name and the
 * promotion's label.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.model2.PromotionRule;
import app.broadcast.StorePrefs;
import app.net.GoodsApi;
import app.net.result.HttpResult;

import com.obnovia.srv.im.body.GoodsIdList;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**  活动规则  */
public class ActiveRuleActivity extends BaseActivity2 {
	private Context context;
	private PromotionRule activeType;
	private TextView titleView;
	private TextView contentView;
	private Button saveButton;
	/**
	 * Shared by both submission paths; it is created at field initialization, so it exists before
	 * any click.
	 */
	private ResultHandler resultHandler = new ResultHandler(this);
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activerule_activity);
		context = this;

        Intent intent = getIntent();
        activeType = new PromotionRule();
        // The activity needs this extra, because initViews and ResultHandler read activeType.type
        // without a null check.
        activeType = (PromotionRule) intent.getSerializableExtra("mActiveType");


		initTitleBar();
		initViews();
		initData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
		// Registered here and released in onDestroy; keep the two together, since unregistering a
		// receiver that was never registered throws.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

    /** init titleBar */
    private void initTitleBar() {
        TitleBar2 mTitleBar = getTitleBar();
        mTitleBar.setTitle("活动规则",Color.rgb(255,255, 255));
        mTitleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

	/** init Views */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.rule_titlename);
		contentView = (TextView) findViewById(R.id.rule_lookcontent_tv);

        // Types 1 to 7 each get their own title; any other value leaves the title that the layout
        // supplies.
        int type = activeType.type;
        if(type == 1) {
            titleView.setText("【精划算】活动规则");
        } else if(type == 2) {
            titleView.setText("【限时购】活动规则");
        } else if(type == 3) {
            titleView.setText("【找好店】活动规则");
        } else if(type == 4) {
            titleView.setText("【精品购】活动规则");
       } else if(type == 5) {
            titleView.setText("【每日购】活动规则");
        } else if(type == 6) {
            titleView.setText("【今日特价】活动规则");
        } else if(type == 7) {
            titleView.setText("【热销商品】活动规则");
        }


		contentView.setText(activeType.ruleText);

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 找好店不需要选商品*/
                if (activeType.type == 3) {
                    // Type 3 needs no goods, so the request is sent with a null list and no picker
                    // is shown.
                    new GoodsApi(context, resultHandler, 3).addActiveCases(null, activeType.type);
                }else {
                    Intent intent = new Intent();
                    intent.setClass(context, SendGoodsActivity.class);
                    intent.putExtra("limit", activeType.goodsLimited);
                    // Request code 0 is the one onActivityResult checks before it reads the picked
                    // ids; the picker is given the promotion's goods limit.
                    startActivityForResult(intent, 0);
                }


            }
        });

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker, or any other request code, submits nothing.
		if (resultCode == RESULT_OK && requestCode == 0) {
			ArrayList<String> ids = data.getStringArrayListExtra("GoodsId");
			GoodsIdList list = new GoodsIdList();
			list.setIds(ids);
			System.out.println("商品id" + list.toString());
			ArrayList<Goods2> goods=new ArrayList<Goods2>();
			for(int i=0;i<ids.size();i++){
			 // Each id string is parsed as a long and looked up locally; a non-numeric id throws
			 // NumberFormatException.
			 Goods2 goods2	=GoodsDao.getInstance().getGoodsById(Long.valueOf(ids.get(i).toString()));
			 // Goods missing from the local store, or with goodsFlag 1, are dropped. For example,
			 // picking ids 5 and 8 where goods 8 has goodsFlag 1 submits only goods 5. If every
			 // pick is dropped, an empty list is sent.
			 if (goods2!=null&&goods2.goodsFlag!=1) {
				 goods.add(goods2);
			}
			}
			
			 new GoodsApi(context, resultHandler, 3).addActiveCases(goods, activeType.type);
			
		}
	}

	/** init datas */
	private void initData() {

	}

	/** Handler */
	static class ResultHandler extends Handler {
		/**
		 * Weak, so a reply that arrives after the activity is gone does not keep it alive; such
		 * replies are dropped by the null check below.
		 */
		WeakReference<ActiveRuleActivity> activityRef;

		ResultHandler(ActiveRuleActivity activity) {
			activityRef = new WeakReference<ActiveRuleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ActiveRuleActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// 3 is the code given to GoodsApi in both submission paths; messages with other codes
			// are ignored.
			if (msg.what == 3) {
				final HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");
				if (httpResult.isSuccess()) {

                    if(activity.activeType.type == 3){
                        Toast.makeText(activity.context, "报名成功，请等待通知", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(activity.context, "上传成功，请等待审核通过", Toast.LENGTH_LONG).show();
                    }


                    // The enrollment message is the stored store name followed by the type's
                    // label; for a type outside 1 to 7 only the bare name is sent.
                    String storeName = StorePrefs.getInstance().getStoreName();
                    if(activity.activeType.type == 1) {
                        storeName = storeName+"报名【精划算】";
                    } else if(activity.activeType.type == 2) {
                        storeName = storeName+"报名【限时购】";
                    } else if(activity.activeType.type == 3) {
                        storeName = storeName+"报名【找好店】";
                    } else if(activity.activeType.type == 4) {
                        storeName = storeName+"报名【精品购】";
                    } else if(activity.activeType.type == 5) {
                        storeName = storeName+"报名【每日购】";
                    } else if(activity.activeType.type == 6) {
                        storeName = storeName+"报名【今日特价】";
                    } else if(activity.activeType.type == 7) {
                        storeName = storeName+"报名【热销商品】";
                    }
                    XunXinBizApplication.sendActivityEnrollMessage(storeName);

				} else {
                    // Failure messages stay on screen longer for type 3 than for the other types.
                    if(activity.activeType.type == 3){
                        Toast.makeText(activity.context, httpResult.getMessage(), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(activity.context, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                    }
				}
                return;
			}

		}
	}

}
