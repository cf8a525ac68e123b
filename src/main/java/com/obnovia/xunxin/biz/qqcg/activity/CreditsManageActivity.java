/*
 * Shows a three-tab store credits screen: a ViewPager of three fragments with matching tab rows
 * and a sliding underline cursor. A popup menu on the title bar opens screens for adding gifts or
 * coupons. onCreate must call bindViews before initPages and setupPopupMenu, because bindViews
 * creates the popup and registers the broadcast receiver that those methods and onDestroy depend
 * on. Tab clicks move the pager, and pager scrolls move the cursor and, once a page is selected,
 * the tab highlight. The title shows the store's total score and is rewritten when a store-refresh
 * broadcast arrives.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.broadcast.StorePrefs;
import app.util.DeviceUtils;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.FragmentTabAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseListActivity;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分管理类
 */
public class CreditsManageActivity extends BaseListActivity {
	private Context context;
	private TitleBar2 titleBar = null;
	private List<Fragment> fragments;
	private ViewPager viewPager;
	private FragmentTabAdapter pagerAdapter;
	private ImageView cursorView;
	/**
	 * Width in pixels of one tab, a third of the screen width. It is static, so every instance of
	 * the activity shares it.
	 */
	private static int pageWidth = 0;
	private RelativeLayout creditsLayout, exchangeLayout, detailLayout;
	private Point screenSize = new Point();
	private View titleView;
	private ActionPopupWindow popupMenu;

	/**
	 * Both registered actions reach this receiver, but only the store-refresh action rewrites the
	 * title with the current total from StorePrefs.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh")) {
				titleBar.setTitle("积分管理" + "(" + StorePrefs.getInstance().getStoreSumScore() + ")", Color.rgb(255, 255, 255));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.credits_activity);
		titleView = findViewById(R.id.title);
		titleBar = getTitleBar();
		titleBar.setTitle("积分管理"  + "(" + StorePrefs.getInstance().getStoreSumScore() + ")", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		titleBar.setRightButton(R.drawable.title_top_rightmore,
				new View.OnClickListener() {
					public void onClick(View v) {
						// showPopupMenu only computes offsets; the popup is then shown anchored to
						// the right title button.
						showPopupMenu();
						popupMenu.setAnimationStyle(R.style.popupanimation);
						popupMenu.show(v);
						popupMenu.update();
					}
				}
		);
		
		bindViews();
		initPages();
		setupPopupMenu();
		selectInitialPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in bindViews.
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Places the popup just below the title bar. offsetY is the status bar height, taken from the
	 * top of the visible window frame, plus the title view's height. offsetX is 50 dp converted to
	 * pixels and rounded down after adding 0.5, e.g. 150 px at density 3.
	 */
	public void showPopupMenu(){
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		int paddingRight = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		popupMenu.offsetX = paddingRight;
		popupMenu.offsetY = statusBarHeight + titleView.getHeight();
	}
	
	private void bindViews(){
		creditsLayout = (RelativeLayout)findViewById(R.id.membercredits_rl);
		exchangeLayout = (RelativeLayout)findViewById(R.id.exchangepresent_rl);
		detailLayout = (RelativeLayout)findViewById(R.id.creditsdetail_rl);
		
		cursorView = (ImageView)findViewById(R.id.credit_top_line);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Created here because initPages adds its items and setupPopupMenu sets its listener.
		popupMenu = new ActionPopupWindow( context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		// 注册商家广播
		IntentFilter intf = new IntentFilter();
		intf.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
		intf.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
		registerReceiver(refreshReceiver, intf);
	}
	
	private void initPages(){
		screenSize = DeviceUtils.getScreenSize(context);
		// For example, a 1080 px wide screen gives 360 px per tab.
		pageWidth = screenSize.x / 3;

		fragments = new ArrayList<Fragment>();	//attach对应的显示图层
		// List order fixes the page indices: 0 is credits detail, 1 member credits, 2 gift
		// exchange, matching the indices given to the tab listeners below.
		fragments.add(new CreditsDetailFragment());
		fragments.add(new MemberCreditsFragment());
		fragments.add(new ExchangePresentFragment());

		Bitmap cursorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_line);	//加载底部长条位图
		// Takes the first pageWidth pixels of the underline image, so the image must be at least a
		// third of the screen wide or createBitmap throws.
		Bitmap cursorBitmap = Bitmap.createBitmap(cursorBmp, 0, 0, pageWidth, cursorBmp.getHeight());

		cursorView.setImageBitmap(cursorBitmap);	//当选中对应的标签时，底部条移到标签下面
		// Each TabClickListener constructor also highlights its tab, so these three calls end with
		// the detail tab selected.
		exchangeLayout.setOnClickListener(new TabClickListener(2));
		creditsLayout.setOnClickListener(new TabClickListener(1));
		detailLayout.setOnClickListener(new TabClickListener(0));

		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		popupMenu.addItem(new MenuItem(context,"新增礼品"));
		popupMenu.addItem(new MenuItem(context,"新增礼券"));

		detailLayout.setSelected(true);
	}
	
	private void selectInitialPage(){
        if(getIntent() != null 				//根据传进来的intent值确定显示哪个Fragment
        		&& getIntent().getExtras() != null) {
	        int entry_intent_page = this.getIntent().getIntExtra("page",0);
	        // Page 0 is already shown and highlighted, so only other values switch the tab and the
	        // page, which jumps without a smooth scroll.
	        if (entry_intent_page != 0) {
	        	selectTab(entry_intent_page);
	        	viewPager.setCurrentItem(entry_intent_page, false);
	        }
        }
	}

	private void setupPopupMenu() {
		popupMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(MenuItem item, int position) {
				Intent intent;
				// Positions follow the order the items were added in initPages: 0 is "新增礼品" and 1
				// is "新增礼券".
				switch (position) {
					case 0:
						intent = new Intent(context,AddPresentActivity.class);
						startActivity(intent);
						break;
					case 1:
						intent = new Intent(context,AddPresentCouponsActivity.class);
						startActivity(intent);
						break;
				}
			}
		});
	}

	/**
	 * Indices outside 0 to 2 leave the current highlight untouched.
	 */
	private void selectTab(int tabIndex){
		if (tabIndex == 0) {
			resetTabs();
			detailLayout.setSelected(true);
		} else if (tabIndex == 1) {
			resetTabs();
			creditsLayout.setSelected(true);
		} else if (tabIndex == 2) {
			resetTabs();
			exchangeLayout.setSelected(true);
		}
	}
	
	public void resetTabs(){
		creditsLayout.setSelected(false);
		exchangeLayout.setSelected(false);
		detailLayout.setSelected(false);
	}
	
	/**
	 * 根据点选tab显示对应的界面
	 */
	private class TabClickListener implements View.OnClickListener{
		private int tabIndex = 0;
		public TabClickListener(int index){
			tabIndex = index;
			// Because the constructor selects the tab, creating a listener moves the highlight at
			// once, which PageChangeListener relies on.
			selectTab(index);
		}

		@Override
		public void onClick(View view) {
			// Only the page is switched here; the highlight follows through onPageSelected.
			viewPager.setCurrentItem(tabIndex, false);
		}
	}
	
	/**
	 * 当滑动界面时调用，根据不同的界面显示对应的tab
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int value) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			// The cursor sits at the current page's left edge plus the dragged fraction of a tab:
			// with pageWidth 360, position 1 and offset 0.5 it is at 360 + 180 = 540 px.
			Matrix matrix = new Matrix();
			switch (position) {
			case 0:
				matrix.setTranslate(0, 0);
				break;
			case 1:
				matrix.setTranslate(pageWidth, 0);
				break;
			case 2:
				matrix.setTranslate(pageWidth * 2, 0);
				break;
			}
			matrix.postTranslate(pageWidth * offset, 0);
			cursorView.setImageMatrix(matrix);
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				detailLayout.setOnClickListener(new TabClickListener(0));
			} else if (position == 1) {
				creditsLayout.setOnClickListener(new TabClickListener(1));
			} else if (position == 2) {
				exchangeLayout.setOnClickListener(new TabClickListener(2));
			}
		}
	}
}
