/*
 * Screen for turning one of the store's coupons into a prize. Coupons from CouponDao fill a list
 * that slides in and out. Picking a coupon fills the detail views and the summary text that later
 * becomes the prize name. The create button checks the input, fills a Present and sends it through
 * TaskHelper with request code 25. resultHandler takes the reply, hides the waiting overlay, and
 * on success broadcasts a prize refresh action and shows a success dialog that cannot be cancelled
 * and finishes the screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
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

import app.model2.Coupon;
import app.model2.Present;
import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.broadcast.StorePrefs;
import app.util.MediaUtils;
import app.net.result.HttpResult;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponSelectAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

@SuppressLint("HandlerLeak")
public class AddPrizeCouponsActivity extends BaseActivity2
{
    private Context context = null;
    /**
     * Created once in onCreate and reused on every create press. Count and amount are written only
     * when their fields are non-empty, so values from an earlier press stay if a field is later
     * cleared.
     */
    private Present prizeRequest;
    private TextView couponSummaryView;//优惠券金额、减免金额及title

    private EditText countEdit;

    private EditText amountEdit;

    private ImageView storeSwitch;
    private ImageView xunxinSwitch;
    /**
     * 1 means on and 0 means off. Both switches start on, and the click listeners flip only
     * between these two values. The create button copies storeOpen into prizeSwitch and xunxinOpen
     * into commonSwitch.
     */
    private int storeOpen = 1;
    private int xunxinOpen = 1;

    private RelativeLayout couponListLayout;
    private ListView couponList;
    private CouponSelectAdapter couponAdapter;
    private List<Coupon> coupons;
    /**
     * Stays null until a list row is tapped, and the create button refuses to send while it is
     * null.
     */
    private Coupon selectedCoupon;

    private TextView moneyText;//优惠金额
    private TextView limitText;//消费满额限制
    private TextView timeText;//有效日期
    private RelativeLayout addLayout;//选择优惠券
    private LinearLayout waitingLayout;
    private TextView createButton;
    private TextView cancelButton;
    private TextView limitTypeText;

    /**
     * 显示优惠券不可用分类
     */
    private void showDisabledCategories(Coupon coupon)
    {
    	// Joins the class names with 、 and leaves no trailing separator, so ids [a, b] give
    	// name(a)、name(b). An empty id list leaves payment empty, which shows the message that
    	// every category is usable.
    	List<String> array = coupon.getClassIds();
    	String payment = "";
    	for(int i=0;i<array.size();i++)
    	{
    		if(i<array.size()-1)
        	{
        		payment = payment+ClassDao.getInstance().getClassNameById(array.get(i))+"、";
        	}
    		else
    			payment = payment+ClassDao.getInstance().getClassNameById(array.get(i));
    	}
    	if(!TextUtils.isEmpty(payment))
    	{
    		limitTypeText.setText("不可用分类："+payment);
    	}
    	else
    	{
    		limitTypeText.setText("不可用分类：所有分类都可用");
    	}
    }
    /**
     * 显示退出活动的对话框
     */
    private void showExitDialog()
    {
    	// Confirming finishes the screen without sending anything, while cancelling only closes
    	// the dialog.
    	final ConfirmDialog dialog = new ConfirmDialog(AddPrizeCouponsActivity.this,"AddPresentActivity",1);
		dialog.setMessage(getString(R.string.sure_drop_addprize));
		dialog.setPositiveButton(new DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialog.dismiss();
				finish();
			}
		},"确定");
		dialog.setNegativeButton(new DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();	
    }
    /**
     * 显示新增奖品成功的对话框
     */
    private void showSuccessDialog()
    {
    	final ConfirmDialog dialog = new ConfirmDialog(AddPrizeCouponsActivity.this,"",1);
		dialog.setMessage(getString(R.string.addprize_success));
		dialog.setTitle("");
		dialog.setPositiveButton(new DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialog.dismiss();
				finish();
			}
		},"确定");
		// With cancel disabled, the positive button is the only way out of the dialog, and it also
		// finishes the screen.
		dialog.getDialog().setCancelable(false);
		dialog.show();
    }
    /**
     * 初始化topbar
     */
    private void initTitleBar()
    {
        TitleBar2 titleBar=getTitleBar();
        titleBar.setTitle("新增奖品",Color.rgb(255, 255, 255));
        // The title-bar back button finishes at once, while the hardware back key asks first
        // through showExitDialog.
        titleBar.setLeftButton(R.drawable.back_btn,new View.OnClickListener(){//传一个图片的资源文件
            @Override
            public void onClick(View v)
            {
                AddPrizeCouponsActivity.this.finish();
            }                   
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_prizecoupons_activity);
		context = AddPrizeCouponsActivity.this;
		prizeRequest = new Present();
		/**
		 * 初始化topbar
		 */
		initTitleBar();
		/**
		 * 初始化界面资源
		 */
		couponListLayout = (RelativeLayout)findViewById(R.id.coupons_rl);
		couponSummaryView = (TextView)findViewById(R.id.pname1);//优惠券摘要
		TextView dollar = (TextView)findViewById(R.id.dollar_tv);
		dollar.setText(StorePrefs.getInstance().getCurrencySymbol());
		countEdit = (EditText)findViewById(R.id.pname3);
		amountEdit = (EditText)findViewById(R.id.pname5);
		storeSwitch = (ImageView)findViewById(R.id.store_prize_oct);
		xunxinSwitch = (ImageView)findViewById(R.id.xunxin_prize_oct);
		// The initial switch images are taken from the fields, so they match the default value of
		// 1 (on).
		storeSwitch.setVisibility(View.VISIBLE);
		xunxinSwitch.setVisibility(View.VISIBLE);
		if(storeOpen == 0)
		{
			storeSwitch.setBackgroundResource(R.drawable.xunxin_close);
		}
		else
		{
			storeSwitch.setBackgroundResource(R.drawable.xunxin_open);
		}
		moneyText = (TextView)findViewById(R.id.coupons_money_tv);
		limitText = (TextView)findViewById(R.id.limitmoney_tv);
		timeText = (TextView)findViewById(R.id.limittime_tv);
		addLayout = (RelativeLayout)findViewById(R.id.add_iv1);
		// Loaded once. Row positions from the list index straight into this same list, which keeps
		// the click handler aligned with the adapter.
		coupons = CouponDao.getInstance().getAllCoupons();
		couponList = (ListView)findViewById(R.id.list_coupons);
		limitTypeText = (TextView)findViewById(R.id.limittype_tv);
		couponAdapter = new CouponSelectAdapter(context,coupons);
		selectedCoupon = null;
		couponList.setAdapter(couponAdapter);
		couponList.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedCoupon = coupons.get(position);
				// View.setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if(android.os.Build.VERSION.SDK_INT>=16)
				{
					addLayout.setBackground(getResources().getDrawable(R.drawable.coupons_normal_bg));
				}
				else
				{
					addLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupons_normal_bg));
				}
				moneyText.setText(String.valueOf(coupons.get(position).money));
				limitText.setText("消费满" + coupons.get(position).limitMoney + StorePrefs.getInstance().getCurrencyUnit() + "使用");
				// A limitTime of 0 is shown as no limit. Any other value is shown in days, so 7
				// gives 使用期限：7天.
				if (coupons.get(position).limitTime == 0)
				{
					timeText.setText("使用期限：无期限");
				}
				else
				{
					timeText.setText("使用期限：" + coupons.get(position).limitTime + "天");
				}
				// The summary text later becomes the prize name. For example, limitMoney 100 with
				// money 20 gives "100减20优惠券", while limitMoney 0 gives the money plus the currency
				// unit.
				if(coupons.get(position).limitMoney > 0)
				{
					couponSummaryView.setText(coupons.get(position).limitMoney + "减" + coupons.get(position).money + "优惠券");
				}
				else
				{
					couponSummaryView.setText(coupons.get(position).money + StorePrefs.getInstance().getCurrencyUnit() +"优惠券");
				}
				showDisabledCategories(coupons.get(position));
				// selectedPosition lets the adapter mark the chosen row, and notifyDataSetChanged
				// redraws the list so the mark appears.
				couponAdapter.selectedPosition = position;
				couponAdapter.notifyDataSetChanged();
				
				Animation animation = null;
				animation = AnimationUtils.loadAnimation(AddPrizeCouponsActivity.this, R.anim.catslist_hide_st);
				animation.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation arg0)
						{
							// GONE is set only when the hide animation ends, so the list stays on
							// screen while it animates out.
							couponListLayout.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation arg0)
						{
						}
						@Override
						public void onAnimationStart(Animation arg0)
						{
						}
					});
				couponListLayout.startAnimation(animation);

			}
			
		});
		addLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Animation animation = null;
				// The list opens only while it is GONE. A tap while it is visible leaves animation
				// null, so nothing happens.
				if (couponListLayout.getVisibility() == View.GONE)
				{
					// The keyboard is hidden so it does not cover the coupon list as it slides in.
					MediaUtils.hideKeyboard(AddPrizeCouponsActivity.this);
					couponListLayout.setVisibility(View.VISIBLE);
					animation = AnimationUtils.loadAnimation(AddPrizeCouponsActivity.this, R.anim.catslist_show);
					animation.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation arg0)
						{
						}
						@Override
						public void onAnimationRepeat(Animation arg0)
						{
						}
						@Override
						public void onAnimationStart(Animation arg0)
						{
						}
					});
				}
				if (animation != null)
				{
					couponListLayout.startAnimation(animation);
				}
			}
			
		});
		// Tapping the list's surrounding layout hides it with the same animation used after a
		// selection, without changing the selected coupon.
		couponListLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Animation animation = null;
				animation = AnimationUtils.loadAnimation(AddPrizeCouponsActivity.this, R.anim.catslist_hide_st);
				animation.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation arg0)
						{
							couponListLayout.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation arg0)
						{
						}
						@Override
						public void onAnimationStart(Animation arg0)
						{
						}
					});
				couponListLayout.startAnimation(animation);
			}
		});
		
		/**
		 * 店铺奖品开关状态
		 */
		storeSwitch.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(storeOpen == 0)
				{
					storeOpen = 1;
					storeSwitch.setBackgroundResource(R.drawable.xunxin_open);
				}
				else
				{
					storeOpen = 0;
					storeSwitch.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
		if(xunxinOpen == 0)
		{
			xunxinSwitch.setBackgroundResource(R.drawable.xunxin_close);
		}
		else
		{
			xunxinSwitch.setBackgroundResource(R.drawable.xunxin_open);
		}
		xunxinSwitch.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(xunxinOpen == 0)
				{
					xunxinOpen = 1;
					xunxinSwitch.setBackgroundResource(R.drawable.xunxin_open);
				}
				else
				{
					xunxinOpen = 0;
					xunxinSwitch.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
		waitingLayout = (LinearLayout)this.findViewById(R.id.xunxin_waiting);
		cancelButton = (TextView)this.findViewById(R.id.cancel_tv);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		createButton = (TextView)this.findViewById(R.id.create_tv);
		createButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks run in order: empty summary, no coupon, then a coupon with a zero id or
				// zero money. The summary is only filled on selection, so before any pick the
				// first check fires.
				if(TextUtils.isEmpty(couponSummaryView.getText().toString()))
				{
					Toast.makeText(AddPrizeCouponsActivity.this, "奖品名不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(selectedCoupon == null)
				{
					Toast.makeText(AddPrizeCouponsActivity.this, "请选择添加的优惠券", Toast.LENGTH_SHORT).show();
				}
				else if(selectedCoupon.couponId == 0 || selectedCoupon.money == 0)
				{
					Toast.makeText(AddPrizeCouponsActivity.this, "请选择添加的优惠券", Toast.LENGTH_SHORT).show();
				}
				else
				{
					prizeRequest.couponsId = selectedCoupon.couponId;
					prizeRequest.name = couponSummaryView.getText().toString().trim();
					prizeRequest.type = 3;
					prizeRequest.storeId = StorePrefs.getInstance().getStoreId();
					// An empty count or amount field leaves the Present default unchanged.
					// Text that is not an int in range, such as "2.5", is refused with a message
					// and nothing is sent.
					try
					{
						if(!TextUtils.isEmpty(countEdit.getText().toString().trim()))
						{
							prizeRequest.num = Integer.valueOf(countEdit.getText().toString().trim());
						}
						if(!TextUtils.isEmpty(amountEdit.getText().toString().trim()))
						{
							prizeRequest.commonNum = Integer.valueOf(amountEdit.getText().toString().trim());
						}
					}
					catch (NumberFormatException e)
					{
						Toast.makeText(AddPrizeCouponsActivity.this, "数量格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
					prizeRequest.commonSwitch = xunxinOpen;
					prizeRequest.prizeSwitch = storeOpen;
					// The overlay stays up until resultHandler receives the reply with code 25.
					waitingLayout.setVisibility(View.VISIBLE);
					// The request code 25 given here must match the msg.what test in
					// resultHandler, or the reply is ignored.
					new TaskHelper(context, resultHandler,
							25).addPresent(prizeRequest);
				}

			}
			
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key always asks for confirmation, even when nothing has been entered.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 服务返回结果的处理
	 */
	private Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The result is read before msg.what is checked, and messages with any code other than
			// 25 are then ignored.
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			if(msg.what == 25)
			{
				waitingLayout.setVisibility(View.GONE);
				if(result.isSuccess())
				{
					Intent intent =new Intent();
					// Receivers registered for this action are told to reload the prize list
					// before the success dialog appears.
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
					AddPrizeCouponsActivity.this.sendBroadcast(intent);
					showSuccessDialog();
				}
				else
				{
					Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		
	};

}
