package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.broadcast.StorePrefs;
import app.db.dao.MemberDao;
import app.db.dao.VersionDao;
import app.net.GoodsClassHandler;
import app.net.GoodsHouseHandler;
import app.net.StoreHttpInterface;
import app.net.result.HttpResult;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen after login (Splash, Login, LoginStoreList and StoreEditorInformation open it):
 * five tabs, 订单 (OrderFragment), 商品 (MainFrame), 会员 (MemberFragment), 消息 (NoticeFragment) and
 * 工作台 (WorkspaceFragment), kept alive and switched by show/hide so each gets onHiddenChanged, plus
 * the side menu the tabs open through {@link MainCallback}.
 */
public class MainActivity extends BaseActivity {

	/** Goods sync state read and written by GoodsFragment: 0 idle/done, 4 failed, else running. */
	public static int syncStatus = 0;
	/** Goods-library sync state (GoodsHouseActivity): 0 done, 1 running, 2 failed. */
	public static int goodsHouseSyncState = 0;

	private static MainActivity instance;

	public static final int TAB_ORDER = 0;
	public static final int TAB_GOODS = 1;
	public static final int TAB_MEMBER = 2;
	public static final int TAB_NOTICE = 3;
	public static final int TAB_WORKSPACE = 4;

	private static final int[] TAB_IDS = {R.id.main_tab_order, R.id.main_tab_goods, R.id.main_tab_member,
			R.id.main_tab_notice, R.id.main_tab_workspace};
	private static final String[] TAB_NAMES = {"订单", "商品", "会员", "消息", "工作台"};

	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<View> ignoredViews = new ArrayList<View>();
	private TextView[] tabViews = new TextView[TAB_IDS.length];
	private DrawerLayout drawer;
	private int currentTab = -1;
	private long lastBackTime;

	private final MainCallback mainCallback = new MainCallback() {
		@Override
		public void showMenu(int index) {
			refreshMenu();
			drawer.openDrawer(Gravity.LEFT);
		}

		@Override
		public void showContent() {
			drawer.closeDrawer(Gravity.LEFT);
		}

		@Override
		public void refresh() {
			MainActivity.this.refresh();
		}

		@Override
		public void selectTab(int index) {
			MainActivity.this.selectTab(index);
		}

		@Override
		public void addIgnoredView(View view) {
			if (!ignoredViews.contains(view)) {
				ignoredViews.add(view);
			}
		}

		@Override
		public void removeIgnoredView(View view) {
			ignoredViews.remove(view);
		}

		@Override
		public void clearIgnoredViews() {
			ignoredViews.clear();
		}
	};

	/** The running main screen, or null before it is created and after it is destroyed. */
	public static MainActivity getInstance() {
		return instance;
	}

	/** The activity to inflate views and show dialogs with (LabelPrinter): the main screen. */
	public static Activity getCurrentActivity() {
		return instance;
	}

	public MainCallback getMainCallback() {
		return mainCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built fresh each time, so no saved fragment state is restored over them.
		super.onCreate(null);
		instance = this;
		setContentView(R.layout.main_activity);
		drawer = (DrawerLayout) findViewById(R.id.main_drawer);

		// The tab bar is bound first: a tab being added may already call refresh() (NoticeFragment).
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int index = i;
			tabViews[i] = (TextView) findViewById(TAB_IDS[i]);
			tabViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}
		fragments.add(new OrderFragment());
		fragments.add(new MainFrame());
		fragments.add(new MemberFragment());
		fragments.add(new NoticeFragment());
		fragments.add(new WorkspaceFragment());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			ft.add(R.id.main_content, fragments.get(i), "tab" + i);
			ft.hide(fragments.get(i));
		}
		ft.commitNow();

		initMenu();

		XunXinBizApplication.getInstance().startSyncService();
		// The store's data (classes, goods, orders, members ...) is fetched once the tabs listen for it.
		XunXinBizApplication.postSyncCommand(0);
		// The store record comes with it, as a pull on the workspace asks: its plan gates menu entries and tiles.
		new StoreHttpInterface(this, null, 0).requestStore(StorePrefs.getInstance().getStoreId());
		syncGoodsHouse();
		// an order message (chat's system message, the order notification) opens on the orders tab
		selectTab(getIntent().hasExtra("order_type") ? TAB_ORDER : getIntent().getIntExtra("tab", TAB_GOODS));
		IntentFilter pushes = new IntentFilter();
		for (String push : new String[] {"order.arrive", "exchange.arrive", "member.refresh", "reminder.order"}) {
			pushes.addAction(PUSH + push);
		}
		registerReceiver(pushReceiver, pushes, Context.RECEIVER_EXPORTED);
		refresh();
	}

	/**
	 * The running main screen is brought forward (singleTask): an order's notification or message opens
	 * its orders tab, whose list the push's order sync has reloaded from page 1.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("order_type")) {
			selectTab(TAB_ORDER);
		}
	}

	/**
	 * The common goods library (商品库) and the supermarket default classes its goods are filed under;
	 * GoodsHouseActivity reads goodsHouseSyncState: 1 synced, 2 failed (it offers a retry).
	 */
	private void syncGoodsHouse() {
		goodsHouseSyncState = 0;
		new GoodsHouseHandler(this, goodsHouseResult, 0).requestGoodsHouseSync(VersionDao.getInstance().findVersion("goodshouse"));
		new GoodsClassHandler(this, null, 0).requestSupplierDefaultClasses();
	}

	private static final Handler goodsHouseResult = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			goodsHouseSyncState = result != null && result.isSuccess() ? 1 : 2;
		}
	};

	/** Shows the fragment of the given tab and hides the current one; other indexes are ignored. */
	public void selectTab(int index) {
		if (index < 0 || index >= fragments.size() || index == currentTab) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0) {
			ft.hide(fragments.get(currentTab));
		}
		ft.show(fragments.get(index));
		ft.commitAllowingStateLoss();
		currentTab = index;
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setSelected(i == index);
		}
		drawer.closeDrawer(Gravity.LEFT);
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/** The workspace's "today's browsers" tile: the members tab lists who visited. */
	public void showBrowseTab() {
		selectTab(TAB_MEMBER);
	}

	/** Reloads the tab badges: untreated orders on the order tab, today's new members on the member tab. */
	public void refresh() {
		int untreated = XunXinBizApplication.untreatedOrderCount;
		tabViews[TAB_ORDER].setText(untreated > 0 ? TAB_NAMES[TAB_ORDER] + "(" + untreated + ")" : TAB_NAMES[TAB_ORDER]);
		// The member tab counts the members who registered today (MemberFragment refreshes on show/hide).
		int newMembers = MemberDao.getInstance().countNewMembers();
		tabViews[TAB_MEMBER].setText(newMembers > 0 ? TAB_NAMES[TAB_MEMBER] + "(" + newMembers + ")" : TAB_NAMES[TAB_MEMBER]);
	}

	/** Goods changed elsewhere (detail screen): order counts are read again, then the badges. */
	public void refreshState() {
		XunXinBizApplication.refreshOrderCounts();
		refresh();
	}

	private void initMenu() {
		findViewById(R.id.main_menu_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
			}
		});
		findViewById(R.id.main_menu_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, StoreServiceActivity.class));
			}
		});
		findViewById(R.id.main_menu_qrcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, StoreMyQRCodeActivity.class));
			}
		});
		findViewById(R.id.main_menu_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, StorehelpActivity.class));
			}
		});
		findViewById(R.id.main_menu_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, StoreyijianActivity.class));
			}
		});
		findViewById(R.id.main_menu_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, StoreAboutOurActivity.class));
			}
		});
		findViewById(R.id.main_menu_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	private void refreshMenu() {
		((TextView) findViewById(R.id.main_menu_store_name)).setText(StorePrefs.getInstance().getStoreName());
		((TextView) findViewById(R.id.main_menu_account)).setText(AppSettings.getInstance().getUsername());
	}

	/** Forgets the session key (the saved account stays for the login form) and opens the login screen. */
	private void logout() {
		AppSettings settings = AppSettings.getInstance();
		settings.setToken("");
		settings.savePrefs();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * A gesture that starts on an ignored view (a tab's pager away from its first page) keeps its
	 * horizontal swipes: the side menu is held closed until the finger lifts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (drawer != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN && !drawer.isDrawerOpen(Gravity.LEFT)) {
				Rect rect = new Rect();
				for (View view : ignoredViews) {
					if (view.isShown() && view.getGlobalVisibleRect(rect)
							&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
						drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
						break;
					}
				}
			}
			boolean handled = super.dispatchTouchEvent(ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
			}
			return handled;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawer.isDrawerOpen(Gravity.LEFT)) {
				drawer.closeDrawer(Gravity.LEFT);
				return true;
			}
			// Two presses within two seconds leave the app.
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				lastBackTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private static final String PUSH = "com.obnovia.xunxin.biz.qqcg.intent.action.";

	/**
	 * The IM service's pushes (XmppMsgManager): a new order, an exchanged gift, or a member added or
	 * changed on the server; each fetches what changed (SyncManager's types 1, 4 and 3). An order
	 * handled in the app (reminder.order) recounts the orders and redraws the badges.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String push = intent.getAction().substring(PUSH.length());
			if (push.equals("order.arrive")) {
				XunXinBizApplication.postSyncCommand(1);
			} else if (push.equals("exchange.arrive")) {
				XunXinBizApplication.postSyncCommand(4);
			} else if (push.equals("member.refresh")) {
				XunXinBizApplication.postSyncCommand(3);
			} else if (push.equals("reminder.order")) {
				refreshState();
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
