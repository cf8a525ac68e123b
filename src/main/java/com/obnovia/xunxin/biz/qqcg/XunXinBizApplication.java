package com.obnovia.xunxin.biz.qqcg;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.broadcast.ImClientFacade;
import app.broadcast.StorePrefs;
import app.config.ServerConfig;
import app.db.dao.OrderDao;
import app.model2.PrintConfig;
import app.net.result.HttpRequestThread;
import app.net.result.TransferClient;
import app.store.db.DbManager;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obnovia.lib.xxbiz.service.SyncDataService;
import com.obnovia.lib.xxbiz.service.SyncManager;
import com.obnovia.srv.im.db.MessageDatabaseHelper;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.messaging.ILoginListener;
import com.obnovia.srv.messaging.IWIMService;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.messaging.WIMService;
import com.obnovia.xunxin.biz.qqcg.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: sets going the stores, the request layer, the sync manager and image loader at
 * start; holds the IM service binding, messages awaiting a receipt, order counters and the sync
 * state flags the screens read.
 */
public class XunXinBizApplication extends Application {

    private static final String TAG = "XunXinBizApplication";
    private static final String ACTION = "com.obnovia.xunxin.biz.qqcg.intent.action.";
    /** Broadcast type telling a store's admins that it enrolled in a platform activity. */
    public static final int BROADCAST_ACTIVITY_ENROLL = 110;

    private static XunXinBizApplication instance;

    /** Printers set up in this session (slot per printerId, see LabelPrinter / SearchDevice). */
    public static List<PrintConfig> printConfigs = new ArrayList<>();

    /* Sync state of each download as the screens read it: 0 = none yet, 1 = running, 2 = done. */
    public static int orderDataState;
    public static int memberDataState;
    public static int memberDownloadState;
    public static int memberSyncStatus;
    public static int creditsDataState;
    public static int balanceDataState;
    public static int noticeDataState;
    public static int salesDataState;
    public static int salesDataStartState;
    /** Union orders (UnionOrderActivity). */
    public static int unionOrderSyncState;
    /** 1 once goods were changed locally and the list must reload. */
    public static int refreshGoodsFlag;
    public static boolean unusedFlag;
    /** The WeChat app id the server handed out for sharing/paying. */
    public static String defaultTag = "";

    /* Order badges: state 0 (new), 1 (accepted), 3 (courier), 2 (delivered/history). */
    public static int untreatedTabCount;
    public static int processedTabCount;
    public static int courierTabCount;
    public static int historyTabCount;
    public static int pendingOrderCount;
    public static int untreatedOrderCount;
    public static int acceptedOrderCount;
    public static int processedOrderCount;
    public static int deliveredOrderCount;
    public static int courierOrderCount;
    public static int historyOrderCount;

    /** Messages sent and not yet acknowledged, by packet id. */
    private static final Map<String, ImMessage> pendingMessages = new ConcurrentHashMap<>();

    public DisplayImageOptions goodsImageOptions;
    public DisplayImageOptions storeImageOptions;
    private static DisplayImageOptions imageOptions;
    private static DisplayImageOptions emptyPhotoOptions;
    private static DisplayImageOptions memberImageOptions;
    private static DisplayImageOptions advertiseImageOptions;

    private ImClient imClient;
    private boolean binding;
    private boolean loginWanted;
    private boolean agreed;

    public static XunXinBizApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerConfig.init(this);
        DbManager.init(this);
        StorePrefs.setContext(this);
        AppSettings.setAppContext(this);
        HttpRequestThread.init(this);
        MessageDatabaseHelper.init(this);
        SyncManager.init(this);
        TransferClient.getInstance().setup(this, ServerConfig.getMediaServer() + "/upload.php", "qqcg");
        initImageLoader();
        registerSyncStateReceiver();
        startSyncService();
    }

    private void initImageLoader() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .build());
        }
        goodsImageOptions = options(0xFFEEEEEE);
        storeImageOptions = options(0xFFE0E0E0);
        imageOptions = options(0xFFF2F2F2);
        emptyPhotoOptions = options(Color.TRANSPARENT);
        memberImageOptions = options(0xFFD6E4F0);
        advertiseImageOptions = options(0xFFFFF3E0);
    }

    /** Cached in memory and on disk; a plain colour stands while loading and for missing/failed images. */
    private static DisplayImageOptions options(int placeholder) {
        ColorDrawable drawable = new ColorDrawable(placeholder);
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static DisplayImageOptions getImageOptions() {
        return imageOptions;
    }

    public static DisplayImageOptions getEmptyPhotoOptions() {
        return emptyPhotoOptions;
    }

    public static DisplayImageOptions getMemberImageOptions() {
        return memberImageOptions;
    }

    public static DisplayImageOptions getAdvertiseImageOptions() {
        return advertiseImageOptions;
    }

    // ---- sync ----

    /** Runs SyncManager step n (0 = everything, 1 = orders, 3 = members, ... see SyncManager.sync). */
    public static void postSyncCommand(int n) {
        if (n == 18) {
            unionOrderSyncState = 1;
        }
        SyncManager.getInstance().sync(n);
    }

    /** Starts the background service that keeps the IM service alive. */
    public void startSyncService() {
        try {
            startService(new Intent(this, SyncDataService.class));
        } catch (Exception e) {
            // Background start not allowed right now (e.g. app in background on API 26+).
            Log.w(TAG, "SyncDataService not started: " + e);
        }
    }

    /** UnionOrderActivity opens: its sync state starts over until the union order download ends. */
    public void prepare() {
        unionOrderSyncState = 1;
    }

    /** Turns the download start/end broadcasts SyncManager's clients send into the state flags. */
    private void registerSyncStateReceiver() {
        String[] actions = {"DownOrderDatastart", "DownOrderData", "DownMemberDataStart", "DownMemberData",
                "DownCreditsDataStart", "DownCreditsData", "DownBalanceDataStart", "DownBalanceData",
                "DownNoticeDataStart", "DownNoticeData", "DownUnionOrderData"};
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(ACTION + a);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction() == null ? "" : intent.getAction().substring(ACTION.length());
                switch (a) {
                    case "DownOrderDatastart": orderDataState = 1; break;
                    case "DownOrderData":
                        orderDataState = 2;
                        refreshOrderCounts();
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().refresh();   // the orders tab's badge
                        }
                        break;
                    case "DownMemberDataStart": memberSyncStatus = 1; break;
                    case "DownMemberData": memberSyncStatus = 2; break;
                    case "DownCreditsDataStart": creditsDataState = 1; break;
                    case "DownCreditsData": creditsDataState = 2; break;
                    case "DownBalanceDataStart": balanceDataState = 1; break;
                    case "DownBalanceData": balanceDataState = 2; break;
                    case "DownNoticeDataStart": noticeDataState = 1; break;
                    case "DownNoticeData": noticeDataState = 2; break;
                    case "DownUnionOrderData": unionOrderSyncState = 2; break;
                    default: break;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Reloads every order badge count from the store's order table. */
    public static void refreshOrderCounts() {
        OrderDao dao = OrderDao.getInstance();
        untreatedTabCount = untreatedOrderCount = pendingOrderCount = dao.countByState(0);
        processedTabCount = processedOrderCount = acceptedOrderCount = dao.countByState(1);
        historyTabCount = historyOrderCount = deliveredOrderCount = dao.countByState(2);
        courierTabCount = courierOrderCount = dao.countByState(3);
    }

    /** After a login (splash auto-login): counts from the stored orders, then the IM login. */
    public void initPurchaseCount() {
        try {
            refreshOrderCounts();
        } catch (Exception e) {
            Log.w(TAG, "order counts: " + e);
        }
        loginIm();
    }

    /** The user accepted the privacy agreement: device ids may now be read and sent. */
    public void initAfterAgreement() {
        if (agreed) {
            return;
        }
        agreed = true;
        HttpRequestThread.macAddress = "";
        HttpRequestThread.deviceId = "";
        startSyncService();
    }

    // ---- IM ----

    /** The IM service client while the service is bound, else null. */
    public ImClient getImService() {
        return imClient;
    }

    /** Binds the IM service (if not yet) and signs the current account in to it. */
    public void loginIm() {
        loginWanted = true;
        if (imClient != null) {
            imClient.login();
            return;
        }
        if (binding) {
            return;
        }
        binding = true;
        try {
            bindService(new Intent(this, WIMService.class), imConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            binding = false;
            Log.w(TAG, "IM service not bound: " + e);
        }
    }

    private final ServiceConnection imConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binding = false;
            imClient = new ImClient(IWIMService.Stub.asInterface(service));
            if (loginWanted) {
                imClient.login();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binding = false;
            imClient = null;
        }
    };

    /** Sends a chat message through the IM service; returns its packet id, or "" when not sent. */
    public String sendChatMessage(ImMessage message) {
        return imClient == null ? "" : imClient.sendChatMessage(message);
    }

    /** Removes the notifications of this app (the screen shows the messages now). */
    public void clearNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /** A receipt came for the message: it no longer awaits one. */
    public static void onReceipt(String packetId) {
        if (packetId != null) {
            pendingMessages.remove(packetId);
        }
    }

    /** Forgets the pending message, e.g. before it is sent again. */
    public static void removePending(String packetId) {
        onReceipt(packetId);
    }

    /** Sends the still pending message with this packet id again; returns its packet id or "". */
    public static String resendPending(String packetId) {
        ImMessage message = packetId == null ? null : pendingMessages.get(packetId);
        if (message == null || instance == null) {
            return "";
        }
        return instance.sendChatMessage(message);
    }

    private static boolean broadcast(String target, BroadcastBean bean, boolean once) {
        ImClient client = instance == null ? null : instance.imClient;
        if (client == null) {
            return false;
        }
        try {
            return once ? client.service.sendBroadcastOnce(target, bean) : client.service.sendBroadcast(target, bean);
        } catch (RemoteException e) {
            Log.w(TAG, "broadcast failed: " + e);
            return false;
        }
    }

    /** Tells the store's clients (of the given roles) that data of this type changed. */
    public static boolean sendBroadcastBean(String storeId, BroadcastBean.RoleType roleType, int type, String data) {
        return broadcast(storeId, new BroadcastBean(roleType, type, storeId, data), false);
    }

    /** The same notice, to one user only. */
    public static boolean sendBroadcastBeanToUser(String storeId, String user, BroadcastBean.RoleType roleType,
                                                  int type, String data) {
        return broadcast(user, new BroadcastBean(roleType, type, storeId, data), true);
    }

    /** A command of this type to one other store (its account), e.g. 19 = refresh your union list. */
    public static boolean sendCommandWithData(int type, String user) {
        String storeId = String.valueOf(AppSettings.getInstance().getStoreId());
        return broadcast(user, new BroadcastBean(BroadcastBean.RoleType.all, type, storeId, storeId), true);
    }

    /** Tells the store's admins that the store enrolled in a platform activity (text says which). */
    public static boolean sendActivityEnrollMessage(String text) {
        return sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
                BroadcastBean.RoleType.admins, BROADCAST_ACTIVITY_ENROLL, text);
    }

    /** The bound IM service, with the sent-message bookkeeping on top. */
    public static class ImClient {
        final IWIMService service;

        ImClient(IWIMService service) {
            this.service = service;
        }

        public IWIMService getService() {
            return service;
        }

        void login() {
            ImClientFacade facade = ImClientFacade.getInstance();
            String user = facade.getUsername();
            if (TextUtils.isEmpty(user)) {
                return;
            }
            try {
                // The IM service signs in with the user signature the login reply carried ("sig").
                service.registerConnListener(user, AppSettings.getInstance().getSig(), new ILoginListener.Stub() {
                    @Override
                    public void onError(int code) {
                        Log.w(TAG, "IM login failed: " + code);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "IM login ok");
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });
            } catch (RemoteException e) {
                Log.w(TAG, "IM login failed: " + e);
            }
        }

        /** Sends; the message gets a packet id if it has none and stays pending until its receipt. */
        public String sendChatMessage(ImMessage message) {
            if (message == null) {
                return "";
            }
            if (TextUtils.isEmpty(message.getPacketId())) {
                message.setPacketId(MediaUtils.generateUuid());
            }
            try {
                service.sendMessage(message);
            } catch (RemoteException e) {
                Log.w(TAG, "send failed: " + e);
                return "";
            }
            pendingMessages.put(message.getPacketId(), message);
            return message.getPacketId();
        }

        /** The message sent under this packet id as JSON while it still awaits its receipt, else "". */
        public String getPendingMessage(String packetId) {
            ImMessage message = packetId == null ? null : pendingMessages.get(packetId);
            return message == null ? "" : message.toJson();
        }
    }
}
