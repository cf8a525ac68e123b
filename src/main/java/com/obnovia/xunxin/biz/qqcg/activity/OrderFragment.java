/*
 * Shows the store's orders as a pager of three or four pages (untreated, processed, an optional
 * distribution page, and history), with a tab row, a sliding cursor under it and a count label per
 * tab read from OrderDao. onActivityCreated builds the title bar and overflow menu and reads the
 * screen size, then calls initMenu and initViews in that order; tabWidth comes from the screen
 * width, so the size must be read first. The courier switch in StorePrefs decides whether the
 * distribution page exists, which moves history between pager index 3 and 2; selectTab,
 * TabClickListener and PageChangeListener all map through it. The filter popup and the order
 * broadcast receiver recount orders, copy the counts into XunXinBizApplication's static fields,
 * send a reminder broadcast and refresh the labels; the receiver also sends order notices to
 * sellers and the buyer over the IM service.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.db.dao.OrderDao;
import app.db.dao.SellerDao;
import app.model2.ConfigBundle;
import app.model2.Order;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.MediaUtils;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.body.MessageBody;
import com.obnovia.srv.im.settings.AppSettings;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.FragmentTabAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseFragment;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;
import com.obnovia.xunxin.biz.qqcg.view.popup.OrderFilterPopup;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Kept as a process-wide singleton in instance: getInstance creates one lazily, onActivityCreated
 * replaces it with the live fragment and onDestroy clears it.
 */
public class OrderFragment extends BaseFragment {
	private String currentUsername = "";
	
	/**
	 * 1 after the pager was added to the host's ignored views, 0 after they were cleared or the
	 * pager removed, so addIgnoredView runs once while the user stays away from the first page.
	 */
	private int pagerIgnored=0;
	/**
	 * Holds (0,0) until onActivityCreated stores the real screen size, which must happen before
	 * initViews derives tabWidth from screen.x.
	 */
	private Point screen = new Point();
	private ViewPager viewPager;
	/**
	 * Pages in pager order: four entries with the courier switch "1", three otherwise.
	 */
	private List<Fragment> fragments;  
	private FragmentTabAdapter pagerAdapter;
	private Context context; 
	private ActionPopupWindow menu;  
	private RelativeLayout title,distributionLayout;  
	private RelativeLayout layoutUntreated, layoutProcessed,layoutHistory;  
	private OrderListFragment2 untreatedFragment;
	private OrderTwoFragment processedFragment;
	private OrderListFragment distributionFragment;
	private OrderOneFragment historyFragment;
	public LinearLayout tabLayout;
	private TextView untreatedNumText,processedNumText, distributionNumText,historyNumText;
	/**
	 * Width of one tab in pixels, screen.x / 4 or screen.x / 3 by the courier switch; a 1080 px
	 * wide screen gives 270 or 360. It crops the cursor bitmap and sets the cursor offset per
	 * page. Static, so every instance shares it.
	 */
	private static int tabWidth = 0;
    private ImageView cursorImage;// 滚动条图片
	private View rootView, rightTopView;

	private RelativeLayout search, select;
	private OrderFilterPopup dataChoosePopup;
	private MainCallback orderHost;
	/**
	 * Static, so it stays 1 for the rest of the process after the first onCreateView.
	 */
	private static int firstLoadDone = 0;
    
	private static OrderFragment instance;
	private List<Seller> sellers;
	/**
	 * Pager index of the selected page, written by onPageSelected and read by onHiddenChanged;
	 * static, so it outlives a destroyed instance.
	 */
	public static int currentTab=0;
	/**
	 * Last filter picked in the popup, empty until then; the broadcast receiver counts with it so
	 * its labels match the lists being shown.
	 */
	private ConfigBundle filterParams = new ConfigBundle();
	
	/**
	 * Returns the stored fragment or creates one; after onActivityCreated the stored fragment is
	 * the one on screen.
	 */
	public static OrderFragment getInstance() { 
		if(instance == null) {  
			instance = new OrderFragment();  
		}  
		return instance;  
	} 
	
	/**
	 * Menu positions follow insertion order, 0 and 1 here and 2 from addUnionItem, and the click
	 * listener in onActivityCreated relies on that order. Needs menu, so it runs after the popup
	 * is created. sellers and currentUsername are loaded here for sendOrderNotice.
	 */
	private void initMenu(){
		menu.addItem(new MenuItem(context, "未支付订单"));
		menu.addItem(new MenuItem(context, "查看关闭订单"));
		addUnionItem();
		sellers = SellerDao.getInstance().getSellers(0);
		currentUsername = AppSettings.getInstance().getUsername();
	}
	
	/**
	 * The third item, handled as menu position 2, exists only with the supplier switch or the union
	 * flag; the store's plan may come after the menu is built, so opening the menu adds it then.
	 */
	private void addUnionItem() {
		// Every menu open calls this; once the third item exists the child count is 3, so the
		// check fails and the item is never added twice.
		if (((ViewGroup) menu.getContentView()).getChildCount() == 2 && (StorePrefs.getInstance().getSupplierSwitch() == 1
				|| StorePrefs.getInstance().getStoreLevels().partnerStorePermission == 1)) {
			menu.addItem(new MenuItem(context, "联盟订单"));
		}
	}

	/**
	 * 初始化控件
	 * */
	private void initViews(){
		//视图页面
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);  
		// Page order depends on the courier switch. With "1" the pages are untreated, processed,
		// distribution and history (0 to 3); otherwise history is page 2 and distributionFragment stays
		// null.
		fragments = new ArrayList<Fragment>();  
		
		fragments.add( untreatedFragment = new OrderListFragment2());   // 未处理
		fragments.add(  processedFragment = new OrderTwoFragment()); //已处理
		if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			fragments.add(  distributionFragment = new OrderListFragment()); // 配送中
		}
		// Added last, so history is index 3 with the distribution page and index 2 without it.
		fragments.add(  historyFragment = new OrderOneFragment());  // 历史订单 
	    tabLayout = (LinearLayout) rootView.findViewById(R.id.ll_order_tab);  
	    
		//底部菜单
		layoutUntreated = (RelativeLayout) rootView.findViewById(R.id.ly_untreated);      
		layoutProcessed = (RelativeLayout) rootView.findViewById(R.id.ly_processed);  
		// Made visible only with the switch "1"; otherwise it keeps the visibility from the
		// layout.
		distributionLayout = (RelativeLayout) rootView.findViewById(R.id.ly_distribution); 
		if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			distributionLayout.setVisibility(View.VISIBLE);
		}
		layoutHistory = (RelativeLayout) rootView.findViewById(R.id.ly_history); 
		
	    untreatedNumText = (TextView) rootView.findViewById(R.id.untreated_num_text);  
	    processedNumText = (TextView) rootView.findViewById(R.id.processed_num_text); 
	    distributionNumText = (TextView) rootView.findViewById(R.id.distribution_num_text); 
	    historyNumText = (TextView) rootView.findViewById(R.id.history_num_text); 
	    
	    
		// State arguments map to tabs as 0 untreated, 1 processed, 2 history and 3 distribution;
		// state 3 is queried only with the courier switch on, otherwise count3 stays 0.
		int count1 = OrderDao.getInstance().countByState(0);
		int count2 = OrderDao.getInstance().countByState(1);
		int count3 = 0;
		int count4 = OrderDao.getInstance().countByState(2);
		if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			count3 = OrderDao.getInstance().countByState(3);
		}
		// The reminder broadcast below carries no extras, so its receivers can read the counts
		// only from these static fields, which must therefore be set before it is sent.
		XunXinBizApplication.untreatedTabCount = count1;
		XunXinBizApplication.processedTabCount = count2;
		XunXinBizApplication.courierTabCount = count3;
		XunXinBizApplication.historyTabCount = count4;
		
		Intent intent = new Intent();
		intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
		getContext().sendBroadcast(intent);
		
		// Labels are shown only for positive counts, e.g. 5 gives "(5)"; with no else branch a
		// zero count leaves the label as the layout set it.
		if (count1 > 0) {
			untreatedNumText.setVisibility(View.VISIBLE);
			untreatedNumText.setText("(" + String.valueOf(count1) + ")");
		}
		if (count2 > 0) {
			processedNumText.setVisibility(View.VISIBLE);
			processedNumText.setText("(" + String.valueOf(count2) + ")");
		}
		
		if (count3 > 0) {
			distributionNumText.setVisibility(View.VISIBLE);
			distributionNumText.setText("(" + String.valueOf(count3) + ")");
		}
		
		if (count4 > 0) {
			historyNumText.setVisibility(View.VISIBLE);
			historyNumText.setText("(" + String.valueOf(count4) + ")");
		}
		
		// Marks the untreated tab, matching the pager's starting page 0.
		clearTabSelection();  
	    layoutUntreated.setSelected(true); 
	    
		cursorImage = (ImageView) rootView.findViewById(R.id.order_top_line);   
		// Crops the line drawable from its left edge to one tab width; Bitmap.createBitmap needs 0
		// < tabWidth <= the bitmap's width, so screen must hold the real size here.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_line);  
		if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			tabWidth = (screen.x / 4);
		}
		else {
			tabWidth = (screen.x / 3);
		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, tabWidth, bitmap.getHeight());   
        cursorImage.setImageBitmap(bitmap); 
        
        // Indices are pager indices with the courier switch on; history passes 3, which onClick
        // turns into 2 when the switch is off. Each TabClickListener constructor also marks its
        // tab selected, and untreated is built last, so it ends up highlighted.
        layoutHistory.setOnClickListener(new TabClickListener(3));
        distributionLayout.setOnClickListener(new TabClickListener(2));
        layoutProcessed.setOnClickListener(new TabClickListener(1));
        layoutUntreated.setOnClickListener(new TabClickListener(0));
        
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragments);  
        // With at most four pages, a limit of 3 keeps every page attached from any position.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);  
        viewPager.setOnPageChangeListener(new PageChangeListener()); 
        
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
    	filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
    	filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
    	// Registered here and unregistered in onDestroyView, so each initViews call must be
    	// matched by one onDestroyView. RECEIVER_NOT_EXPORTED accepts only broadcasts from this
    	// app.
    	getActivity().registerReceiver(orderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/*
	 * 切换Tab页
	 * */
	public void selectTab(int index) {
		// Takes a tab index, not a pager index: 2 is distribution with the switch on and history
		// without it, 3 is always history, and any other value does nothing.
		if (index == 0) {
			selectUntreated();
		} else if (index == 1) {
			selectProcessed();
		} else if (index == 2) {
			if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
				selectDistribution();
			}
			else {
				selectHistory();
			}
		} else if (index == 3) {
			selectHistory();
		}
	}
	
	/**
	 * Converts 20 dp and 50 dp to pixels with rounding; at density 3.0 that is 60 and 150. offsetY
	 * adds the title bar height so the menu opens below the title.
	 */
	public void updatePopupSize() {
		Rect localRect = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		int xhei = (int) (( 20 * getActivity().getResources().getDisplayMetrics().density) + .5F);
		int xwid = (int) (( 50 * getActivity().getResources().getDisplayMetrics().density) +.5F);
		menu.offsetX = xwid;
		menu.offsetY = xhei + title.getHeight();
	}
	
	/**
	 * Page 2 is distribution only with the courier switch on; selectTab calls this only in that
	 * case.
	 */
	public void selectDistribution() {
		clearTabSelection();  
		distributionLayout.setSelected(true); 
		viewPager.setCurrentItem(2,false);
	}
	
	public void selectHistory() {
		clearTabSelection();  
		layoutHistory.setSelected(true); 
		// Same index mapping as in initViews: history is page 3 with the distribution page, page 2
		// without it.
		if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			viewPager.setCurrentItem(3,false);
		}
		else {
			viewPager.setCurrentItem(2,false);
		}
	}
	public void selectProcessed() {
		clearTabSelection();  
		layoutProcessed.setSelected(true); 
		viewPager.setCurrentItem(1,false);
	}
	public void selectUntreated() {
		clearTabSelection();  
		layoutUntreated.setSelected(true); 
		viewPager.setCurrentItem(0,false);
	}

	/**
	 * 清除所有的选中状态。
	 */
	public void clearTabSelection() {  
		// Also clears distributionLayout when it is not shown, so no tab is left highlighted.
		layoutUntreated.setSelected(false);  
		layoutProcessed.setSelected(false);  
		distributionLayout.setSelected(false);
		layoutHistory.setSelected(false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaces whatever getInstance stored, so later getInstance calls return the fragment on
		// screen.
		instance = this;
		// -2 for width and height is the platform's WRAP_CONTENT value.
		menu = new ActionPopupWindow(context, -2, -2);
		title = (RelativeLayout) rootView.findViewById(R.id.title);
		
		rightTopView = LayoutInflater.from(getActivity()).
			inflate(R.layout.right_top_view2, null);
		search = (RelativeLayout) rightTopView.findViewById(R.id.right_btn_search);
		select = (RelativeLayout) rightTopView.findViewById(R.id.right_btn_select);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
					Intent intent = new Intent();
					// Despite the button's id, this opens PrintManageActivity.
					intent.setClass(getActivity(), PrintManageActivity.class);
					startActivity(intent);
				

			}
		});
		
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built once on first tap and reused, so its callback keeps writing into this
				// fragment's fields.
				if(dataChoosePopup == null) {
					dataChoosePopup = new OrderFilterPopup(getContext(), new OrderFilterPopup.DataChooseCallback() {
						@Override
						public void onDataChosen(ConfigBundle queryParams) {
							
							// Stored so the broadcast receiver later counts with the same filter.
							filterParams = queryParams;
	
							// 未处理
							untreatedFragment.setFilter(queryParams);
							// 已处理
							processedFragment.setConfigBundle(queryParams);
							// 配送中
							if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
								// distributionFragment exists only when the courier switch is "1".
								distributionFragment.setQueryParams(queryParams);
							}
							// 已完成
							historyFragment.setConfigBundle(queryParams);
							
							
							// Same state mapping as initViews but through countFiltered; unlike
							// initViews, a zero count hides the label, so a narrower filter clears
							// old badges.
							int count1 = OrderDao.getInstance().countFiltered(0, queryParams);
							int count2 = OrderDao.getInstance().countFiltered(1, queryParams);
							int count3 = 0;
							int count4 = OrderDao.getInstance().countFiltered(2, queryParams);
							if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
								count3 = OrderDao.getInstance().countFiltered(3, queryParams);
							}
							XunXinBizApplication.untreatedTabCount = count1;
							XunXinBizApplication.processedTabCount = count2;
							XunXinBizApplication.courierTabCount = count3;
							XunXinBizApplication.historyTabCount = count4;
							
							Intent intent = new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
							getContext().sendBroadcast(intent);
									
							if (count1 > 0) {
								untreatedNumText.setVisibility(View.VISIBLE);
								untreatedNumText.setText("(" + String.valueOf(count1) + ")");
							}
							else {
								untreatedNumText.setVisibility(View.GONE);
							}
							
							if (count2 > 0) {
								processedNumText.setVisibility(View.VISIBLE);
								processedNumText.setText("(" + String.valueOf(count2) + ")");
							}
							else {
								processedNumText.setVisibility(View.GONE);
							}
							
							if (count3 > 0) {
								distributionNumText.setVisibility(View.VISIBLE);
								distributionNumText.setText("(" + String.valueOf(count3) + ")");
							}
							else {
								distributionNumText.setVisibility(View.GONE);
							}
							
							if (count4 > 0) {
								historyNumText.setVisibility(View.VISIBLE);
								historyNumText.setText("(" + String.valueOf(count4) + ")");
							}
							else {
								historyNumText.setVisibility(View.GONE);
							}
							
						}
					});
				}
				dataChoosePopup.show();
			}
		});
		
		TitleBar titleBar = getTitleBar();
		titleBar.setLeftImage(R.drawable.order_top_left);
		titleBar.setTitle("订单",Color.rgb(255, 255, 255));
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens menu 0 of the host activity's callback.
				orderHost.showMenu(0);
				
			}
		});
		titleBar.addRightView(rightTopView);
		
		titleBar.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Offsets are set and the optional union item is added before show, so the popup
				// opens in place with all its items.
				updatePopupSize();
				addUnionItem();
				menu.setAnimationStyle(R.style.popupanimation);
				menu.show(v);
				menu.update();
			}
		});
		
		menu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(MenuItem item, int position) {
				Intent intent;
				// Positions 0, 1 and 2 match the insertion order in initMenu and addUnionItem;
				// position 2 exists only when addUnionItem added it.
				if (position == 0) {
					intent = new Intent();
					intent.setClass(getActivity(), OrderNoPayActivity.class);
					startActivity(intent);
				}
				else if (position == 1) {
					intent = new Intent();
					intent.setClass(getActivity(), OrderCloseActivity.class);
					startActivity(intent);
				}
				else if (position == 2) {
					intent = new Intent();
					intent.setClass(getActivity(), UnionOrderActivity.class);
					startActivity(intent);
				}
			}
		});
		// Must run before initViews, which divides screen.x to get tabWidth.
		screen = DeviceUtils.getScreenSize(MainActivity.getInstance());
		
		// initMenu needs menu, created above; initViews needs rootView from onCreateView and the
		// screen size.
		initMenu();
		initViews();

		// A missing "frameIndex" yields -1, and then the pager stays on page 0.
		if (savedInstanceState != null) {
			int fr = savedInstanceState.getInt("frameIndex", -1);
			if (fr != -1) {
				selectTab(fr);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go only to page 1, the processed page; the size check skips forwarding when the
		// list holds one page or fewer.
		if (fragments.size() > 1) {
			fragments.get(1).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the root's layout params are not taken from a container.
		View view = inflater.inflate(R.layout.main_order_fragment_layout, null);
		context = getActivity();
		rootView = view;
		
		// The cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException.
		orderHost = ((MainActivity)getActivity()).getMainCallback();

		// firstLoadDone is static, so the host's pager views are cleared only on the first view creation
		// in the process.
		if (firstLoadDone == 0) {
			firstLoadDone = 1;
			if (orderHost != null) {
				orderHost.clearIgnoredViews();
			}
		}
		return view;
	}

	@Override
	public void onDestroy() {  
		super.onDestroy();
		// Cleared so the next getInstance call creates a new fragment instead of returning a
		// destroyed one.
		instance = null;
	}  

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registerReceiver call in initViews.
		getActivity().unregisterReceiver(orderReceiver);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs on both hide and show: clears every ignored view in the host, then re-adds the
		// pager unless the first page is current, and resets pagerIgnored to match.
		if (orderHost != null) {
			orderHost.clearIgnoredViews();
			pagerIgnored = 0;
			if (currentTab != 0) {
				orderHost.addIgnoredView(viewPager);
				pagerIgnored = 1;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	 
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Cursor x is position * tabWidth + positionOffset * tabWidth; with tabWidth 270,
			// position 1 and offset 0.5 it sits at 405 px. A position above 3 gets only the
			// fractional part.
			Matrix matrix = new Matrix();
			if (position == 0) {
				matrix.setTranslate(0, 0);
			} else if (position == 1) {
				matrix.setTranslate(tabWidth, 0);
			} else if (position == 2) {
				matrix.setTranslate(tabWidth * 2, 0);
			} 
			else if (position == 3) {
				matrix.setTranslate(tabWidth * 3, 0);
			}
			matrix.postTranslate(positionOffset * tabWidth, 0);
			cursorImage.setImageMatrix(matrix);
		}

		@Override
		public void onPageSelected(int position) {
			 // 未处理
			if (position == 0) {
				currentTab = 0;
				// The pager is detached from the host on the first page and attached on any other.
				// pagerIgnored stops it being added twice while moving between later pages.
				orderHost.removeIgnoredView(viewPager);
				pagerIgnored = 0;
				// Building a new TabClickListener marks its tab selected, so this is how a swipe
				// moves the highlight; setting it as the click listener also keeps the tab's tap
				// target current.
				layoutUntreated.setOnClickListener(new TabClickListener(0));
		    }
			// 已处理
		    else if (position == 1) {
			    currentTab = 1;
			    // Only the first move away from page 0 adds the pager; later pages see
			    // pagerIgnored as 1 and skip the add.
			    if (pagerIgnored == 0) {
				   orderHost.addIgnoredView(viewPager);
				   pagerIgnored = 1;
			     }
			   layoutProcessed.setOnClickListener(new TabClickListener(1));
		    }
			// 配送中
		    else if (position == 2) {
			    currentTab = 2;
			    if (pagerIgnored == 0) {
			    	orderHost.addIgnoredView(viewPager);
				    pagerIgnored = 1;
			    }
				// Without the distribution page, page 2 is history, so the history tab is
				// highlighted and given index 3, which onClick maps back to page 2.
				if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
			    	distributionLayout.setOnClickListener(new TabClickListener(2));
			    }
			    else {
			    	layoutHistory.setOnClickListener(new TabClickListener(3));
			    }
		   }
			// 已完成
		   else if (position == 3) {
			    currentTab = 3;
				if (pagerIgnored == 0) {
			    	orderHost.addIgnoredView(viewPager);
				    pagerIgnored = 1;
			    }
				layoutHistory.setOnClickListener(new TabClickListener(3));
		   }
		}
	}
	private class TabClickListener implements View.OnClickListener {
		/**
		 * Starts as the index given to the constructor; onClick may change it to 2 for good.
		 */
		private int tabIndex = 0;
		public TabClickListener(int index) {
			tabIndex = index;
			  // 未处理
			if (index == 0) {
				clearTabSelection();  
			    layoutUntreated.setSelected(true); 
			 }
			// 已处理
			else if (index == 1) {
				clearTabSelection(); 
				layoutProcessed.setSelected(true); 
			}
			// 配送中
			else if (index == 2) {
				clearTabSelection(); 
				distributionLayout.setSelected(true);
		    }
			// 已完成
			else if (index == 3) {
				clearTabSelection(); 
				layoutHistory.setSelected(true);
		   }
		}
		
		@Override
		public void onClick(View v) {
			// 没有配送中页时，历史订单是第三页
			if (!StorePrefs.getInstance().getCourierSwitch().equals("1") && 
				tabIndex == 3) {
				// After this the field holds 2, so later clicks go straight to page 2 and the
				// check never changes it again.
				tabIndex = 2;
			}
			// Jumps without animation; onPageSelected then sets currentTab, updates the ignored
			// views and re-highlights the tab.
			viewPager.setCurrentItem(tabIndex,false);
		}
  }
	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// -1 when the extra is absent, and then no order notice is sent.
			int orderId = intent.getIntExtra("OrderId", -1);
			
			int count1 = OrderDao.getInstance().countFiltered(0, filterParams);
			int count2 = OrderDao.getInstance().countFiltered(1, filterParams);
			// Starts from the stored value, so with the courier switch off the distribution count
			// stays as initViews or the filter callback last stored it.
			int count3 = XunXinBizApplication.courierTabCount;
			int count4 = OrderDao.getInstance().countFiltered(2, filterParams);
			
			if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
				count3 = OrderDao.getInstance().countFiltered(3, filterParams);
			}
			XunXinBizApplication.untreatedTabCount = count1;
			XunXinBizApplication.processedTabCount = count2;
			XunXinBizApplication.courierTabCount = count3;
			XunXinBizApplication.historyTabCount = count4;
			
			Intent intent2 = new Intent();
			intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
			getContext().sendBroadcast(intent2);
			
			// Each action refreshes a different set of labels: confirm skips distribution,
			// delivery skips untreated, and delete refreshes all four. All four counts are
			// recounted and stored either way.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success")) {
				if (count1 > 0) {
					untreatedNumText.setVisibility(View.VISIBLE);
					untreatedNumText.setText("(" + String.valueOf(count1) + ")");
				}
				else {
					untreatedNumText.setVisibility(View.GONE);
				}
				
				if (count2 > 0) {
					processedNumText.setVisibility(View.VISIBLE);
					processedNumText.setText("(" + String.valueOf(count2) + ")");
				}
				else {
					processedNumText.setVisibility(View.GONE);
				}
				
				if (count4 > 0) {
					historyNumText.setVisibility(View.VISIBLE);
					historyNumText.setText("(" + String.valueOf(count4) + ")");
				}
				else {
					historyNumText.setVisibility(View.GONE);
				}
				
				if (orderId != -1) {
					sendOrderNotice(orderId, "");
				}
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success")) {
			
				if (count2 > 0) {
					processedNumText.setVisibility(View.VISIBLE);
					processedNumText.setText("(" + String.valueOf(count2) + ")");
				}
				else {
					processedNumText.setVisibility(View.GONE);
				}
				
				if (count3 > 0) {
					distributionNumText.setVisibility(View.VISIBLE);
					distributionNumText.setText("(" + String.valueOf(count3) + ")");
				}
				else {
					distributionNumText.setVisibility(View.GONE);
				}
				
				if (count4 > 0) {
					historyNumText.setVisibility(View.VISIBLE);
					historyNumText.setText("(" + String.valueOf(count4) + ")");
				}
				else {
					historyNumText.setVisibility(View.GONE);
				}
				
				// Defaults to 0; a positive number adds a note about that many lottery chances to
				// the notice text.
				int sharkNum = intent.getIntExtra("send_sharknum", 0);
				
				if (orderId != -1) {
					if (sharkNum > 0) {
						sendOrderNotice(orderId, "此次购物送"+sharkNum+"次摇奖机会");
					}
					else {
						sendOrderNotice(orderId, "");
					}
				}
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success")) {
				if (count1 > 0) {
					untreatedNumText.setVisibility(View.VISIBLE);
					untreatedNumText.setText("(" + String.valueOf(count1) + ")");
				}
				else {
					untreatedNumText.setVisibility(View.GONE);
				}
				
				if (count2 > 0) {
					processedNumText.setVisibility(View.VISIBLE);
					processedNumText.setText("(" + String.valueOf(count2) + ")");
				}
				else {
					processedNumText.setVisibility(View.GONE);
				}
				
				if (count3 > 0) {
					distributionNumText.setVisibility(View.VISIBLE);
					distributionNumText.setText("(" + String.valueOf(count3) + ")");
				}
				else {
					distributionNumText.setVisibility(View.GONE);
				}
				
				if (count4 > 0) {
					historyNumText.setVisibility(View.VISIBLE);
					historyNumText.setText("(" + String.valueOf(count4) + ")");
				}
				else {
					historyNumText.setVisibility(View.GONE);
				}
				
				if (orderId != -1) {
					// getStringExtra returns null when the extra is missing, which sendOrderNotice
					// treats like an empty message.
					String refundMsg = intent.getStringExtra("refund_msg");
					sendOrderNotice(orderId, refundMsg);
					
				}
			}
		}
	};
	
	/**
	 * 发送订单通知。
	 * @param orderId 订单ID。
	 */
	private void sendOrderNotice(int orderId, String refundMsg) {
		
		// The notice text depends on order.orderState: 1, 2, 3 and 7 each build their own sentence
		// with the order id and the current time, and any other state leaves the text empty while
		// the message is still sent.
		Order order = OrderDao.getInstance().getOrder(orderId);
		String text = "";
		ImMessage message = new ImMessage();
		String now = DateUtil.formatNow("yyyy-MM-dd HH:mm");
		
		if (order.orderState == 1) {
			
			text = "您的订单号："+ orderId + " 我们于 " + now + " 已接单，请耐心等待.....";
		}
		if (order.orderState == 2) {
			text = "您的订单号：" + orderId + " 我们于 " + now + "已发出，您很快将会听到门铃声，请准备查收。";
			// An empty, null or literal "null" refundMsg adds nothing; TextUtils.isEmpty returns
			// true for null.
			if (!TextUtils.isEmpty(refundMsg) && !refundMsg.equals("null")) {
				text += refundMsg;
			}
		}
		if (order.orderState == 3) {
			if (!TextUtils.isEmpty(refundMsg) && !refundMsg.equals("null")) {
				// closeReason is placed in the text as stored, and a non-empty refundMsg is added
				// in parentheses.
				text = "抱歉！您的订单号："+ orderId + " 因" + order.closeReason + "，我们于" + now + "已关闭(" + refundMsg + ")";
			}
			else {
				text = "抱歉！您的订单号："+ orderId + " 因" + order.closeReason + "，我们于" + now + "已关闭";
			}
		}
		if (order.orderState == 7) {
			text = "您的订单号：" + orderId + " 我们于 " + now + "已发货，正在配送中...";
			if (!TextUtils.isEmpty(refundMsg) && !refundMsg.equals("null")) {
				text += refundMsg;
			}
		}
		// The structured order data goes into the message's external data as the MessageBody's
		// string form, while the visible message text is a fixed order label.
		MessageBody messageBody = new MessageBody();
		messageBody.setText(text);
		messageBody.setOrderId(orderId);
		messageBody.setCloseReason(order.closeReason);
		messageBody.setOrderState(order.orderState);
		message.setExternalData(messageBody.toString());
		message.setType(6);
		message.setDirection(1);
		message.setTimestamp(System.currentTimeMillis());
		message.setSendState(100);
		message.setText("[订单]");
		// Nickname first, username when the nickname is empty or "null"; when the current user is
		// a seller the name becomes the seller role, a hyphen, then the name, e.g. role R and name
		// N give "R-N".
		String name = AppSettings.getInstance().getNickname();
		if (TextUtils.isEmpty(name) || name.equals("null")) {
			name = AppSettings.getInstance().getUsername();
		}
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		if (seller != null) {
			name = seller.sellerRole + "-" + name;
		}
		
		message.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		message.setSenderName(name);
		String storeName = StorePrefs.getInstance().getStoreName();
		message.setStoreName(storeName);
		message.setSenderType(BizMessageBody.SenderType.seller);

		try {
			// Without an IM service nothing is sent and only a toast asks the user to contact the
			// buyer.
			if (XunXinBizApplication.getInstance().getImService() != null) {
				// One ImMessage is reused for every recipient, with toUser and a new session id
				// set before each send. Sellers get it only if allowOrder and isServer are both 1
				// and their name differs from the current username, ignoring case.
				for (int j = 0; j < sellers.size(); j++) {
					Seller seller2 = sellers.get(j);
					
					if (seller2.allowOrder == 1 && seller2.isServer == 1 && !seller2.memberName.equalsIgnoreCase(currentUsername)) {
						message.setToUser(seller2.memberName+"");
					    message.setSessionId(MediaUtils.generateUuid());
						XunXinBizApplication.getInstance().getImService().sendChatMessage(message);
					}
				}
				
				// The buyer is sent last and through the application's sendChatMessage, whose
				// returned id is the packet id for the follow-up check.
				message.setToUser(order.memberName+"");
			    message.setSessionId(MediaUtils.generateUuid());
			    String msgId = XunXinBizApplication.getInstance().sendChatMessage(message);
			    // The follow-up thread starts only when a message id came back.
			    if (!TextUtils.isEmpty(msgId)) {
			    	message.setPacketId(msgId);
					OrderNotifyThread orderNotifyThread = new OrderNotifyThread(message);
					orderNotifyThread.start();
				}
		   }
		    else {
			   Toast.makeText(context, "订单提醒失败，请联系买家！", Toast.LENGTH_LONG).show();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Checks a sent order message once, after a delay, and sends it again if the IM service still
	 * reports it as pending.
	 */
	class OrderNotifyThread extends Thread {
		private ImMessage message;

		
		OrderNotifyThread(ImMessage message) {
			this.message = message;
		}
		
		@Override
		public void run() {
			try {
				// After 3 seconds, if the IM service still returns something for the packet id, it
				// goes to removePending and the message is sent once more.
				Thread.sleep(3000);
				// The packet id was set by sendOrderNotice before the thread started.
				String packetId = this.message.getPacketId();
				
				if (!TextUtils.isEmpty(XunXinBizApplication.getInstance().getImService().getPendingMessage(packetId))) {
					XunXinBizApplication.removePending(packetId);
					if (XunXinBizApplication.getInstance().getImService() != null) {
					    XunXinBizApplication.getInstance().sendChatMessage(message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	


}
