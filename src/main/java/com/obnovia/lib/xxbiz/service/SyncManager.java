/*
 * Runs background data synchronisation with the server. init stores a context and hands it to the
 * broadcaster singletons. sync(type) then queues a job on one shared single-thread executor, and
 * the job maps the type code to one or more private steps. Nearly every step starts its own new
 * Thread, which often broadcasts a download-start intent, reads a version string from VersionDao
 * under its own key and passes it to a network helper. Because the steps run on their own threads,
 * the executor orders when requests start, not when they finish.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.broadcast.ClassRefreshBroadcaster;
import app.broadcast.ContextBroadcaster;
import app.broadcast.NoticeBroadcaster;
import app.broadcast.OrderBroadcaster;
import app.broadcast.SalesBroadcaster;
import app.broadcast.StorePrefs;
import app.db.dao.PrintDeviceDao;
import app.db.dao.SignDao;
import app.db.dao.VersionDao;
import app.model2.PrintConfig;
import app.net.AdRequester;
import app.net.BalanceHttpInterface;
import app.net.BusinessHttpInterface;
import app.net.CouponsHttpInterface;
import app.net.FacePayHttp;
import app.net.MemberCouponHttpInterface;
import app.net.StoreGroupHttpInterface;
import app.net.UnionOrderHttp;
import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同步线程管理类
 */
public class SyncManager {

	/**
	 * Created lazily by getInstance; the context and executor are static, so they are shared
	 * whichever instance calls sync.
	 */
	private static SyncManager instance;

	private static Context context;
	
	/**
	 * Built on the first sync call; its single thread runs queued jobs one after another in the
	 * order they were submitted.
	 */
	public static ExecutorService executor;

	public static SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}

		return instance;
	}

	// 初始化广播站
	public static void init(Context ctx) {
		// Must run before any sync: every step reads this static context, and the steps that call
		// context.sendBroadcast would throw NullPointerException on their worker threads while it
		// is null. The same context is also given to the five broadcaster singletons.
		context = ctx;

		ClassRefreshBroadcaster.getInstance().setContext(context);
		NoticeBroadcaster.getInstance().setContext(context);
		SalesBroadcaster.getInstance().setContext(context);
		OrderBroadcaster.getInstance().setContext(context);
		ContextBroadcaster.getInstance().setContext(context);
	}

	// 在单线程执行器中按类型执行同步
	public void sync(final int type) {
		// The switch runs on the executor thread, not the caller's, so sync returns at once; a
		// type code without a case, such as 20, still queues a job that does nothing.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Cases 9 through 13 have no break, so each runs its own step and every step below
				// it. Type 12 runs syncClasses, syncGoods, syncSales and syncMemberCoupons, and
				// type 9 runs all six steps.
				switch (type) {
				case 0:
					syncAll();
					break;
				case 1:
					syncOrders();
					break;
				case 2:
					syncCredits();
					break;
				case 3:
					syncMembers();
					break;
				case 4:
					syncExchange();
					break;
				// Runs classes and then goods, then breaks, so unlike type 12 it does not go on to
				// sales and member coupons.
				case 5:
					syncClasses();
					Log.d("SyncService", "====>sync syncClassCase case...");
					syncGoods();
					Log.d("SyncService", "====>sync syncGoodsCase case...");
					break;
				case 6:
					syncSmemberVer();
					break;
				case 7:
					syncPresentData();
					break;
				case 8:
					syncStoreUpdate();
					break;
				// 9、10、12、11、13 依次向下执行，直到 15
				case 9:
					syncNotices();
				case 10:
					syncSigns();
				case 12:
					syncClasses();
				case 11:
					syncGoods();
				case 13:
					syncSales();
				case 15:
					syncMemberCoupons();
					break;
				case 14:
					syncCoupons();
					break;
				case 16:
					syncAdFlow();
					break;
				case 17:
					syncBalance();
					break;
				case 18:
					syncUnionOrders();
					break;
				case 19:
					syncPrintMachine();
					break;
				default:
					break;
				}
			}
		});
	}

	// 与服务器进行同步数据
	private void syncAll() {
		// Apart from syncPrintMachine, every step here only starts its own thread and returns. The
		// sleeps below therefore pause the executor between groups of started requests, 13 seconds
		// in all, rather than waiting for any request to finish. syncSmemberVer and syncAdFlow are
		// not part of this sequence.
		syncStoreUpdate();
		Log.d("SyncService", "====>sync GengXin case...");
		syncClasses();
		Log.d("SyncService", "====>sync syncClassCase case...");
		syncGoods();
		Log.d("SyncService", "====>sync syncGoodsCase case...");
		syncOrders();
		Log.d("SyncService", "====>sync order case...");
		syncUnionOrders();
		try {
			// An interrupted sleep only prints its stack trace, and the sequence carries on with
			// the next step.
			Thread.sleep(3000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		syncMembers();
		Log.d("SyncService", "====>sync syncMemberCase case...");
		try {
			Thread.sleep(2000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// 保存默认打印机
		syncPrintMachine();

		// 同步优惠数据
		syncSales();
		Log.d("SyncService", "====>sync sales case...");
		// 同步店铺信息
		syncSellers();
		Log.d("SyncService", "====>sync syncSellerCase case...");
		try {
			Thread.sleep(3000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// 同步通知
		syncNotices();
		Log.d("SyncService", "====>sync notice case...");
		syncStoreGroups();
		Log.d("SyncService", "====>sync syncPhraseCase case...");
		// 同步商城商家
		syncMallSellers();
		Log.d("SyncService", "====>sync syncMallSellerCase case...");
		// 同步面对面支付数据
		syncFacePay();
		Log.d("SyncService", "====>sync syncFacePayCase case...");
		syncPresentData();
		Log.d("SyncService", "====>sync syncPresentCase case...");
		syncAdvertises();
		Log.d("SyncService", "====>sync syncAdvertiseCase case...");
		try {
			Thread.sleep(5000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// 同步区域
		syncArea();
		Log.d("SyncService", "====>sync syncAreaCase case...");
		syncPhrases();
		Log.d("SyncService", "====>sync syncPhraseCase case...");
		syncCommonType();
		Log.d("SyncService", "====>sync syncCommonType case...");
		// 同步广告位
		syncAdPoints();
		Log.d("SyncService", "====>sync syncAdPoint case...");
		syncBusiness();
		Log.d("SyncService", "====>sync syncBusinessExp case...");
		syncCoupons();
		// 同步积分
		syncCredits();
		Log.d("SyncService", "====>sync Credits case...");
		// 同步余额
		syncBalance();
		Log.d("SyncService", "====>sync Balance case...");

		// 同步会员优惠券
		syncMemberCoupons();
		Log.d("SyncService", "====>sync membercoupons case...");

		syncSigns();
		Log.d("SyncService", "====>sync syncSignCase case...");
		// 同步兑换码
		syncExchange();
		Log.d("SyncService", "====>sync syncExchangeCase case...");
	}

	/**
	 * 检查店铺信息更新
	 * 
	 */
	private void syncStoreUpdate() {
		Log.d("SyncService", "");
		new Thread() {
			public void run() {
				// The one-argument constructor means the store interface is built with a null
				// handler and type 0, and checkUpdate is called with 0.
				new LazyClient(context).checkUpdate();
			}
		}.start();
	}

	/**
	 * 同步商城商家
	 * 
	 */
	private void syncMallSellers() {
		new Thread() {
			public void run() {
				final LazyLoader loader = new LazyLoader(context);

				final StorePrefs prefs = StorePrefs.getInstance();
				// Example: channel type 2 with union channel id 0 and channel id 7 requests 7. Any
				// positive union channel id, say 5, is used instead of the channel id and allows
				// the request whatever the channel type.
				if (prefs.getChannelType() == 2 || prefs.getUnionChannelId() > 0) {
					final int id = prefs.getChannelId();
					loader.requestMallSellers(prefs.getUnionChannelId() > 0 ? prefs.getUnionChannelId() : id);
				}
			}
		}.start();
	}

	/**
	 * 同步区域
	 * 
	 */
	private void syncArea() {
		new Thread() {
			public void run() {
				final NoticeFacade ui = new NoticeFacade(context);
				// Each versioned step reads VersionDao under its own key, here "area", on the
				// worker thread and passes the string unchanged to its helper.
				final String version = VersionDao.getInstance().findVersion("area");
				ui.syncArea(version);
			}
		}.start();
	}

	/**
	 * 同步余额
	 * 
	 */
	private int syncBalance() {
		new Thread() {
			public void run() {
				// The start intent is broadcast before the version lookup and the request are
				// made.
				final Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceDataStart");
				context.sendBroadcast(intent);

				final String version = VersionDao.getInstance().findVersion("balance");
				new BalanceHttpInterface(context, null, 0).syncBalance(version);
			}
		}.start();
		// Returns a constant 0 that neither sync nor syncAll reads; the work carries on in the
		// started thread.
		return 0;
	}

	/**
	 * 同步通用类型
	 * 
	 */
	private void syncCommonType() {
		new Thread() {
			public void run() {
				// Ad types are requested without a version, so this step does not read VersionDao.
				new AdRequester(context, null, 0).requestAdTypes();
			}
		}.start();
	}

	/**
	 * 同步商圈
	 * 
	 */
	private void syncBusiness() {
		new Thread() {
			public void run() {
				final String version = VersionDao.getInstance().findVersion("business");
				new BusinessHttpInterface(context, null, 0).syncBusiness(version);
			}
		}.start();
	}

	/**
	 * 同步广告流
	 * 
	 */
	private void syncAdFlow() {
		new Thread() {
			public void run() {
				// Only type 16 reaches this step; syncAll does not call it.
				new AdRequester(context, null, 0).syncFlow(VersionDao.getInstance().findVersion("adflow"));
			}
		}.start();
	}

	/**
	 * 同步广告位
	 * 
	 */
	private void syncAdPoints() {
		new Thread() {
			public void run() {
				final String version = VersionDao.getInstance().findVersion("adpoint");
				new AdRequester(context, null, 0).requestAdPoint(version);
			}
		}.start();
	}

	/**
	 * 同步面对面支付数据
	 * 
	 */
	private int syncFacePay() {
		new Thread() {
			public void run() {
				final String version = VersionDao.getInstance().findVersion("facepay");
				new FacePayHttp(context, null, 0).syncFacePay(version);
			}
		}.start();
		return 0;
	}

	/**
	 * 同步会员
	 * 
	 */
	public void syncMembers() {
		new Thread() {
			public void run() {
				final Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart");
				context.sendBroadcast(intent);
				final ForumHelper manager = new ForumHelper(context);
				final String ver1 = VersionDao.getInstance().findVersion("memberver");
				final String ver2 = VersionDao.getInstance().findVersion("smemberver");
				String ver0 = VersionDao.getInstance().findVersion("cmemberver");

				// The three member syncs run one after another on this thread: first with the
				// changed-member version cmemberver, then memberver, then smemberver.
				manager.syncChangedMembers(ver0);
				manager.syncMembers(ver1);
				manager.syncStoreMembers(ver2);
			}
		}.start();
	}

	/**
	 * 保存默认的商城打印机
	 * 
	 */
	private void syncPrintMachine() {
		// Unlike the other steps, this one runs on the calling thread, which is the executor
		// thread in both of its uses. It saves a one-item list describing a printer with count 1
		// and state 1 for the store id from AppSettings.
		final ArrayList<PrintConfig> items = new ArrayList<PrintConfig>();
		final PrintConfig item = new PrintConfig();
		item.printNum = 1;
		item.printState = 1;
		item.printName = "商城打印机";
		item.storeId = Integer.valueOf(AppSettings.getInstance().getStoreId());
		items.add(item);
		PrintDeviceDao.getInstance().saveDevices(items);
	}

	/**
	 * 同步商品类别数据
	 * 
	 */
	public void syncClasses() {
		new Thread() {
			public void run() {
				final NoticeFacade ui = new NoticeFacade(context);
				// Classes are requested without a version, while syncGoods uses the stored "goods"
				// version.
				ui.requestAllClasses();
			}
		}.start();
	}

	/**
	 * 同步积分
	 * 
	 */
	private int syncCredits() {
		new Thread() {
			public void run() {
				final Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsDataStart");
				context.sendBroadcast(intent);

				final ScoreSubmitter sender = new ScoreSubmitter(context);
				final String version = VersionDao.getInstance().findVersion("credits");

				sender.requestCreditsSync(version);
			}
		}.start();
		return 0;
	}

	/**
	 * 同步商品数据
	 * 
	 */
	public void syncGoods() {
		new Thread() {
			public void run() {
				final NoticeFacade ui = new NoticeFacade(context);
				final String version = VersionDao.getInstance().findVersion("goods");

				ui.syncGoodsClass(version);
			}
		}.start();
	}

	/**
	 * 同步兑换码
	 * 
	 */
	private void syncExchange() {
		new Thread() {
			public void run() {
				final CommandHelper sender = new CommandHelper(context);
				final String version = VersionDao.getInstance().findVersion("exchange");
				Log.d("SyncService", "syncExchangeCase：version==" + version);
				sender.syncExchange(version);
			}
		}.start();
	}

	/**
	 * 按本地最大签名ID同步签名
	 * 
	 */
	private void syncSigns() {
		new Thread() {
			public void run() {
				final LazyFetcher fetcher = new LazyFetcher(context);
				final SignDao dao = SignDao.getInstance();
				// requestSign receives the largest sign id held in the local sign table.
				final int max = dao.getMaxSignId();
				Log.d("SyncService", "maxid==" + max);
				fetcher.requestSign(max);
			}
		}.start();
	}

	/**
	 * 同步店铺分组
	 * 
	 */
	private int syncStoreGroups() {
		new Thread() {
			public void run() {
				// Store groups are synced with no version and with a null handler.
				new StoreGroupHttpInterface(context, null, 0).syncStoreGroups();
			}
		}.start();
		return 0;
	}

	/**
	 * 同步店铺资料
	 * 
	 */
	private void syncSellers() {
		new Thread() {
			public void run() {
				final LazyLoader loader = new LazyLoader(context);
				// Requests the seller data of this store, using the store id from AppSettings.
				loader.requestSellerSync(AppSettings.getInstance().getStoreId());
			}
		}.start();
	}

	/**
	 * 同步通知
	 * 
	 */
	public int syncNotices() {
		new Thread() {
			public void run() {
				final Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeDataStart");
				context.sendBroadcast(intent);

				final NoticeHelper helper = new NoticeHelper(context);
				final String version = VersionDao.getInstance().findVersion("notice");
				helper.syncNotices(version);

			}
		}.start();

		return 0;
	}

	/**
	 * 按用户ID同步数据
	 * 
	 */
	private void syncPhrases() {
		new Thread() {
			public void run() {
				final OrderHelper manager = new OrderHelper(context);
				// Phrases are synced by the user id from AppSettings rather than by a stored
				// version.
				manager.syncPhrases(AppSettings.getInstance().getUserId());
			}
		}.start();
	}

	/**
	 * 同步广告数据
	 * 
	 */
	private int syncAdvertises() {
		new Thread() {
			public void run() {
				new ServiceRequestHelper(context).syncAdvertises();
			}
		}.start();
		return 0;
	}

	/**
	 * 同步联合订单
	 * 
	 */
	private int syncUnionOrders() {
		new Thread() {
			public void run() {
				final String version = VersionDao.getInstance().findVersion("unionorder");
				new UnionOrderHttp(context, null, 0).syncUnionOrders(version);
			}
		}.start();
		return 0;
	}

	/**
	 * 同步赠品数据
	 * 
	 */
	private int syncPresentData() {
		new Thread() {
			public void run() {
				final TaskHelper sender = new TaskHelper(context);
				final String version = VersionDao.getInstance().findVersion("present");

				sender.syncPresents(version);
			}
		}.start();
		return 0;
	}

	/**
	 * 从网络同步优惠数据
	 * 
	 */
	private void syncSales() {
		new Thread() {
			public void run() {

				final Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesDatastart");
				context.sendBroadcast(intent);

				// Creating the uploader also replaces SalesUploader's shared static context.
				// syncSales then sends with no handler and type 0.
				final SalesUploader sender = new SalesUploader(context, null);

				final String version = VersionDao.getInstance().findVersion("sales");
				sender.syncSales(version);
			}
		}.start();
	}

	/**
	 * 从网络同步订单
	 * 
	 */
	private int syncOrders() {
		new Thread() {
			public void run() {
				final Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
				context.sendBroadcast(intent);

				final RecordSender sender = new RecordSender(context);
				// The order version is stored under the key "xxorder".
				final String version = VersionDao.getInstance().findVersion("xxorder");

				sender.syncOrders(version);
			}

		}.start();
		return 0;
	}

	/**
	 * 同步会员优惠券数据
	 * 
	 */
	private void syncMemberCoupons() {
		new Thread() {
			public void run() {

				final String version = VersionDao.getInstance().findVersion("membercoupons");
				new MemberCouponHttpInterface(context, null, 0).syncCoupons(version);

			}
		}.start();
	}

	/**
	 * 同步优惠券数据
	 * 
	 */
	private int syncCoupons() {
		new Thread() {
			public void run() {
				new CouponsHttpInterface(context, null, 0).requestSyncData();
			}
		}.start();
		return 0;
	}
	
	/**
	 * 按 smemberver 版本同步会员数据
	 * 
	 */
	public void syncSmemberVer() {
		// Covers only the store-member part of syncMembers, with no start broadcast, and is the
		// step that type 6 runs.
		new Thread() {
			public void run() {
				final ForumHelper manager = new ForumHelper(context);
				final String ver1 = VersionDao.getInstance().findVersion("smemberver");
				manager.syncStoreMembers(ver1);
			}
		}.start();
	}
}
