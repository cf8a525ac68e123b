/*
 * Runs a chat screen in two modes chosen by the "type" intent extra: 0 holds a one-to-one
 * conversation with the peer in jid, and 1 sends the same content to every id in memberIds while a
 * progress bar counts up. Every kind of outgoing content goes through sendMessageOfType, which in
 * mode 0 builds one ImMessage at once and in mode 1 starts a Timer whose ticks post what=8 to
 * uiHandler, each tick sending to the next member. sendChatMessage stamps the shared fields, adds
 * the message to chatAdapter and hands it to sendMessageToServer in mode 0 or saveMessageLocally
 * in mode 1; both insert into ImDatabase before the application sends it. Incoming messages arrive
 * through a listener registered with the bound IWIMService and reach the list via uiHandler, which
 * also serialises timer, network, layout and adapter events by their what codes. initTitleBar must
 * run before initViews, because initViews reads the chatType and memberIds that initTitleBar sets.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.db.dao.CouponDao;
import app.db.dao.MemberDao;
import app.db.dao.PhraseDao;
import app.db.dao.SellerDao;
import app.net.MemberCouponHttpInterface;
import app.model2.Coupon;
import app.model2.Member;
import app.model2.MemberInfo;
import app.model2.Phrase;
import app.model2.Seller;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.util.AudioRecorder;
import app.util.LogUtil;
import app.util.MediaUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.IChatMsgListener;
import com.obnovia.srv.messaging.IWIMService;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.CouponMessage;
import com.obnovia.srv.im.body.GoodsIdList;
import com.obnovia.srv.im.body.LocationMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.dao.IMProvider;
import com.obnovia.srv.im.dao.ImDatabase;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.im.upload.UploadListener;
import com.obnovia.srv.im.upload.UploadTask;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.ChatMessageAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.PageViewAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.ShortMsgAdapter;
import com.obnovia.xunxin.biz.qqcg.download.ChatFileManager;
import com.obnovia.xunxin.biz.qqcg.download.ListLoadTask;
import com.obnovia.xunxin.biz.qqcg.emoji.EmojiParser;
import com.obnovia.xunxin.biz.qqcg.emoji.Expressions;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.MyEditTextEx;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailActivity extends BaseActivity2 implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, ChatMessageAdapter.OnItemActionListener {
    private ListView chatListView;
    private ImageButton sendOrAttachButton;
    private ImageButton sendModeButton;
    private TitleBar2 titleBar;
    private MyEditTextEx inputEdit;
    private ViewPager attachmentPager;
    private PageViewAdapter attachmentAdapter;
    private ChatMessageAdapter chatAdapter;         //聊天记录
    /**
     * Records voice notes to a file and also reports the current amplitude, which
     * amplitudeRunnable reads every 300 ms to pick one of five volume icons.
     */
    private AudioRecorder amplitudeRecorder = new AudioRecorder();
    private TextView recordButton;
    private RelativeLayout attachmentPanel;
    /**
     * Holds the task of the current group send; startSendTimer replaces it each time and schedules
     * it on a fresh Timer.
     */
    private TimerTask timerTask;
    /**
     * Static, so the value outlives a single instance. It holds the time recording last started,
     * and after each release it is set to the release time, so the next press must come at least
     * 900 ms later.
     */
    private static long recordStartTime;
    /**
     * Set on release and reset to 0 at the end of the same touch handling, so it only lives for
     * one ACTION_UP.
     */
    private static long recordEndTime;
    /**
     * Bare file name "<start millis>.amr"; the full path is built from getFilesDir() both for
     * sending and for deleting a discarded recording.
     */
    private String tempVoiceName;
    /**
     * Rows of the attachment grid, each with "attachmentImage" and "attachmentName". They are
     * filled once by showAttachmentPanel while attachmentAdapter is still null, so the set of
     * entries is fixed by the chat state at that first call.
     */
    private List<HashMap<String, Object>> attachmentData = new ArrayList<>();
    /**
     * One SimpleAdapter per attachment page; onItemClick picks the adapter by the pager's current
     * item to read the clicked row.
     */
    private List<SimpleAdapter> attachmentSimpleAdapters = new ArrayList<>();
    private List<View> attachmentViews = new ArrayList<>();
    private List<View> shortMsgViews = new ArrayList<>();
    private LayoutInflater inflater;
    private ImageView volumeImage;
    /**
     * Whether the soft keyboard is taken to be showing; the expression button hides the keyboard
     * when this is true and forces it open when it is false.
     */
    private boolean keyboardShown = true;
    /**
     * Read by the send-or-attach button when there is no text: true means the next tap hides the
     * keyboard and sets this to false, false means the next tap toggles the keyboard back.
     */
    private boolean panelFlagOpen = true;
    /**
     * True until the input field is touched once; that first touch gives the attachment panel a
     * height of 800 px, later replaced by the measured keyboard height via what=3.
     */
    private boolean firstInputTouch = true;
    /**
     * Decides what the send-or-attach button does: true sends the typed text, false opens the
     * attachment panel. The TextWatcher keeps it in step with the field.
     */
    private boolean hasText = false;
    /**
     * True while the hold-to-talk button replaces the text field; onTouchEvent only records in
     * this mode.
     */
    private boolean voiceMode = false;
    /**
     * Set for 500 ms after a too-short recording. While it is set, a new press cannot start
     * recording and the delayed switch from the loading hint to the recording hint is skipped.
     */
    private boolean voiceCancelFlag = false;
    /**
     * 0 for a single conversation, 1 for a group send; read from the "type" extra in initTitleBar
     * and onNewIntent, with 0 as the default.
     */
    private int chatType = 0;
    /**
     * Indexed [page][cell]; showExpressionPanel reads cells 0 to 19 of pages 0 to 4, so each page
     * must hold at least 20 entries.
     */
    private int[][] expressionIcons;
    /**
     * Same shape as expressionIcons; entry [page][cell] is the text whose inner characters the
     * inserted image span covers.
     */
    private String[][] expressionNames;
    private RelativeLayout delRecLayout;

    private RelativeLayout voiceRecordingLayout;
    private LinearLayout voiceLoadingLayout;
    private LinearLayout voiceStateLayout;
    private LinearLayout voiceTooShortLayout;
    private RelativeLayout funcChooseLayout;
    private LinearLayout msgDelLayout;
    private TextView msgCalView;
    private TextView msgDelView;
    private PageViewAdapter shortMsgAdapter;
    private ShortMsgAdapter shortMsgAdapterView;
    private ListView shortMsgListView;
    private List<Phrase> shortMsgList;
    /**
     * Recipients of a group send, taken from the "members" extra. It can become null when that
     * extra is absent, which initViews and the coupon branch of onActivityResult check for.
     */
    private List<String> memberIds = new ArrayList<String>();
    private TextView shortMsgResultText;
    /**
     * Index of the next recipient in memberIds during a group send; each what=8 tick sends to that
     * index and advances it by one, and it goes back to 0 when the send finishes.
     */
    private int sendProgress = 0;
    /**
     * Set when a group send starts and cleared by the first message sendChatMessage handles, so
     * only one copy of the group message is added to the list while every recipient still gets it.
     */
    private boolean sendingFlag = false;
    RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * A cancelled Timer cannot schedule new tasks, which is why startSendTimer assigns a new one
     * instead of reusing this one.
     */
    private Timer timer = new Timer();
    /**
     * Peer address of a single conversation; empty in group mode, where each send takes its target
     * from memberIds instead.
     */
    public String jid = "";
    private String title = "";
    /**
     * jid passed through MediaUtils.stripAfterAt; the key for the seller and member lookups, the
     * phone lookup and the coupon member id.
     */
    private String peerAccount;
    /**
     * Target file of the camera capture. If it is null when the result arrives, onActivityResult
     * rebuilds it from the "tempfile" entry of the "MEDIA" preferences saved when the camera was
     * launched.
     */
    private File photoFile;
    private LinearLayout viewSelectorLayout;
    private ImageView selectImage1;
    private ImageView selectImage2;
    private ImageView selectImage3;
    private ImageView selectImage4;
    private ImageView selectImage5;
    private ImageButton chatExpressionButton;
    private TextView memberText;

    private boolean inputBgNormal = false;
    private PageViewAdapter expressionPagerAdapter;
    private List<View> expressionViews = new ArrayList<View>();
    Context context;
    private View permissionHintLayout;//用于发送语音时权限的判断
    /**
     * Seller record of the logged-in user, looked up by user id in onCreate; a non-empty
     * sellerName is put in front of the sender name of every outgoing message.
     */
    private Seller contact;


    /**
     * Null until the service connection fires, and null again after a disconnect. isImServiceReady
     * rebinds when it is null, and the send paths then store the message with state 3.
     */
    private IWIMService imService = null;
    /**
     * True when peerAccount is a known seller. It sets memberType 1 on outgoing messages, switches
     * the adapter's member mode and chooses the seller phone fields in callContact. In group mode
     * it keeps its earlier value, false on a fresh start.
     */
    private boolean isSeller = false;
    /**
     * Copy of the peer's shield field; 1 makes sendChatMessage return at once, so nothing is sent
     * or shown for a shielded member.
     */
    private int memberStatus = 0;
    /**
     * latitude, longitude and address are filled from the location picker result as strings and
     * cleared by sendLocation once the message body has taken them.
     */
    private String latitude;
    private String longitude;
    private String address;
    /**
     * Keyboard height in px measured by onGlobalLayout, -1 until the first measurement; it is
     * static, so a later instance starts with the last measured value.
     */
    private static int keyboardHeight = -1;

    // 0:ready(按住说话)，1:recording(正在录音(即按住说话时的提示图片提示))
    private static int recordState = 0;
    /**
     * Absolute path of the pending camera photo, mirrored in the "MEDIA" preferences so it can be
     * read back after the activity is recreated.
     */
    private static String tempFilePath;

    /**
     * On connect it stores the service interface, marks the C2C conversation with jid as read
     * through the TIM conversation extension, and in mode 0 registers the message listener. A
     * failure while marking read is only printed and does not stop the registration.
     */
    private ServiceConnection imServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.infoWithTag("BaseActivity", "onServiceConnected");
            imService = IWIMService.Stub.asInterface(service);
            try {
                String peer = jid;
                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer);
                new TIMConversationExt(conversation).setReadMessage(null, new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e("TIMCallBack","setReadMessage failed, code: " + code + "|desc: " + desc);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d("TIMCallBack","setReadMessage succ");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A group send has no single peer, so mode 1 never listens for incoming messages.
            if (chatType == 0)
                registerMessageListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference; the next send calls isImServiceReady, which rebinds.
            imService = null;

        }

    };
    /**
     * Main-thread handler that the background callbacks post to, keyed by what: 1 incoming
     * message, 2 send a given message, 3 size the panel to keyboardHeight, 4 refresh the
     * short-message empty state, 5 scroll to the end, 7 coupon grant result, 8 one group-send
     * tick, 11 open location or photo, 12 open video, 13 confirm a resend, 14 show the selected
     * count. chatAdapter, shortMsgAdapterView and MemberCouponHttpInterface are given this
     * handler, so they can post to it too.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // chatAdapter is set to null in onDestroy, but a message posted just before
                    // can still be delivered, so the case stops here.
                    if (chatAdapter == null) {
                        return;
                    }
                    ImMessage immessage = (ImMessage) msg.obj;
                    // Only messages with direction 0 are appended. Messages sent from this screen
                    // have direction 1 and were already added by sendChatMessage, so for those the
                    // list is only refreshed.
                    if (immessage.getDirection() == 0) {
                        chatAdapter.addMessage(immessage);
                    }

                    chatAdapter.notifyDataSetChanged();
                    chatListView.setSelection(chatListView.getBottom());
                    break;
                case 2:
                    if (chatType == 0) {
                        ImMessage chatlog = (ImMessage) msg.obj;
                        sendChatMessage(chatlog, jid);
                    }
                    break;
                // Gives the attachment panel the measured keyboard height, so switching between
                // the keyboard and the panel keeps the chat list at the same height.
                case 3:
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) attachmentPanel
                            .getLayoutParams();
                    params.height = keyboardHeight;
                    attachmentPanel.setLayoutParams(params);
                    break;
                case 4:
                    // Shows the empty-text view only when the adapter exists and has no rows; if
                    // the adapter is null the list is shown instead.
                    if (shortMsgAdapterView != null && shortMsgAdapterView.getCount() == 0) {
                        shortMsgResultText.setVisibility(View.VISIBLE);
                        shortMsgListView.setVisibility(View.GONE);
                    } else {
                        shortMsgResultText.setVisibility(View.GONE);
                        shortMsgListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 5:
                    chatListView.setSelection(chatListView.getBottom());
                    break;
                // Result of the coupon grant request. On success it reads datas.coupons_id: a
                // missing or zero id sends nothing, while any other id is looked up in CouponDao
                // and sent as a type 17 message built from the coupon's amounts and limits. Sync
                // command 14 is posted on every successful result, including those without a
                // coupon id; a JSON error is only printed.
                case 7: // 赠送礼券
                    try {
                        HttpResult httpResult = (HttpResult) msg.getData()
                                .getSerializable("result");
                        if (httpResult.isSuccess()) {
                            JSONObject json = httpResult.getJson();
                            JSONObject datas = json
                                    .getJSONObject("datas");
                            int couponsId = 0;
                            if (!datas.isNull("coupons_id")) {
                                couponsId = datas.getInt("coupons_id");
                            }
                            if (couponsId != 0) {
                                Coupon coupon = CouponDao.getInstance()
                                        .getCoupon(couponsId);
                                CouponMessage cm = new CouponMessage();
                                cm.setCouponId(coupon.couponId);
                                cm.setMoney(coupon.money);
                                cm.setLimitMoney(coupon.limitMoney);
                                cm.setLimitTime(coupon.limitTime);
                                sendCoupon(cm.toString());
                            }
                            XunXinBizApplication.postSyncCommand(14);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // One tick of a group send, posted every 500 ms by the TimerTask of
                // startSendTimer. The payload carries the content, the type, the voice length and
                // the uploaded URLs, which are empty strings when nothing was uploaded.
                case 8: // 群发
                    try {
                        JSONObject jsonObj = (JSONObject) msg.obj;
                        String data_content = jsonObj.getString("datas");
                        int msg_type = jsonObj.getInt("msgType");
                        int voice_length = jsonObj.getInt("voiceLen");
                        String remote_url = "";
                        if (!jsonObj.isNull("remote_url")) {
                            remote_url = jsonObj.getString("remote_url");
                        }
                        String thumb_url = "";
                        if (!jsonObj.isNull("thumb_url")) {
                            thumb_url = jsonObj.getString("thumb_url");
                        }

                        // endSentCount is one past sendProgress, capped at memberIds.size(), so
                        // each tick sends to exactly one member. With three members, tick 1 sends
                        // to index 0 and shows 1/3, tick 2 to index 1 (2/3), tick 3 to index 2;
                        // then 3 >= 3 hides the progress, cancels the timer, resets sendProgress
                        // and broadcasts the refresh action. An empty list gives endSentCount 0,
                        // sends nothing and stops on the first tick.
                        int endSentCount = sendProgress + 1;
                        if (endSentCount > memberIds.size()) {
                            endSentCount = memberIds.size();
                        }

                        // send some chat messages per timer executing
                        for (int i = sendProgress; i < endSentCount; i++) {
                            // This local jid shadows the field, so only the recipient changes from
                            // tick to tick; the field itself stays empty in group mode.
                            String jid = memberIds.get(i) + "";
                            buildAndSendMessage(data_content, msg_type,
                                    voice_length, jid, remote_url, thumb_url);
                        }
                        sendProgress = endSentCount;
                        // update progress ui
                        progressBar.setProgress(sendProgress);
                        progressText.setText(sendProgress + "/"
                                + memberIds.size());

                        // stop the timer after all messages sent
                        if (sendProgress >= memberIds.size()) {
                            progressLayout.setVisibility(View.GONE);
                            timer.cancel();
                            sendProgress = 0;
                            Intent intent = new Intent();
                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");

                            sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Opened from a message in the list. Type 5 (location) opens one of two map
                // viewers, one when the stored map type equals "2" ignoring case and the other for
                // any other value, passing the parsed coordinates and address. Any other type
                // opens the photo viewer with bucket type 11 and a one-item list.
                case 11:
                    ImMessage msgItem = (ImMessage) msg.obj;
                    LocationMessage locationChat = new LocationMessage(
                            msgItem.getExternalData());

                    // to view map
                    if (msgItem.getType() == 5) {
                        Intent intent;

                        if (StorePrefs.getInstance().getMapType()
                                .equalsIgnoreCase("2")) {
                            intent = new Intent(ChatDetailActivity.this,
                                    GoogleMapViewActivity.class);
                        } else {
                            intent = new Intent(ChatDetailActivity.this,
                                    BaiDuMapViewActivity.class);
                        }
                        intent.putExtra("longitude", locationChat.getLongitude());
                        intent.putExtra("latitude", locationChat.getLatitude());
                        intent.putExtra("address", locationChat.getAddress());
                        startActivity(intent);
                    } else {
                        Intent intent2 = new Intent(ChatDetailActivity.this,
                                ViewMessagePhotosActivity.class);
                        ArrayList<ImMessage> msgList = new ArrayList<ImMessage>();
                        msgList.add(msgItem);
                        intent2.putExtra("key_bucket_type", 11);
                        intent2.putParcelableArrayListExtra("photos_list", msgList);
                        startActivity(intent2);
                    }
                    break;
                case 12:
                    ImMessage msgItems = (ImMessage) msg.obj;
                    // Direction 1 plays the local video file, which must still exist. Other directions
                    // open the message in the photo viewer with bucket type 12.
                    if (msgItems.getDirection() == 1) {
                        File file = new File(msgItems.getLocalPath());
                        // Checked first, so a removed file only shows a short toast instead of
                        // handing a missing path to MediaUtils.openVideoFile.
                        if (!file.exists()) {
                            Toast.makeText(ChatDetailActivity.this, "\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        MediaUtils.openVideoFile(ChatDetailActivity.this, msgItems.getLocalPath());
                    } else {
                        Intent go = new Intent(ChatDetailActivity.this,
                                ViewMessagePhotosActivity.class);
                        ArrayList<ImMessage> arrayList = new ArrayList<ImMessage>();
                        arrayList.add(msgItems);
                        go.putExtra("key_bucket_type", 12);
                        go.putParcelableArrayListExtra("photos_list", arrayList);
                        startActivity(go);
                    }
                    break;
                // Resend of a failed message, single mode only. The negative button only closes
                // the dialog; the positive button resends only while the service is bound.
                // sendChatMessage keeps a session id that is already set, so the resend reuses it
                // while getting a new timestamp and send state.
                case 13://重发的消息
                    if (chatType == 0) {
                        final ImMessage failedChat = (ImMessage) msg.obj;
                        System.out.println("\u6d88\u606f\u5185\u5bb9\uff1a" + failedChat.getText());
                        ContextThemeWrapper cw = new ContextThemeWrapper( ChatDetailActivity.this, R.style.AppBaseTheme );
                        AlertDialog.Builder builder = new AlertDialog.Builder( cw ).setMessage("\u786e\u5b9a\u91cd\u53d1\u8be5\u6d88\u606f\uff1f").setNegativeButton("\u53d6\u6d88",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                    }
                                }).setPositiveButton("\u786e\u5b9a",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        try {
                                            // When it returns false, isImServiceReady has already
                                            // started a rebind and shown a toast, so the user can
                                            // retry later.
                                            if (!isImServiceReady()) {
                                                return;
                                            }

                                            sendChatMessage(failedChat, jid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        builder.show();
                    }
                    break;
                // Posted while choosing messages to delete; writes the current selection count
                // into the delete button text.
                case 14:
                    int cnt = chatAdapter.getSelectedCount();
                    msgDelView.setText("\u5220\u9664(" + cnt + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Polls the recorder every 300 ms and reposts itself until stopVoiceRecording, the delayed
     * stop after release, or onDestroy removes it.
     */
    private Runnable amplitudeRunnable = new Runnable() {

        @Override
        public void run() {
            double amplitude = amplitudeRecorder.getAmplitude();
            updateVoiceIcon(amplitude);
            uiHandler.postDelayed(amplitudeRunnable, 300);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. The refresh-message action reloads the
     * whole list from storage; the refresh-goods action only redraws the rows already loaded.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshMesssage")) {
                loadMessages();
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
                chatAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Loads the stored conversation for jid on a ListLoadTask. When it finishes, the adapter's
     * list is replaced, redrawn and scrolled with what=5; a failure is only logged, and a result
     * arriving after onDestroy is dropped because chatAdapter is null by then.
     */
    private void loadMessages() {
        ListLoadTask task = new ListLoadTask( this );
        task.setListener( new ListLoadTask.ListLoadListener() {
            @Override
            public void onFailed() {
                LogUtil.infoWithTag("ChatDetailActivity", "loadData onQueryFailure");
            }

            @Override
            public void onLoaded(List<ImMessage> res) {
                if (chatAdapter != null) {
                    chatAdapter.setMessages(res);
                    chatAdapter.notifyDataSetChanged();
                    uiHandler.sendEmptyMessage(5);
                }
            }
        } );
        task.execute(new String[]{jid});
    }

    /**
     * Works only in single mode. For a seller, memberLandline is used unless memberTel is
     * non-empty; for a member, memberTel is used unless the store member's otherTel is non-empty.
     * So a seller with landline A and an empty memberTel dials A, while a member with a store
     * otherTel dials that instead of memberTel. An empty result shows a toast instead of the dial
     * dialog.
     */
    private void callContact() {
        if (chatType == 0) {
            String phoneString = "";
            if (isSeller) {
                MemberInfo contact = SellerDao.getInstance().getSellerByName(peerAccount);
                phoneString = contact.memberLandline;
                if (!TextUtils.isEmpty(contact.memberTel))
                    phoneString = contact.memberTel;

            } else {
                MemberInfo memberinfo = MemberDao.getInstance().findMemberByName(peerAccount);
                int memberId = MemberDao.getInstance().getMemberIdByName(peerAccount);
                Member contact = MemberDao.getInstance().getStoreMember(memberId);
                phoneString = memberinfo.memberTel;
                if (!TextUtils.isEmpty(contact.otherTel))
                    phoneString = contact.otherTel;
            }
            if (!TextUtils.isEmpty(phoneString))
                showDialConfirm(phoneString);
            else
                Toast.makeText(ChatDetailActivity.this, "\u8be5\u8054\u7cfb\u4eba\u65e0\u7535\u8bdd\u53f7\u7801\uff01\uff01", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the location body from the fields set by onActivityResult, clears the fields and
     * sends the body as type 5. The body holds its own references to the three strings, so
     * clearing the fields afterwards does not change what is sent.
     */
    private void sendLocation() {
        LocationMessage message = new LocationMessage();
        message.setAddress(address);
        message.setLatitude(latitude);
        message.setLongitude(longitude);
        longitude = "";
        latitude = "";
        address = "";
        sendMessageOfType(message.toString(), 5, 0);
    }

    /**
     * Stops polling first so no amplitude is read from a stopped recorder, then stops recording
     * and resets the volume icon to its lowest level.
     */
    private void stopVoiceRecording() {
        uiHandler.removeCallbacks(amplitudeRunnable);
        amplitudeRecorder.stopRecording();
        volumeImage.setImageResource(R.drawable.chat_amp1);
    }

    /**
     * Truncates the amplitude to an int and maps pairs of values to the five icons: 0–1, 2–3, 4–5,
     * 6–7 and 8–9; anything else, including 10 and up or a negative value, shows the highest icon.
     * For example, 4.7 becomes 4 and shows chat_amp3.
     */
    private void updateVoiceIcon(double amplitude) {
        switch ((int) amplitude) {
            case 0:
            case 1:
                volumeImage.setImageResource(R.drawable.chat_amp1);
                break;
            case 2:
            case 3:
                volumeImage.setImageResource(R.drawable.chat_amp2);
                break;

            case 4:
            case 5:
                volumeImage.setImageResource(R.drawable.chat_amp3);
                break;

            case 6:
            case 7:
                volumeImage.setImageResource(R.drawable.chat_amp4);
                break;

            case 8:
            case 9:
                volumeImage.setImageResource(R.drawable.chat_amp5);
                break;

            default:
                volumeImage.setImageResource(R.drawable.chat_amp5);
                break;
        }
    }

    /**
     * Group-mode counterpart of sendMessageToServer. The message is inserted first; if the insert
     * fails a toast is shown and nothing is sent. Without a bound service the stored state becomes
     * 3 and the message stays unsent. Otherwise the member type is set and the message is sent
     * through the application as it is, with no per-message upload step.
     */
    private void saveMessageLocally(ImMessage chatlog) {
        try {
            boolean res = ImDatabase.getInstance().insertMessage(chatlog);

            if (!res) {
                Toast.makeText( context, "\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0c\u63d2\u5165\u6570\u636e\u5e93\u5931\u8d25\uff01", Toast.LENGTH_LONG ).show();
                return;
            }
            if (!isImServiceReady()) {
                chatlog.setSendState(3);
                ImDatabase.getInstance().updateStatus(chatlog.getSessionId(), 3);
                return;
            }

            // get sender type and then send message
            if (isSeller) {
                chatlog.setMemberType(1);
            } else {
                chatlog.setMemberType(0);
            }
            // A non-empty packet id is stored on the message; an empty one leaves it without an
            // id.
            String pktId = XunXinBizApplication.getInstance().sendChatMessage(chatlog);
            if (!TextUtils.isEmpty(pktId)) {
                chatlog.setPacketId(pktId);
                // The follow-up thread starts only when sendChatMessage returned a packet id, because the
                // thread looks up a receipt by that id.
                new DelayedSendThread(chatlog).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for every outgoing content type; loginIm is called on each send before anything
     * else. In mode 0 the message goes straight to the peer. In mode 1 the input panel closes, the
     * progress bar is reset to 0 of memberIds.size() and sendingFlag is set so the first copy
     * appears in the list.
     */
    private void sendMessageOfType(String content, int msgType, int voiceLength) {
        XunXinBizApplication.getInstance().loginIm();
        if (chatType == 0) { //个人聊天
            sendMessageToPeer(content, msgType, voiceLength, jid);

        } else {    //群发消息
            hideInputPanel();

            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(memberIds.size());
            progressBar.setProgress(0);
            progressText.setText("0/" + memberIds.size());
            sendProgress = 0;
            sendingFlag = true;

            // Types 1, 2 and 3 carry a local file path; in group mode that file is uploaded once
            // through TransferClient while the progress text shows a waiting message. Every other
            // type starts the timer at once with empty URLs.
            if (msgType != 1 && msgType != 3 && msgType != 2) {
                startSendTimer(content, msgType, voiceLength, "", "");
            } else {
                progressText.setText("\u7b49\u5f85\u4e0a\u4f20\u6587\u4ef6...");
                // to upload file and send message to members
                TransferClient.getInstance().uploadImage(content, new UploadCallback(this, msgType, content, voiceLength));
            }
        }
    }

    /**
     * The message goes to the field this.jid with empty uploaded URLs; in single mode any upload
     * happens later, in sendMessageToServer.
     */
    private void sendMessageToPeer(String content, int msgType,
                                   int voiceLength, String jid) {
        buildAndSendMessage(content, msgType, voiceLength, this.jid, "", "");
    }

    /**
     * Starts a group send. The TimerTask runs on the Timer's own thread, so it only packs the
     * parameters into a JSONObject and posts what=8; the sending itself happens on the main thread
     * in uiHandler. The first tick runs without delay and the next ones every 500 ms until case 8,
     * confirmDiscardForward or onDestroy cancels the timer.
     */
    final void startSendTimer(final String data_content, final int msgType,
                              final int voice_length, final String remote_url, final String thumb_url) {
        progressText.setText("0/" + memberIds.size());

        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("datas", data_content);
                    jsonObj.put("msgType", msgType);
                    jsonObj.put("voiceLen", voice_length);
                    jsonObj.put("remote_url", remote_url);
                    jsonObj.put("thumb_url", thumb_url);

                    Message msg = new Message();
                    msg.what = 8;
                    msg.obj = jsonObj;
                    // deliver message to uiHandler
                    uiHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A fresh Timer each time, because the previous one may already be cancelled.
        timer = new Timer();
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * Maps the type to a placeholder text for the list and the fields the receiver needs: 0 is
     * plain text; 1 image and 3 video keep the local path and remote URL, video also the
     * thumbnail; 2 voice keeps the path, the remote URL in both URL fields and the length; 4
     * goods, 5 location and 17 coupon carry the content as external data. Any other type gets only
     * the type set. The message then goes through sendChatMessage to targetJid.
     */
    private void buildAndSendMessage(String data_content, int msgType,
                                     int voice_length, String targetJid, String remoteUrl, String thumbUrl) {
        ImMessage msg = new ImMessage();
        msg.setType(msgType);
        if (msgType == 0) {
            msg.setText(data_content);
        } else if (msgType == 1) {
            msg.setText("[\u56fe\u7247]");
            msg.setLocalPath(data_content);
            msg.setRemoteUrl(remoteUrl);

        } else if (msgType == 5) {
            msg.setText("[\u4f4d\u7f6e]");
            msg.setExternalData(data_content);
        } else if (msgType == 3) {
            msg.setText("[\u89c6\u9891]");
            msg.setLocalPath(data_content);
            msg.setRemoteUrl(remoteUrl);
            msg.setThumbUrl(thumbUrl);
        } else if (msgType == 2) {
            msg.setText("[\u8bed\u97f3]");
            msg.setLocalPath(data_content);
            msg.setRemoteUrl(remoteUrl);
            msg.setRemoteVoiceUrl(remoteUrl);
            msg.setVoiceLength((long) voice_length);

        } else if (msgType == 4) {
            msg.setText("[\u5546\u54c1]");
            msg.setExternalData(data_content);
        } else if (msgType == 17) {
            msg.setText("[\u793c\u5238]");
            msg.setExternalData(data_content);
        }

        sendChatMessage(msg, targetJid);
    }

    /**
     * Each path is sent as its own type 1 message through sendMessageOfType, so in group mode each
     * image starts its own group send.
     */
    private void sendImages(ArrayList<String> images) {
        for (String path : images) {
            sendMessageOfType(path, 1, 0);
        }
    }

    /**
     * Single-mode send. The row is inserted first; a failed insert shows a toast and sends
     * nothing, and an unbound service stores state 3 and stops. For file types the upload is keyed
     * by the session id of the inserted row.
     */
    private void sendMessageToServer(final ImMessage chatlog) {
        try {
            boolean res = ImDatabase.getInstance().insertMessage(chatlog);

            if (!res) {
                Toast.makeText( context, "\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0c\u63d2\u5165\u6570\u636e\u5e93\u5931\u8d25\uff01", Toast.LENGTH_LONG ).show();
                return;
            }
            if (!isImServiceReady()) {
                chatlog.setSendState(3);
                ImDatabase.getInstance().updateStatus(chatlog.getSessionId(), 3);
                return;
            }

            // messages with files are uploaded first, the others are sent directly
            if (chatlog.getType() != 0
                    && chatlog.getType() != 4
                    && chatlog.getType() != 17
                    && chatlog.getType() != 9
                    && chatlog.getType() != 5) {
                // Uploads are looked up by session id, so downloadFile only works because the row
                // was inserted above. The chat packet is sent only from onFileTaskSucceed, after
                // the upload has completed.
                UploadListener cb = new UploadListener() {

                    // Only completion acts: it checks the service again, sets the member type on
                    // the task, sends it and stores the returned packet id. Progress, start and
                    // error do nothing, so a failed upload leaves the stored message as it was and
                    // changes nothing on screen from this listener.
                    @Override
                    public void onComplete(UploadTask task, String resultPath) {
                        LogUtil.infoWithTag("ChatDetailActivity", "FileTaskCallback onFileTaskSucceed");

                        try {
                            if (!isImServiceReady()) {
                                return;
                            }
                            if (isSeller) {
                                task.setMemberType(1);
                            } else {
                                task.setMemberType(0);
                            }
                            String pktId = XunXinBizApplication.getInstance().sendChatMessage(task);
                            if (!TextUtils.isEmpty(pktId)) {
                                task.setPacketId(pktId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(UploadTask task, long current, long total) {
                    }

                    @Override
                    public void onStart(UploadTask task) {
                    }

                    @Override
                    public void onError(UploadTask task, Throwable error, String reason) {
                    }

                };

                ChatFileManager.getInstance().downloadFile(chatlog.getSessionId(), cb);
            } else {
                // memberType 1 marks a seller peer and 0 a member; all three send paths apply the
                // same rule.
                if (isSeller) {
                    chatlog.setMemberType(1);
                } else {
                    chatlog.setMemberType(0);
                }
                String pktId = XunXinBizApplication.getInstance().sendChatMessage(chatlog);
                if (!TextUtils.isEmpty(pktId)) {
                    chatlog.setPacketId(pktId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each path is sent as its own type 3 message through sendMessageOfType.
     */
    private void sendVideos(ArrayList<String> videos) {
        for (String path : videos) {
            sendMessageOfType(path, 3, 0);
        }
    }

    /**
     * Long-press menu for one message; coupon messages (type 17) get no menu. Entry 0 copies the
     * text of a plain text message, or the notice JSON of any other type, to the clipboard. Entry
     * 1 enters selection mode with this message already selected and swaps the input bar for the
     * delete bar.
     */
    private void showMessageMenu(int index) {
        final ImMessage msg = (ImMessage) chatAdapter.getMessages().get(index);
        if (msg.getType() == 17)
            return;
        List<Map<String, String>> menuItems = new ArrayList<Map<String, String>>();
        Map<String, String> item2 = new HashMap<String, String>();
        item2.put("text", "\u590d\u5236\u4fe1\u606f");
        menuItems.add(item2);
        Map<String, String> item3 = new HashMap<String, String>();
        item3.put("text", "\u5220\u9664\u4fe1\u606f");
        menuItems.add(item3);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(new SimpleAdapter(this, menuItems, R.layout.select_row,
                        new String[]{"text"},
                        new int[]{R.id.tv_row}),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("data", msg.getType() == 0 ? msg.getText() : msg.toNoticeJson());
                            cmb.setPrimaryClip(mClipData);
                        } else if (which == 1) {
                            chatAdapter.setSelectMode(true);
                            chatAdapter.addSelectedId(msg.getSessionId());
                            msgDelLayout.setVisibility(View.VISIBLE);
                            funcChooseLayout.setVisibility(View.GONE);
                            attachmentPanel.setVisibility(View.GONE);

                            // The cancel and delete listeners are set again on every use of the
                            // menu, replacing the earlier ones; both read the adapter's state at
                            // click time.
                            msgCalView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    msgDelLayout.setVisibility(View.GONE);
                                    funcChooseLayout.setVisibility(View.VISIBLE);
                                    chatAdapter.setSelectMode(false);
                                    chatAdapter.notifyDataSetChanged();
                                }

                            });
                            msgDelView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    List<String> ids = chatAdapter.getSelectedIds();
                                    System.out.println(ids.toString());
                                    Uri uri = Uri.withAppendedPath(
                                            IMProvider.CONTENT_URI,
                                            "message");
                                    // Deletes the selected rows one at a time through the IM
                                    // content provider's "message" path, matching the _id column
                                    // against each selected id. Then the bar is swapped back and
                                    // the list is reloaded from storage, so removed rows
                                    // disappear.
                                    for (int i = 0; i < ids.size(); i++) {
                                        context.getContentResolver().delete(uri, "_id = ?",
                                                new String[]{ids.get(i)});
                                    }

                                    msgDelLayout.setVisibility(View.GONE);
                                    funcChooseLayout.setVisibility(View.VISIBLE);
                                    chatAdapter.setSelectMode(false);

                                    loadMessages();
                                }
                            });
                        }

                    }
                }).show();
    }

    /**
     * Shows the number in a custom layout and, on confirm, opens the dialer with a tel: URI
     * through ACTION_DIAL, which lets the user place the call instead of calling directly.
     * Touching outside does not close the dialog.
     */
    private void showDialConfirm(final String phoneNumber) {
        ContextThemeWrapper cw = new ContextThemeWrapper( ChatDetailActivity.this, R.style.AppBaseTheme );
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        LayoutInflater localInflater = LayoutInflater.from(this);
        View layout = localInflater.inflate(R.layout.dialogview, null);
        TextView message = (TextView) layout.findViewById(R.id.dialog_context);
        message.setText("\u62e8\u6253" + phoneNumber + "?");
        builder.setView(layout);
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("tel:" + phoneNumber);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(uri);
                startActivity(intent);

            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog2=builder.create();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
    }

    /**
     * Registers a listener for jid with the service. onMessage may run off the main thread, so
     * after marking the conversation read it only posts what=1 with the message; onEvent reloads
     * the whole list. A registration failure is printed and leaves no listener.
     */
    private void registerMessageListener() {
        try {
            imService.registerCallback(this.jid,
                    new IChatMsgListener.Stub() {

                        @Override
                        public void onMessage(ImMessage msg) {
                            LogUtil.infoWithTag("ChatDetailActivity", "IChatMsgListener onChatMsgArrived:"
                                    + msg.getText());
                            try {
                                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, jid);
                                new TIMConversationExt(conversation).setReadMessage(null, new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        Log.e("TIMCallBack","setReadMessage failed, code: " + code + "|desc: " + desc);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        Log.d("TIMCallBack","setReadMessage succ");
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Message msgContent = uiHandler.obtainMessage();
                            msgContent.what = 1;
                            msgContent.obj = msg;
                            uiHandler.sendMessage(msgContent);
                        }

                        @Override
                        public void onEvent() {
                            loadMessages();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when leaving during a group send. Confirming cancels the timer, broadcasts the message
     * refresh action and finishes; cancelling only closes the dialog, and the send keeps going.
     */
    private void confirmDiscardForward() {
        final ConfirmDialog dialog = new ConfirmDialog(this, "ChatDetailActivity", 1);
        dialog.setMessage("\u786e\u5b9a\u8981\u653e\u5f03\u7fa4\u53d1\u6d88\u606f\uff1f");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                if (timer != null) {
                    timer.cancel();
                }
                Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");
                sendBroadcast(intent);

                finish();
            }
        }, "\u786e\u5b9a");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "\u53d6\u6d88");
        dialog.show();
    }

    /**
     * Closes the keyboard and the attachment panel together. The flags go back to their defaults
     * so the next button taps start from the keyboard state, and the panel is only hidden when
     * pick_panel_in_anim ends, so it stays visible while the animation runs.
     */
    private void hideInputPanel() {
        ((InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                inputEdit.getWindowToken(), 0);

        panelFlagOpen = true;
        keyboardShown = true;

        inputBgNormal = false;
        inputEdit.requestFocus();
        Animation panelInAnim = AnimationUtils.loadAnimation(this,
                R.anim.pick_panel_in_anim);
        panelInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                attachmentPanel.setVisibility(View.GONE);
            }
        });
        attachmentPanel.startAnimation(panelInAnim);
    }

    /**
     * Finds and wires the views; it must run after initTitleBar. In group mode the member line
     * shows up to 16 names joined by a separator, then "..." when more follow: with 20 members,
     * names 0 to 15 are shown followed by "..."; with 3 members, all three are shown with two
     * separators.
     */
    private void initViews() {
        permissionHintLayout = (View) findViewById(R.id.quan_xian_ti_shi_ll);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_rl);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressText = (TextView) findViewById(R.id.progress_tv);
        memberText = (TextView) findViewById(R.id.groupmember);
        memberText.setVisibility(View.GONE);
        if (chatType == 1 && memberIds != null) {
            memberText.setVisibility(View.VISIBLE);
            String member = "";
            for (int i = 0; i < memberIds.size(); i++) {
                member += NameFormatter.format(memberIds.get(i));

                if (i != memberIds.size() - 1) {
                    if (i == 15) {
                        member += "...";
                        break;
                    }
                    member += "\u3001";
                }
            }

            memberText.setText(member);
        }

        viewSelectorLayout = (LinearLayout) findViewById(R.id.view_selector);
        selectImage1 = (ImageView) findViewById(R.id.select1);
        selectImage2 = (ImageView) findViewById(R.id.select2);
        selectImage3 = (ImageView) findViewById(R.id.select3);
        selectImage4 = (ImageView) findViewById(R.id.select4);
        selectImage5 = (ImageView) findViewById(R.id.select5);
        chatExpressionButton = (ImageButton) findViewById(R.id.chat_expression);
        chatExpressionButton.setOnClickListener(this);

        // The expression tables are references to Expressions' arrays, read later when the pages
        // are built and cells are clicked.
        expressionIcons = Expressions.icons;
        expressionNames = Expressions.names;

        inputEdit = new MyEditTextEx( context, uiHandler );
        chatListView = (ListView) findViewById(R.id.lv_chat_log);
        inputEdit = (MyEditTextEx) findViewById(R.id.et_input_content);
        inputBgView = (ImageView) findViewById(R.id.et_input_content_bg);
        attachmentPager = (ViewPager) findViewById(R.id.vp_attachment);
        attachmentPanel = (RelativeLayout) findViewById(R.id.ll_attachment_panel);
        sendOrAttachButton = (ImageButton) findViewById(R.id.ibtn_send_or_attachment);
        sendModeButton = (ImageButton) findViewById(R.id.ibtn_send_mode);
        recordButton = (TextView) findViewById(R.id.btn_rcd);
        delRecLayout = (RelativeLayout) findViewById(R.id.del_rec);
        voiceRecordingLayout = (RelativeLayout) findViewById(R.id.chat_voice_recording);
        voiceLoadingLayout = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        voiceStateLayout = (LinearLayout) findViewById(R.id.ll_voice_rcd_state);
        voiceTooShortLayout = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        volumeImage = (ImageView) findViewById(R.id.volume);
        funcChooseLayout = (RelativeLayout) findViewById(R.id.rl_choose_func);
        msgDelLayout = (LinearLayout) findViewById(R.id.ll_msg_del);
        msgCalView = (TextView) findViewById(R.id.msg_cal);
        msgDelView = (TextView) findViewById(R.id.msg_del);

        sendOrAttachButton.setOnClickListener(this);
        sendModeButton.setOnClickListener(this);

        // Touching the text field opens the attachment panel under it, shows the keyboard and
        // scrolls to the end after 500 ms. It returns false, so the field still handles the touch
        // itself, for example to place the cursor.
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showAttachmentPanel();
                panelFlagOpen = true;
                keyboardShown = true;
                inputBgNormal = false;
                attachmentPanel.setVisibility(View.VISIBLE);

                if (firstInputTouch) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) attachmentPanel
                            .getLayoutParams();
                    params.height = 800;
                    attachmentPanel.setLayoutParams(params);

                    firstInputTouch = false;
                }

                inputBgView
                        .setBackgroundResource(R.drawable.chat_msginput_press);

                // Restores the send icon and hasText when the field already holds text, since
                // switching to voice mode sets hasText to false without clearing the field.
                if (inputEdit.getText().toString().length() > 0) {
                    sendOrAttachButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.chat_send));
                    hasText = true;
                }

                ((InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).showSoftInput(inputEdit,
                        InputMethodManager.SHOW_FORCED);

                uiHandler.sendEmptyMessageDelayed(5, 500);

                return false;
            }
        });

        // The field's global layout listener is this activity, the same onGlobalLayout that
        // measures the keyboard for the root view.
        inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(this);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Fires when text is inserted at the start, which includes the first character
                // typed into an empty field.
                if (start == 0 && count > 0) {
                    sendOrAttachButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.chat_send));
                    hasText = true;

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                System.out.println("beforeTextChanged");
            }

            // Keeps the send icon and hasText in step with the text. inputLength is the length at
            // the last emoji conversion and shrinks with deletions, so the text is converted again
            // only when it grows past that length. On conversion the field is cleared and the
            // parsed text appended; the nested calls this causes see an empty text, then a length
            // no greater than inputLength as long as parseEmoji keeps the length, so they do not
            // convert again.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    sendOrAttachButton.setImageResource(R.drawable.chat_add_btn);
                    hasText = false;

                } else {
                    sendOrAttachButton.setImageResource(R.drawable.chat_send);
                    hasText = true;
                    if (s.length() < inputLength) {
                        inputLength = s.length();
                    }
                    try {
                        if (EmojiParser.containsEmoji(s.toString())) {
                            if (s.toString().length() > inputLength) {
                                inputLength = s.toString().length();
                                SpannableString emoji = EmojiParser.parseEmoji(context, s.toString(), true);
                                inputEdit.setText("");
                                inputEdit.append(emoji);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Returning false leaves the press unconsumed by the button itself; recording is driven
        // from onTouchEvent, which checks the touch position against this button's bounds.
        recordButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // isSeller is already set here because initTitleBar ran first; the adapter also gets
        // uiHandler to post to.
        chatAdapter = new ChatMessageAdapter(this, this.uiHandler);
        chatAdapter.setMemberMode(isSeller);
        chatAdapter.setActionListener(this);
        chatListView.setAdapter(chatAdapter);
        // Touching the list closes an open attachment panel; returning false keeps scrolling
        // working.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (attachmentPanel.isShown()) {
                    hideInputPanel();
                }
                return false;
            }
        });
        // Only single mode gets the message menu, but the long press is consumed in both modes, so
        // it does not also count as a normal click.
        chatListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        if (chatType == 0) {
                            showMessageMenu(position);
                        }
                        return true;
                    }
                });
    }

    /**
     * Length of the input at the last emoji conversion; reset to 0 when text is sent.
     */
    private int inputLength = 0;

    private ImageView inputBgView;

    /**
     * Switches the shared pager to the expression pages and shows the page dots. The five pages
     * are built once, each with 21 cells: icons 0 to 19 of that page and a delete cell at 20. The
     * attachment grid, the short-message list and the expressions all share attachmentPager; each
     * show method only swaps its adapter.
     */
    private void showExpressionPanel() {
        viewSelectorLayout.setVisibility(View.VISIBLE);
        if (expressionPagerAdapter == null) {
            for (int count = 0; count < 5; count++) {
                View gridView = inflater.inflate(R.layout.expression_grid, null);
                GridView gv = (GridView) gridView.findViewById(R.id.mgird);
                List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < 21; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    if (i < 20) {
                        map.put("image", expressionIcons[count][i]);
                    } else {
                        map.put("image", R.drawable.expression_del);
                    }
                    listItems.add(map);
                }
                gv.setAdapter(new SimpleAdapter(context,
                        listItems, R.layout.singleexpression,
                        new String[]{"image"},
                        new int[]{R.id.image}));

                // The listener keeps the page index, since the grid only reports the cell
                // position.
                gv.setOnItemClickListener(new ExpressionItemClickListener(count));
                expressionViews.add(gridView);
            }
            System.out.println("GridView\u7684\u957f\u5ea6 = " + expressionViews.size());
            expressionPagerAdapter = new PageViewAdapter(expressionViews);
        }
        attachmentPager.setAdapter(expressionPagerAdapter);

        attachmentPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Called by chatAdapter through OnItemActionListener; component 1 starts the dial flow and
     * other components are ignored.
     */
    @Override
    public void onAction(int component, Object param) {
        if (component == 1) {
            callContact();
        }

    }

    /**
     * Handles one expression page; the field position is the page index and the callback's
     * position is the cell.
     */
    public class ExpressionItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {
        int position = 0;

        public ExpressionItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Cells 0 to 19 insert an expression. The name's first and last characters are dropped
            // and the ImageSpan covers the rest, whose length is the name length minus 2: a
            // 6-character name gives 4 characters of text under one image.
            if (position < 20) {
                // The modulo leaves any position below the page's length unchanged.
                int resId = expressionIcons[this.position][position % expressionIcons[this.position].length];

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        resId);
                ImageSpan imageSpan = new ImageSpan(context, bitmap);
                String emojiStr = expressionNames[this.position][position];
                emojiStr = emojiStr.substring(1,
                        emojiStr.length() - 1);
                SpannableString spannableString = new SpannableString(
                        emojiStr);
                spannableString.setSpan(imageSpan, 0, expressionNames[this.position][position]
                        .length() - 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                inputEdit.append(spannableString);
            } else {
                // Cell 20 deletes backwards from the cursor. If the text before the cursor holds
                // an "f" and the run from the last "f" to the cursor is 4 characters that
                // EmojiParser recognises, the whole run is removed: with the last "f" at index 2
                // and the cursor at 6, characters 2 to 5 go. Otherwise one character before the
                // cursor is removed; with the cursor at 0 nothing happens.
                int selection = inputEdit.getSelectionStart();
                if (selection > 0) {
                    String text = inputEdit.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }

                    String text2 = text.substring(0, selection);
                    int emojiStartIndex = text2.lastIndexOf("f");
                    if (emojiStartIndex != -1) {
                        CharSequence lastEmojiString = text2.subSequence(
                                emojiStartIndex, selection);
                        // 判断最后一个是不是表情图片
                        if (EmojiParser.containsEmoji(lastEmojiString.toString())) {
                            // 如果最后一个是表情图片、删除图片、否则删除字符
                            if (lastEmojiString.length() == 4) {
                                inputEdit.getEditableText().delete(emojiStartIndex,
                                        selection);
                                return;
                            }
                        }
                    }
                    // text2 ends at the cursor, so this range is the one character just before it.
                    inputEdit.getEditableText().delete(text2.length() - 1,
                            selection);
                }
            }
        }

    }

    /**
     * Common send path for both modes and for resends; a shielded peer stops everything. The
     * target, a session id when none is set yet, the store id, the seller sender type and the
     * sender and store names are stamped on the message. The sender name is the nickname, or the
     * username when the nickname is empty or the text "null", prefixed by the seller name and "-"
     * when the seller record has a name.
     */
    public void sendChatMessage(ImMessage chatlog, final String targetJid) {
        if (memberStatus == 1) {
            return;
        }
        // mark which jid to send to
        chatlog.setToUser(targetJid);

        // set common info
        if (TextUtils.isEmpty(chatlog.getSessionId())) {
            chatlog.setSessionId(MediaUtils.generateUuid());
        }
        chatlog.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));

        chatlog.setSenderType(BizMessageBody.SenderType.seller);

        String defaultUsername = AppSettings.getInstance().getNickname();
        if (TextUtils.isEmpty(defaultUsername) || defaultUsername.equals("null")) {
            defaultUsername = AppSettings.getInstance().getUsername();
        }

        String sendname = "";
        if (contact != null && !TextUtils.isEmpty(contact.sellerName))
            sendname = contact.sellerName + "-" + defaultUsername;
        else
            sendname = defaultUsername;

        chatlog.setSenderName(sendname);

        StoreInfo store = StorePrefs.getInstance().getStoreInfo();
        if (store != null) {
            chatlog.setStoreName(store.storeName);
        }
        // The direction and send state are overwritten on every send, including resends. Single
        // chats end with a send state of 100 and shown group copies with 2. The save paths
        // change it to 3 when the service is not bound.
        chatlog.setDirection(1);
        chatlog.setTimestamp(System.currentTimeMillis());
        chatlog.setSendState(2);

        // Mode 0 shows every message; mode 1 shows only the first one after sendingFlag was set,
        // so a send to 50 members adds one row.
        if (chatType == 0) {
            chatlog.setSendState(100);
            chatAdapter.addMessage(chatlog);
        } else {
            if (sendingFlag) {
                chatlog.setSendState(2);
                chatAdapter.addMessage(chatlog);
                sendingFlag = false;
            }
        }

        // Mode 0 broadcasts the refresh action after each message is handed over; mode 1
        // broadcasts once at the end, from case 8.
        if (chatType == 0) {
            sendMessageToServer(chatlog);
            Intent intent = new Intent();
            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");
            sendBroadcast(intent);
        } else {
            saveMessageLocally(chatlog);
        }

        // Scrolls to the new row through what=5.
        uiHandler.sendEmptyMessage(5);
    }

    /**
     * Coupon bodies go out as type 17.
     */
    public void sendCoupon(String content) {
        sendMessageOfType(content, 17, 0);
    }

    /**
     * Used for typed text and for short phrases, both sent as type 0.
     */
    public void sendTypedMessage(String content, int type) {
        sendMessageOfType(content, type, 0);
    }

    /**
     * Goods id lists go out as type 4, carried in the external data.
     */
    public void sendGoods(String goodsId) {
        sendMessageOfType(goodsId, 4, 0);
    }

    /**
     * Starts recording to filename, with this activity as context, and starts amplitude polling;
     * callers must stop both, through stopVoiceRecording or the delayed stop after release.
     */
    public void startVoicePlayback(String filename) {
        amplitudeRecorder.startRecording(filename, this);
        uiHandler.post(amplitudeRunnable);
    }

    /**
     * The back key first closes an open attachment panel, then during a group send asks whether to
     * abandon it; in both cases the key goes no further, so the activity stays open. The home key
     * closes the panel and is then passed on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (attachmentPanel.isShown()) {
                hideInputPanel();
                return false;
            } else {
                if (chatType == 1 && progressLayout.isShown()) {
                    confirmDiscardForward();
                    return false;
                }
            }
        }
        if (KeyEvent.KEYCODE_HOME == event.getKeyCode()) {
            hideInputPanel();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Binds by action with the package set to this app, so only a service of this app can match;
     * BIND_AUTO_CREATE starts it if needed.
     */
    protected void bindImService() {
        Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.im");
        intent.setPackage(getPackageName());
        bindService(intent, imServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Request codes: 0 image picker, 1 video picker, 2 location picker, 3 camera, 4 goods picker,
     * 5 coupon picker. Any result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        ArrayList<String> picList;
        switch (requestCode) {
            case 0:
                picList = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
                sendImages(picList);
                break;
            case 1:
                ArrayList<String> videoList = data
                        .getStringArrayListExtra(Intent.EXTRA_STREAM);
                sendVideos(videoList);
                break;
            // Coordinates arrive as doubles and are turned into strings by concatenation.
            case 2:
                latitude = data.getExtras().getDouble("latitude") + "";
                longitude = data.getExtras().getDouble("longitude") + "";
                address = data.getExtras().getString("address");
                sendLocation();
                break;
            case 3:
                // photoFile is lost if the activity was recreated while the camera ran; the path
                // saved in the "MEDIA" preferences restores it, and an empty saved path shows an
                // error toast and sends nothing.
                if (photoFile == null) {
                    SharedPreferences sharedPreferences = getSharedPreferences("MEDIA", Context.MODE_PRIVATE);
                    tempFilePath = sharedPreferences.getString("tempfile", "");
                    if (TextUtils.isEmpty(tempFilePath)) {
                        Toast.makeText(this, "\u56fe\u7247\u9519\u8bef", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else {
                        photoFile = new File(tempFilePath);
                    }
                }

                picList = new ArrayList<String>();
                picList.add(photoFile.toString());
                sendImages(picList);
                break;
            // The chosen goods ids are wrapped in a GoodsIdList, and its text is sent as one type
            // 4 message.
            case 4:
                ArrayList<String> goods = data.getStringArrayListExtra("GoodsId");
                GoodsIdList list = new GoodsIdList();
                list.setIds(goods);
                System.out.println("\u5546\u54c1id" + list.toString());
                sendGoods(list.toString());
                break;
            // Coupons are granted through a server request, whose interface is given uiHandler and
            // code 7, which case 7 handles. Single mode needs both a coupon id and a member id
            // other than 0. Group mode maps every name to a member id, drops those that resolve to
            // 0 and sends one request for the rest; with three names of which one is unknown, two
            // ids are sent.
            case 5:
                int couponsId = data.getIntExtra("couponsId", 0);
                if (chatType == 0) {
                    int memberId = MemberDao.getInstance().getMemberIdByName(
                            peerAccount);
                    if (couponsId != 0 && memberId != 0) {
                        MemberCouponHttpInterface httpInterface = new MemberCouponHttpInterface(
                                context, uiHandler, 7);
                        httpInterface.addCoupons(couponsId, memberId);
                    }

                } else {
                    if (memberIds != null && memberIds.size() > 0) {
                        List<String> selectedStoreMemberIds = new ArrayList<String>();
                        for (int i = 0; i < memberIds.size(); i++) {
                            int memberId = MemberDao.getInstance().getMemberIdByName(
                                    memberIds.get(i));
                            if (memberId != 0)
                                selectedStoreMemberIds.add(String.valueOf(memberId));
                        }
                        if (couponsId != 0 && selectedStoreMemberIds.size() > 0) {
                            MemberCouponHttpInterface httpInterface = new MemberCouponHttpInterface(
                                    context, uiHandler, 7);
                            httpInterface.sendCoupons(couponsId,
                                    selectedStoreMemberIds);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the three input-bar buttons, then scrolls the list to the end in every case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Expression button: opens the panel with the expression pages and flips the keyboard,
            // hiding it when it is taken to be showing and otherwise forcing it open; the list
            // scrolls again after 500 ms once the layout has settled.
            case R.id.chat_expression:
                panelFlagOpen = true;
                inputBgNormal = false;
                attachmentPanel.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                inputBgView
                        .setBackgroundResource(R.drawable.chat_msginput_press);

                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                showExpressionPanel();
                if (keyboardShown) {
                    inputMgr.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    keyboardShown = false;
                } else {
                    inputMgr.toggleSoftInput(0,
                            InputMethodManager.SHOW_FORCED);
                }

                uiHandler.sendEmptyMessageDelayed(5, 500);
                break;
            // Switches between text mode and hold-to-talk mode. Returning to text shows the field,
            // the expression button, the panel and the keyboard; entering voice mode closes the
            // panel and keyboard and clears hasText, with the button set back to attach.
            case R.id.ibtn_send_mode:
                panelFlagOpen = true;
                keyboardShown = true;
                if (voiceMode) {
                    sendModeButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.chat_voice_btn));
                    sendOrAttachButton
                            .setImageResource(R.drawable.chat_add_btn);
                    recordButton.setVisibility(View.GONE);
                    inputBgView.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.VISIBLE);
                    chatExpressionButton.setVisibility(View.VISIBLE);
                    voiceMode = false;

                    inputEdit.requestFocus();
                    attachmentPanel.setVisibility(View.VISIBLE);
                    InputMethodManager manager;
                    manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    manager.showSoftInput(inputEdit,
                            InputMethodManager.SHOW_FORCED);

                } else {
                    hideInputPanel();
                    sendModeButton
                            .setImageResource(R.drawable.chat_keyboard);
                    sendOrAttachButton
                            .setImageResource(R.drawable.chat_add_btn);
                    hasText = false;
                    inputBgView.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.GONE);
                    chatExpressionButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    voiceMode = true;
                }
                break;

            // With text, sends it as type 0, clears the field and resets inputLength so later
            // emoji are converted again. Without text, it returns to text mode, shows the
            // attachment grid, alternates the field background and alternately hides the keyboard
            // and toggles it back, as tracked by panelFlagOpen.
            case R.id.ibtn_send_or_attachment:
                keyboardShown = true;
                if (hasText) {
                    inputBgView
                            .setBackgroundResource(R.drawable.chat_msginput_press);
                    String inputMessage = inputEdit.getText().toString();
                    if (!TextUtils.isEmpty(inputMessage)) {
                        sendTypedMessage(inputMessage, 0);
                        inputEdit.setText("");
                        inputLength = 0;
                    }

                    inputEdit.requestFocus();
                    inputBgNormal = false;
                } else {
                    inputEdit.requestFocus();
                    sendModeButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.chat_voice_btn));
                    recordButton.setVisibility(View.GONE);
                    inputBgView.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.VISIBLE);
                    chatExpressionButton.setVisibility(View.VISIBLE);

                    voiceMode = false;

                    showAttachmentPanel();
                    attachmentPanel.setVisibility(View.VISIBLE);

                    if (inputBgNormal) {
                        inputBgView
                                .setBackgroundResource(R.drawable.chat_msginput_press);
                        inputBgNormal = false;
                    } else {
                        inputBgView
                                .setBackgroundResource(R.drawable.chat_msginput_normal);
                        inputBgNormal = true;
                    }

                    InputMethodManager inputMgr2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (panelFlagOpen) {

                        inputMgr2.hideSoftInputFromWindow(
                                inputEdit.getWindowToken(), 0);
                        panelFlagOpen = false;
                    } else
                        inputMgr2.toggleSoftInput(0,
                                InputMethodManager.SHOW_FORCED);
                }

                uiHandler.sendEmptyMessageDelayed(5, 500);
                break;
        }

        // 当软键盘编辑时强制置底
        chatListView.setSelection(chatListView.getBottom());
    }

    /**
     * Sets up in a fixed order: layout and keyboard measuring, the sync service, the user's seller
     * record, the title bar (which sets chatType, jid and memberIds), the views, the first load in
     * single mode, service binding and the refresh receiver. On Android 6 and later it then asks
     * for the camera and audio permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_detail_activity);
        context = this;
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootview);
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);

        // startSyncService is called every time this screen is created.
        XunXinBizApplication.getInstance().startSyncService();

        inflater = LayoutInflater.from(this);

        contact = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
        initTitleBar();//需放在initViews的前面（initViews中需获取chatType参数）
        initViews();

        if (chatType == 0) {
            loadMessages();
        }

        bindImService();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshMesssage");
        intentFilter
                .addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
        context.registerReceiver(messageReceiver, intentFilter);
        //判断6.0及以上的手机是否开启录音权限，（调用摄像头也需要用到权限）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The hint layout stays up while the request runs; every outcome hides it, and a
            // permanent denial shows PermissionDeniedDialog first. While it is visible,
            // onTouchEvent consumes every touch.
            if (ContextCompat.checkSelfPermission(ChatDetailActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionHintLayout.setVisibility(View.VISIBLE);
            }
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .rationale(new CameraPermissionHandler())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> grantedPermissions) {
                            permissionHintLayout.setVisibility(View.GONE);
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> deniedPermissions) {
                            if (AndPermission.hasAlwaysDeniedPermission(ChatDetailActivity.this, deniedPermissions)) {
                                PermissionDeniedDialog dialog=new PermissionDeniedDialog(ChatDetailActivity.this);
                                dialog.show(deniedPermissions, new PermissionDeniedDialog.OnResultListener() {
                                    @Override
                                    public void onResult(int requestCode) {
                                        permissionHintLayout.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                permissionHintLayout.setVisibility(View.GONE);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Removes pending handler messages, stops the group-send timer, amplitude polling and
     * recording, unbinds the service, stops adapter playback and unregisters the receiver.
     * chatAdapter is set to null so late handler messages and load results treat it as gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        uiHandler.removeMessages(1);
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(5);
        uiHandler.removeMessages(300);
        uiHandler.removeMessages(8);
        uiHandler.removeMessages(11);
        uiHandler.removeMessages(12);
        uiHandler.removeMessages(13);
        uiHandler.removeMessages(14);

        // Also stops a group send still in progress.
        if (timer != null) {
            timer.cancel();
        }

        uiHandler.removeCallbacks(amplitudeRunnable);
        if (amplitudeRecorder != null) {
            amplitudeRecorder.stopRecording();
        }

        unbindService(imServiceConnection);
        if (chatAdapter != null) {
            chatAdapter.stopVoice();
            chatAdapter = null;
        }
        unregisterReceiver(messageReceiver);
    }

    /**
     * Estimates the keyboard height as the root height minus the visible frame height minus the
     * status bar height. With a 1920 px root, a visible frame of 1100 px and a 60 px status bar
     * the estimate is 760; anything over 250 counts as a keyboard, and a value that differs from
     * the panel's height is stored in keyboardHeight and applied through what=3. Smaller
     * differences are ignored.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();

        View rootView = getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);

        int heightDifference = rootView.getRootView().getHeight() - (r.bottom - r.top);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            heightDifference -= getResources().getDimensionPixelSize(resourceId);
        }
        if (heightDifference > 250) {
            if (heightDifference != ((LinearLayout.LayoutParams) attachmentPanel
                    .getLayoutParams()).height) {
                if (heightDifference > 250) {
                    keyboardHeight = heightDifference;
                    Message message = new Message();
                    message.what = 3;
                    uiHandler.sendMessage(message);

                }
            }

            // Keeps the last message visible whenever the keyboard is up.
            uiHandler.sendEmptyMessage(5);
        }

    }

    /**
     * Follow-up for group messages: after 3 seconds it asks the application's IM service for a
     * pending entry under the packet id; a non-empty result removes that entry and sends the
     * message once more. Only one retry is made.
     */
    class DelayedSendThread extends Thread {

        private ImMessage message;

        DelayedSendThread(ImMessage chatLog) {
            message = chatLog;
        }

        @Override
        public void run() {
            try {
                // Runs on its own thread, so the sleep does not block the UI.
                sleep(3000);
                if (XunXinBizApplication.getInstance().getImService() != null) {
                    String pid = message.getPacketId();
                    String recieptId = XunXinBizApplication.getInstance().getImService().getPendingMessage(pid);
                    if (!TextUtils.isEmpty(recieptId)) {
                        XunXinBizApplication.removePending(pid);
                        XunXinBizApplication.getInstance().sendChatMessage(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }

    /**
     * Updates the five page dots under the expression pager: the selected page's dot uses
     * view_selected1 and the others view_selected0, while positions above 4 change nothing.
     */
    class PageChangeListener implements
            ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {
            System.out.println("\u9875\u9762\u6eda\u52a8" + position);
        }

        @Override
        public void onPageScrolled(int position,
                                   float positionOffset, int positionOffsetPixels) {
            System.out.println("\u6362\u9875\u4e86" + position);
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    selectImage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected1));
                    selectImage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage5.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    break;
                case 1:
                    selectImage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected1));
                    selectImage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage5.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    break;
                case 2:
                    selectImage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected1));
                    selectImage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage5.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    break;
                case 3:
                    selectImage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected1));
                    selectImage5.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    break;
                case 4:
                    selectImage3.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage2.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage1.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage4.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected0));
                    selectImage5.setImageDrawable(getResources().getDrawable(
                            R.drawable.view_selected1));
                    break;
            }

        }
    }

    /**
     * Handles a tap in the attachment grid. The clicked row is read from the adapter for the
     * pager's current page and dispatched by its "attachmentName" text to the screen or action
     * that entry stands for; the permission hint is hidden first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        permissionHintLayout.setVisibility(View.GONE);
        Map<String, Object> clickMap = (Map<String, Object>) attachmentSimpleAdapters
                .get(attachmentPager.getCurrentItem()).getItem(position);
        String itemName = (String) clickMap.get("attachmentName");
        // Balance entry: opens the balance detail for the peer's member id.
        if ("\u5145\u6263\u4f59\u989d".equals(itemName)) {
            Intent intent = new Intent();
            int memberId = MemberDao.getInstance().getMemberIdByName(peerAccount);
            intent.setClass(this, MemberBalanceDetailActivity.class);
            intent.putExtra("mid", memberId);
            context.startActivity(intent);
        } else if ("\u62cd\u7167".equals(itemName)) {
            // Camera entry: creates the photo file and asks a camera app to write into it, with
            // request code 3. Up to Android 6 a file URI is passed; later versions use the
            // FileProvider URI with read and write grants, since from API 24 a file URI handed to
            // another app raises FileUriExposedException.
            photoFile = MediaUtils.createPhotoFile("qqcg");
            if (photoFile == null) {
                Toast.makeText(this, "\u624b\u673a\u5b58\u50a8\u5f02\u5e38\uff0c\u65e0\u6cd5\u62cd\u7167", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri fileUri = null;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                fileUri = Uri.fromFile(photoFile);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fileUri = FileProvider.getUriForFile( this, "com.obnovia.xunxin.biz.qqcg.fileprovider", photoFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, 3);
            // The path is written with commit to the "MEDIA" preferences, so onActivityResult can
            // restore photoFile if the activity is recreated.
            if (photoFile != null) {
                tempFilePath = photoFile.getAbsolutePath();
                SharedPreferences sharedPreferences = getSharedPreferences("MEDIA", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tempfile", tempFilePath);
                editor.commit();
            }
        } else if ("\u56fe\u7247".equals(itemName)) {
            // Image picker, with the result under request code 0.
            Intent intent = new Intent(this, MultiBucketChooserActivity.class);
            intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
            intent.putExtra("key_activity_type", "activity_start_for_result");
            intent.putExtra("title", "\u56fe\u7247");
            startActivityForResult(intent, 0);
        } else if ("\u77ed\u8bed".equals(itemName)) {
            showShortMsgPanel();
        } else if ("\u4f4d\u7f6e".equals(itemName)) {
            // Location editor with request code 2; the goods picker below uses code 4.
            Intent intent = new Intent(this, BaiDuMapEditActivity.class);
            startActivityForResult(intent, 2);
        } else if ("\u5546\u54c1".equals(itemName)) {
            Intent intent = new Intent(this, SendGoodsActivity.class);
            startActivityForResult(intent, 4);
        } else if ("\u89c6\u9891".equals(itemName)) {
            // Video entry: on Android 6 and later without the camera permission it requests it and
            // returns, so the user taps the entry again once it is granted; otherwise the video
            // picker opens with code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ChatDetailActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionHintLayout.setVisibility(View.VISIBLE);
                AndPermission.with(this).runtime()
                        .permission(Manifest.permission.CAMERA)
                        .rationale(new CameraPermissionHandler())
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> grantedPermissions) {
                                permissionHintLayout.setVisibility(View.GONE);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> deniedPermissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(ChatDetailActivity.this, deniedPermissions)) {
                                    PermissionDeniedDialog dialog=new PermissionDeniedDialog(ChatDetailActivity.this);
                                    dialog.show(deniedPermissions, new PermissionDeniedDialog.OnResultListener() {
                                        @Override
                                        public void onResult(int requestCode) {
                                            permissionHintLayout.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    permissionHintLayout.setVisibility(View.GONE);
                                }
                            }
                        })
                        .start();
                return;
            }
            Intent intent = new Intent(this, MultiBucketChooserActivity.class);
            intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_VIDEO);
            intent.putExtra("key_activity_type", "activity_start_for_result");
            startActivityForResult(intent, 1);
        } else if ("\u62e8\u53f7".equals(itemName)) {
            callContact();
        } else if ("\u793c\u5238".equals(itemName)) {
            // Coupon picker with request code 5; the entry named with a single space opens
            // MorePackageActivity.
            Intent intent = new Intent(this, SelectCouponsActivity.class);
            startActivityForResult(intent, 5);
        } else if (" ".equals(itemName)) {
            Intent intent = new Intent(this, MorePackageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reuses this screen for another conversation: the new intent replaces the old one, the panel
     * closes, and the title, type and recipients are read again. In single mode the peer, seller
     * state and shield state are looked up again, the list is reloaded and the listener registered
     * when the service is bound.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent);
        hideInputPanel();

        titleBar = getTitleBar();
        title = intent.getExtras().getString("title");
        chatType = intent.getExtras().getInt("type", 0);
        titleBar.setTitle(title, Color.rgb(255, 255, 255));
        memberStatus = 0;

        if (chatType == 1) {
            memberIds = intent.getStringArrayListExtra("members");
            memberText.setVisibility(View.VISIBLE);
            titleBar.setRightButton("\u5173\u95ed", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressLayout.isShown()) {
                        confirmDiscardForward();
                    } else {
                        finish();
                    }
                }
            });

        } else {
            memberText.setVisibility(View.GONE);
            if (imService != null) {
                try {
                    imService.connect(jid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            jid = intent.getExtras().getString("jid");
            peerAccount = MediaUtils.stripAfterAt(jid);
            isSeller = SellerDao.getInstance().isSeller(peerAccount);

            // Same member check as in initTitleBar: a known member's shield value is copied to
            // memberStatus, and an unknown peer triggers sync command 3.
            if (!isSeller) {
                //判断是否有该人
                int id = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                if (id != 0) {//有该会员
                    int memberId = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                    Member contact = MemberDao.getInstance().getStoreMember(memberId);
                    memberStatus = contact.shield;
                    if (memberStatus == 1)
                        Toast.makeText(ChatDetailActivity.this, "\u8be5\u4f1a\u5458\u5df2\u5c4f\u853d\uff0c\u60a8\u65e0\u6cd5\u548c\u5176\u8fdb\u884c\u5bf9\u8bdd", Toast.LENGTH_LONG).show();
                } else {
                    XunXinBizApplication.postSyncCommand(3);
                }
            }

            loadMessages();

            if (imService != null) {
                registerMessageListener();
            }

            titleBar.setRightButton(R.drawable.chat_icon,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            hideInputPanel();
                            Intent intent = new Intent(
                                    ChatDetailActivity.this,
                                    ContactDetailActivity.class);
                            intent.putExtra("jid", jid);
                            intent.putExtra("title", title);
                            intent.putExtra("isseller", isSeller);
                            startActivity(intent);
                            if (msgDelLayout != null)
                                msgDelLayout.setVisibility(View.GONE);
                            if (funcChooseLayout != null)
                                funcChooseLayout.setVisibility(View.VISIBLE);
                            if (chatAdapter != null)
                                chatAdapter.setSelectMode(false);
                        }
                    });
        }
    }

    /**
     * In single mode passes jid to imService.connect before pausing; a service error is only
     * printed.
     */
    @Override
    protected void onPause() {
        if (chatType == 0) {
            if (imService != null) {
                try {
                    imService.connect(jid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onPause();
    }

    /**
     * In single mode clears the unread notice for the peer, registers the listener again when the
     * service is bound and reloads the list. On the first start this runs right after onCreate, so
     * the list is loaded twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (chatType == 0) {
            markNoticeRead();
            if (imService != null) {
                registerMessageListener();
            }
            loadMessages();
        }
    }

    /**
     * Receives the touches that reach the activity and drives hold-to-talk recording. It first
     * consumes the touch when the permission hint is up, when the audio permission is missing
     * (requesting it), or when the public pictures directory does not exist. The rest only applies
     * in voice mode and uses the record button's window position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (permissionHintLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ChatDetailActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionHintLayout.setVisibility(View.VISIBLE);
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .rationale(new CameraPermissionHandler())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> grantedPermissions) {
                            permissionHintLayout.setVisibility(View.GONE);
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> deniedPermissions) {
                            if (AndPermission.hasAlwaysDeniedPermission(ChatDetailActivity.this, deniedPermissions)) {
                                PermissionDeniedDialog dialog=new PermissionDeniedDialog(ChatDetailActivity.this);
                                dialog.show(deniedPermissions, new PermissionDeniedDialog.OnResultListener() {
                                    @Override
                                    public void onResult(int requestCode) {
                                        permissionHintLayout.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                permissionHintLayout.setVisibility(View.GONE);
                            }
                        }
                    })
                    .start();
            return true;
        }
        boolean sdCardExist = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists();
        if (!sdCardExist) {
            Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
            return true;
        }

        int[] location = new int[2];
        if (voiceMode) {
            recordButton.getLocationInWindow(location);
            int btn_rc_Y = location[1];
            int btn_rc_X = location[0];
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && recordState == 0 && !voiceCancelFlag) {

                // A double tap is ignored and does not start recording.
                if (MediaUtils.isDoubleTap()) {
                    return true;
                }

                // The hit region is the button's horizontal span, and vertically everything below
                // a line one button height above its top.
                if (event.getY() > btn_rc_Y - recordButton.getHeight()
                        && event.getX() > btn_rc_X
                        && event.getX() < btn_rc_X + recordButton.getWidth()) {

                    // The press must come at least 900 ms after recordStartTime. A press that is
                    // too soon only moves recordStartTime to now, so repeated quick presses keep
                    // pushing the gate: after a release at 10000 ms, a press at 10500 moves it to
                    // 10500, and a press at 11500 then starts recording.
                    long currentTime = System.currentTimeMillis();
                    long mtime = currentTime - recordStartTime;
                    System.out.println("mtimeqqqqqqqqq==" + mtime);
                    if (mtime >= 900) {
                        System.out.println("start mtimeqqqqqqqqq==" + mtime);
                        recordState = 1;
                        recordButton
                                .setBackgroundResource(R.drawable.chat_pressed);
                        voiceStateLayout.setVisibility(View.VISIBLE);
                        voiceLoadingLayout.setVisibility(View.VISIBLE);
                        voiceTooShortLayout.setVisibility(View.GONE);

                        delRecLayout.setVisibility(View.GONE);
                        voiceRecordingLayout.setVisibility(View.GONE);
                        // The loading hint shows for 500 ms before the recording hint, unless a
                        // cancel happened in between.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!voiceCancelFlag) {
                                    voiceLoadingLayout
                                            .setVisibility(View.GONE);
                                    voiceRecordingLayout
                                            .setVisibility(View.VISIBLE);
                                    System.out.println("running");
                                }
                            }
                        }, 500);

                        recordStartTime = System.currentTimeMillis();
                        // The same start time names the file, so each recording gets a new file
                        // name.
                        tempVoiceName = recordStartTime + ".amr";

                        startVoicePlayback(tempVoiceName);
                    } else if (mtime > 0) {
                        recordStartTime = currentTime;
                    }

                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    && recordState == 1) {
                // Release while recording. total_time subtracts 1000 ms from the hold time and
                // must reach 1000, so the button has to be held for at least 2 s: held 3.5 s gives
                // 2500 and a 2-second voice message, held 1.8 s gives 800 and counts as too short.
                recordEndTime = System.currentTimeMillis();
                long total_time = recordEndTime - recordStartTime - 1000;
                recordButton
                        .setBackgroundResource(R.drawable.chat_normal);
                recordButton.setText("\u6309\u4f4f  \u8bf4\u8bdd");
                voiceStateLayout.setVisibility(View.GONE);
                voiceLoadingLayout.setVisibility(View.GONE);
                voiceTooShortLayout.setVisibility(View.GONE);

                delRecLayout.setVisibility(View.GONE);
                voiceRecordingLayout.setVisibility(View.GONE);

                if (event.getY() > btn_rc_Y - recordButton.getHeight()
                        && event.getX() > btn_rc_X
                        && event.getX() < btn_rc_X + recordButton.getWidth()) {

                    if (total_time >= 1000) {
                        voiceSeconds = (int) (total_time / 1000);

                        // The recorder keeps running for 500 ms after release; then polling and
                        // recording stop, and the file under getFilesDir() is sent as type 2 with
                        // voiceSeconds as its length.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                uiHandler.removeCallbacks(amplitudeRunnable);
                                amplitudeRecorder.stopRecording();
                                volumeImage
                                        .setImageResource(R.drawable.chat_amp1);

                                sendMessageOfType(getFilesDir() + "/"
                                        + tempVoiceName, 2, voiceSeconds);
                            }
                        }, 500);

                    } else {
                        // Too short: recording stops, the too-short hint shows for 500 ms while
                        // voiceCancelFlag blocks a new start, and the file is deleted.
                        stopVoiceRecording();
                        voiceCancelFlag = true;
                        voiceRecordingLayout.setVisibility(View.GONE);
                        voiceLoadingLayout.setVisibility(View.GONE);
                        voiceStateLayout.setVisibility(View.VISIBLE);
                        voiceTooShortLayout.setVisibility(View.VISIBLE);

                        recordState = -1;

                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                voiceTooShortLayout
                                        .setVisibility(View.GONE);
                                voiceStateLayout
                                        .setVisibility(View.GONE);

                                voiceCancelFlag = false;
                            }
                        }, 500);

                        File file = new File(getFilesDir() + "/"
                                + tempVoiceName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } else {
                    // Released outside the button: the recording is discarded and its file
                    // deleted.
                    stopVoiceRecording();
                    File file = new File(getFilesDir() + "/" + tempVoiceName);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // Ready for the next press; the release time becomes the base of the 900 ms gap
                // check.
                recordState = 0;
                recordStartTime = recordEndTime;
                recordEndTime = 0;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                    && recordState == 1) {
                // Moving while recording only changes the prompt: inside the button one text with
                // the recording layout, outside another with the delete layout, matching what a
                // release there will do, send or discard.
                if (event.getY() > btn_rc_Y - recordButton.getHeight()
                        && event.getX() > btn_rc_X
                        && event.getX() < btn_rc_X + recordButton.getWidth()) {

                    recordButton.setText("\u677e\u5f00\u7ed3\u675f");
                    voiceRecordingLayout.setVisibility(View.VISIBLE);
                    delRecLayout.setVisibility(View.GONE);
                } else {
                    recordButton
                            .setText("\u677e\u5f00\u624b\u6307\uff0c\u53d6\u6d88\u53d1\u9001");
                    voiceRecordingLayout.setVisibility(View.GONE);
                    delRecLayout.setVisibility(View.VISIBLE);
                }
                voiceLoadingLayout.setVisibility(View.GONE);
                voiceTooShortLayout.setVisibility(View.GONE);
            }
        }

        // Every touch is consumed, including those outside voice mode.
        return true;
    }

    /**
     * Whole seconds of the recording, set on release and read by the delayed send 500 ms later.
     */
    private int voiceSeconds = 0;

    /**
     * Switches the shared pager to the attachment grid and hides the page dots. The grid rows are
     * built once, at the first call, from the chat state at that time.
     */
    @SuppressLint("ServiceCast")
    public void showAttachmentPanel() {
        viewSelectorLayout.setVisibility(View.GONE);

        if (attachmentAdapter == null) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            // The first cell is the balance entry only for a single chat with a non-seller peer on
            // a channel type other than 2; otherwise it is the camera entry.
            boolean canRecharge = false;
            if (chatType == 0 && StorePrefs.getInstance().getChannelType() != 2) {
                canRecharge = true;
            }

            if (canRecharge && !isSeller) {
                map.put("attachmentImage", R.drawable.chat_pay);
                map.put("attachmentName", "\u5145\u6263\u4f59\u989d");
            } else {
                map = new HashMap<String, Object>();

                map.put("attachmentImage", R.drawable.view_camera);
                map.put("attachmentName", "\u62cd\u7167");
            }
            attachmentData.add(map);

            map = new HashMap<String, Object>();
            map.put("attachmentImage", R.drawable.view_pic);
            map.put("attachmentName", "\u56fe\u7247");
            attachmentData.add(map);

            map = new HashMap<String, Object>();
            map.put("attachmentImage", R.drawable.view_msg);
            map.put("attachmentName", "\u77ed\u8bed");
            attachmentData.add(map);

            map = new HashMap<String, Object>();
            map.put("attachmentImage", R.drawable.view_map);
            map.put("attachmentName", "\u4f4d\u7f6e");
            attachmentData.add(map);

            // The goods entry is left out when SellerDao reports peerAccount as in the mall with
            // flag 1.
            boolean sellerInMall = SellerDao.getInstance().isSellerInMall(peerAccount, 1);

            if (!sellerInMall) {
                map = new HashMap<String, Object>();
                map.put("attachmentImage", R.drawable.view_good);
                map.put("attachmentName", "\u5546\u54c1");
                attachmentData.add(map);
            }

            // In single mode the coupon entry needs the peer to be a known member, with a member
            // id other than 0; group mode always has it.
            if (chatType == 0) {
                //会员有赠送礼券
                //判断是否有该人
                int id = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                if (id != 0) {//有该会员
                    map = new HashMap<String, Object>();
                    map.put("attachmentImage", R.drawable.red_package);
                    map.put("attachmentName", "\u793c\u5238");
                    attachmentData.add(map);
                }
            } else {
                map = new HashMap<String, Object>();
                map.put("attachmentImage", R.drawable.red_package);
                map.put("attachmentName", "\u793c\u5238");
                attachmentData.add(map);
            }

            map = new HashMap<String, Object>();
            map.put("attachmentImage", R.drawable.view_vedio);
            map.put("attachmentName", "\u89c6\u9891");
            attachmentData.add(map);

            // Single mode adds the dial entry, plus the add entry named with a single space when
            // the peer is not a known member; group mode has only the add entry. For a known
            // non-seller member with goods allowed and channel type 1, the grid holds eight
            // entries: balance, image, short message, location, goods, coupon, video and dial.
            if (chatType == 0) {
                map = new HashMap<String, Object>();
                map.put("attachmentImage", R.drawable.view_call);
                map.put("attachmentName", "\u62e8\u53f7");
                attachmentData.add(map);
                //判断是否有该人
                int id = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                if (id == 0) {//没有该会员
                    map = new HashMap<String, Object>();
                    map.put("attachmentImage", R.drawable.view_add);
                    map.put("attachmentName", " ");
                    attachmentData.add(map);
                }

            } else {
                map = new HashMap<String, Object>();
                map.put("attachmentImage", R.drawable.view_add);
                map.put("attachmentName", " ");
                attachmentData.add(map);
            }

            LinearLayout gridLayout = (LinearLayout) inflater.inflate(R.layout.attachment_gridview, null);
            GridView attachmentGrid = (GridView) gridLayout.findViewById(R.id.attachment_gridview);
            attachmentGrid.setOnItemClickListener(this);

            SimpleAdapter sa = new SimpleAdapter(this, attachmentData, R.layout.gridview_item,
                    new String[]{"attachmentImage", "attachmentName"},
                    new int[]{R.id.iv_attachment_item, R.id.tv_attachment_name});
            attachmentGrid.setAdapter(sa);
            attachmentSimpleAdapters.add(sa);
            attachmentViews.add(gridLayout);
        }
        // A new PageViewAdapter over the same one-page list is made on every call, which puts the
        // grid back in the pager.
        attachmentAdapter = new PageViewAdapter(attachmentViews);
        attachmentPager.setAdapter(attachmentAdapter);
    }

    /**
     * Switches the shared pager to the short-message list, built once from PhraseDao. The add row
     * opens the adapter's add dialog with a new Phrase owned by the current user; tapping a row
     * sends its content as a type 0 message.
     */
    public void showShortMsgPanel() {
        viewSelectorLayout.setVisibility(View.GONE);
        if (shortMsgAdapter == null) {
            shortMsgList = PhraseDao.getInstance().listPhrases();
            RelativeLayout shortMsgLayout = (RelativeLayout) inflater.inflate(R.layout.chat_detail_shortmsg_listview, null);
            RelativeLayout addShortMsg = (RelativeLayout) shortMsgLayout.findViewById(R.id.add_shortmsg);
            shortMsgAdapterView = new ShortMsgAdapter(this, this.uiHandler);
            addShortMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Phrase shortMsg = new Phrase();
                    shortMsg.memberId = AppSettings.getInstance().getUserId();
                    shortMsgAdapterView.showAddDialog(shortMsg);

                }
            });
            shortMsgResultText = (TextView) shortMsgLayout.findViewById(R.id.shortmsg_result);
            shortMsgListView = (ListView) shortMsgLayout.findViewById(R.id.shortmsg_listview);
            // The empty text replaces the list when there are no phrases; later changes are
            // handled through what=4.
            if (shortMsgList == null || shortMsgList.size() == 0) {
                shortMsgResultText.setVisibility(View.VISIBLE);
                shortMsgListView.setVisibility(View.GONE);
            } else {
                shortMsgListView.setVisibility(View.VISIBLE);
                shortMsgResultText.setVisibility(View.GONE);
            }
            shortMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Phrase msg = (Phrase) shortMsgList.get(position);
                    sendTypedMessage(msg.phraseContent, 0);
                    inputEdit.requestFocus();
                    inputBgView.setImageResource(R.drawable.chat_msginput_press);
                }
            });
            shortMsgAdapterView.setShortMsgs(shortMsgList);
            shortMsgListView.setAdapter(shortMsgAdapterView);
            shortMsgViews.add(shortMsgLayout);
            shortMsgAdapter = new PageViewAdapter(shortMsgViews);
        }
        attachmentPager.setAdapter(shortMsgAdapter);
    }

    /**
     * Removes the peer's entry from the per-user "NoticeBiz<userId>" preferences, opened with
     * MODE_MULTI_PROCESS so the file is reloaded from disk, and broadcasts the notice-read action
     * with the stripped jid as "newjid".
     */
    @SuppressLint({"InlinedApi", "WorldWriteableFiles"})
    protected void markNoticeRead() {
        String jid = MediaUtils.stripAfterAt(this.jid);

        try {
            SharedPreferences responseCount = getSharedPreferences("NoticeBiz" + AppSettings.getInstance().getUserId(),
                    MODE_MULTI_PROCESS);
            if (responseCount.contains(jid)) {
                SharedPreferences.Editor editor = responseCount.edit();
                editor.remove(jid);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("newjid", jid);
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.notice.read");
        sendBroadcast(intent);
    }


    /**
     * Reads title and type from the launching intent and sets up the title bar. The back button
     * closes the attachment panel first, then during a group send asks before leaving, and
     * otherwise finishes.
     */
    public void initTitleBar() {
        titleBar = getTitleBar();
        title = getIntent().getExtras().getString("title");
        chatType = getIntent().getExtras().getInt("type", 0);
        titleBar.setTitle(title, Color.rgb(255, 255, 255));

        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentPanel.isShown()) {
                    hideInputPanel();
                } else {
                    if (chatType == 1 && progressLayout.isShown()) {
                        confirmDiscardForward();
                    } else {
                        finish();
                    }
                }
            }
        });

        // Group mode: the recipients come from "members" and the right button closes, confirming
        // first while a send is running; it returns early, so the contact button below is not set.
        if (chatType == 1) {
            memberIds = getIntent().getStringArrayListExtra("members");
            titleBar.setRightButton("\u5173\u95ed", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressLayout.isShown()) {
                        confirmDiscardForward();
                    } else {
                        finish();
                    }
                }
            });
            return;

        } else if (chatType == 0) {
            // Single mode derives peerAccount and isSeller from jid. For a non-seller, a known
            // member's shield value goes to memberStatus, with a toast when shielded, and an
            // unknown peer triggers sync command 3.
            jid = getIntent().getExtras().getString("jid");
            peerAccount = MediaUtils.stripAfterAt(jid);
            isSeller = SellerDao.getInstance().isSeller(peerAccount);//商家状态

            if (!isSeller) {
                //判断是否有该人
                int id = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                if (id != 0) {//有该会员
                    int memberId = MemberDao.getInstance().findMemberByName(peerAccount).memberId;
                    Member contact = MemberDao.getInstance().getStoreMember(memberId);
                    memberStatus = contact.shield;
                    if (memberStatus == 1)
                        Toast.makeText(ChatDetailActivity.this, "\u8be5\u4f1a\u5458\u5df2\u5c4f\u853d\uff0c\u60a8\u65e0\u6cd5\u548c\u5176\u8fdb\u884c\u5bf9\u8bdd", Toast.LENGTH_LONG).show();
                } else {
                    XunXinBizApplication.postSyncCommand(3);
                }
            }
        }
        // The contact button opens ContactDetailActivity for this peer and leaves delete-selection
        // mode.
        titleBar.setRightButton(R.drawable.chat_icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        hideInputPanel();
                        Intent intent = new Intent(
                                ChatDetailActivity.this,
                                ContactDetailActivity.class);
                        intent.putExtra("jid", jid);
                        intent.putExtra("title", title);
                        intent.putExtra("isseller", isSeller);
                        startActivity(intent);
                        msgDelLayout.setVisibility(View.GONE);
                        funcChooseLayout.setVisibility(View.VISIBLE);
                        chatAdapter.setSelectMode(false);
                    }
                });
    }

    /**
     * True when the service is bound. Otherwise it starts a new bind, shows a toast and returns
     * false; the connection callback later sets imService and registers the listener, so a retry
     * can succeed.
     */
    public boolean isImServiceReady() {
        if (imService == null) {
            bindImService();
            Toast.makeText(this, "\u7f51\u7edc\u6062\u590d, \u8bf7\u7a0d\u540e\u91cd\u8bd5.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

}
