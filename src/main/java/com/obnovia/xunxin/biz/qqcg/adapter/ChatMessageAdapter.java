/*
 * Binds a list of chat messages to list-view rows, one row per message. getView picks the left or
 * right row layout by the message's direction, hides every optional part, and then shows and fills
 * the part that matches the message type: text, image, voice, video, goods, location, coupon, or
 * one of several notice kinds. Taps either open an activity directly or are handed to the host
 * through the Handler as a Message whose what is 11 (image or map), 12 (video), 13 (send error) or
 * 14 (selection changed). The adapter keeps its own state between binds: selectedIds and
 * selectMode for multi-select, the pending-select pair set by addSelectedId, and a single
 * MediaPlayer with playingStates for voice playback. setMessages only stores the list, so the
 * caller must call notifyDataSetChanged itself.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.CouponMessage;
import com.obnovia.srv.im.body.ExchangeMessage;
import com.obnovia.srv.im.body.GoodsIdList;
import com.obnovia.srv.im.body.GoodsMessage;
import com.obnovia.srv.im.body.LocationMessage;
import com.obnovia.srv.im.body.MessageBody;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.im.upload.UploadListener;
import com.obnovia.srv.im.upload.UploadTask;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.AgentActivity;
import com.obnovia.xunxin.biz.qqcg.activity.ExchangeDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsScanDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.MainActivity;
import com.obnovia.xunxin.biz.qqcg.activity.MemberDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.OrderCloseActivity;
import com.obnovia.xunxin.biz.qqcg.activity.StoreCouponsManageActivity;
import com.obnovia.xunxin.biz.qqcg.activity.StoreFacePayRecordActivity;
import com.obnovia.xunxin.biz.qqcg.activity.SupplierActivity;
import com.obnovia.xunxin.biz.qqcg.download.ChatFileManager;
import com.obnovia.xunxin.biz.qqcg.emoji.EmojiParser;
import com.obnovia.xunxin.biz.qqcg.view.MyImageView;

import app.db.dao.GoodsDao;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.model2.Goods2;
import app.model2.MemberInfo;
import app.model2.Seller;
import app.model2.StoreInfo;
import app.net.GoodsApi;
import app.broadcast.StorePrefs;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.LogUtil;
import app.util.MediaUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 聊天详情的页面展示的消息的adpter
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Used as the log tag when a voice download reports that it has started.
     */
    private static final String TAG = ChatMessageAdapter.class.getSimpleName();

    private Context context;
    private List<ImMessage> messages;
    private LayoutInflater inflater;
    /**
     * One player serves every voice row. playVoice releases it and creates a new one each time a
     * clip starts, so old clips do not keep running on other rows.
     */
    private MediaPlayer player = new MediaPlayer();
    private Handler handler;
    /**
     * Static, yet a new instance is assigned in every constructor. The "0.00" pattern always
     * prints two decimals, so 9.5 prints as "9.50".
     */
    private static DecimalFormat priceFormat;
    /**
     * Holds the session ids of checked rows. The row checkbox and addSelectedId add to it, the
     * checkbox removes from it, and setSelectMode clears it.
     */
    private List<String> selectedIds = new ArrayList<String>();
    /**
     * Maps a message session id to whether its clip is playing now. getView reads it so that a
     * recycled row shows the running animation only for the message that is actually playing.
     */
    private Map<String, Boolean> playingStates = new HashMap<String, Boolean>();
    private DisplayImageOptions imageOptions;
    /**
     * When true, getView shows the checkbox on every row.
     */
    private boolean selectMode = false;
    /**
     * pendingMsgId and awaitingSelect are set together by addSelectedId. The first bind of the row
     * with that session id checks its box, clears awaitingSelect and posts what 14 once.
     */
    private String pendingMsgId;
    private boolean awaitingSelect = false;
    /**
     * Decides which DAO resolves incoming avatars and what an incoming avatar tap does: SellerDao
     * with the seller dialog when true, MemberDao with the member detail screen when false.
     */
    private boolean memberMode = false;

    /**
     * Called only from the not-read badge on outgoing rows, with action 1 and the tapped
     * ImMessage.
     */
    private OnItemActionListener actionListener;

    /**
     * Callback for row actions that the adapter does not handle itself. action is a code and param
     * carries the object it concerns.
     */
    public static interface OnItemActionListener {

        public void onAction(int action, Object param);
    }

    /**
     * Avatar options for chat rows on both sides. The chat_member drawable stands in while
     * loading, for an empty URI and on failure, and the image is cached in memory and on disk.
     */
    private DisplayImageOptions chatAvatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.chat_member)
            .showImageForEmptyUri(R.drawable.chat_member)
            .showImageOnFail(R.drawable.chat_member)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Used only for the seller dialog avatar. It has its own placeholder and rounds the corners
     * with a radius of 95 pixels.
     */
    private DisplayImageOptions roundAvatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.detail_member_icon)
            .showImageForEmptyUri(R.drawable.detail_member_icon)
            .showImageOnFail(R.drawable.detail_member_icon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(95))
            .build();

    /**
     * The handler receives every what code that the rows post, so it must be ready before the list
     * is first drawn. Image and video rows use the application's empty-photo options.
     */
    public ChatMessageAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
        priceFormat = new DecimalFormat("0.00");
        imageOptions = XunXinBizApplication.getEmptyPhotoOptions();
    }

    /**
     * Works as a play/stop toggle on one row. If the shared player is playing and this message is
     * marked as playing, it stops the player and puts back the idle icon for the side. Otherwise
     * it releases the old player, creates and starts a new one for path, marks the message as
     * playing and starts the side's animation. Any exception, such as a failed create, is printed
     * and swallowed.
     */
    private void playVoice(final String msgId, String path, final int direction, final TextView view) {

        try {
            File f = new File(path);
            if (f.exists()) {
                Log.e("2022.12.01", "2022.12.01");
            }

            // While a clip is playing, a tap on a row that is not marked as playing never reaches
            // the branch that starts playback, so two clips cannot overlap.
            if (player != null && player.isPlaying()) {
                boolean playing = playingStates.get(msgId);
                if (playing) {
                    player.stop();
                    playingStates.put(msgId, false);

                    // Index 2 is the right-hand compound drawable, where the playing animation was
                    // set when playback started.
                    AnimationDrawable drawable = (AnimationDrawable) view.getCompoundDrawables()[2];
                    if (drawable != null) {
                        drawable.stop();
                    }

                    // Direction 1 is the outgoing side and uses the right idle art. Direction 0 is
                    // the incoming side and uses the left idle art.
                    if (direction == 1) {
                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_rbg, 0);
                    } else if (direction == 0) {
                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_lbg, 0);
                    }
                }
            } else {
                Uri uri = Uri.parse(path);
                if (player != null) {
                    // The previous native player is released before its field is replaced;
                    // otherwise it would stay allocated with no reference left to free it.
                    player.release();
                }
                player = MediaPlayer.create(context, uri);
                player.start();
                playingStates.put(msgId, true);
                int voiceRid = 0;
                if (direction == 1) {
                    voiceRid = R.drawable.chatto_voice_playing;
                } else if (direction == 0) {
                    voiceRid = R.drawable.chatfrom_voice_playing;
                }
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, voiceRid, 0);
                // Read back after setting, because the drawable that the view inflated from
                // voiceRid is the one that must be started and later stopped.
                final AnimationDrawable anim = (AnimationDrawable) view.getCompoundDrawables()[2];

                anim.start();
                // The listener keeps anim and view. On the natural end of the clip it stops the
                // animation, marks the message as not playing and puts back the idle icon, so
                // later binds draw it idle.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        anim.stop();
                        playingStates.put(msgId, false);
                        if (direction == 1) {
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_rbg, 0);
                        } else if (direction == 0) {
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_lbg, 0);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a MICRO_KIND frame from the video and crops and scales it to 179x140 pixels.
     * OPTIONS_RECYCLE_INPUT lets the first frame be recycled once the resized copy is made.
     */
    private Bitmap getVideoThumbnail(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.MICRO_KIND);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 179, 140,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Direction 0 inflates the left layout, which has the new-voice badge; any other direction inflates
     * the right layout, which has the error text, sending bar and not-read badge. isLeft records
     * the side for the reuse check in getView.
     */
    private View createItemView(ImMessage message) {
        View rowView;
        ViewHolder holder = new ViewHolder();
        if (message.getDirection() == 0) {
            rowView = inflater.inflate(R.layout.chat_detail_msg_item_left, null);
            holder.voiceNewText = (TextView) rowView.findViewById(R.id.tv_voice_new);
        } else {
            rowView = inflater.inflate(R.layout.chat_detail_msg_item_right, null);
            holder.errorText = (TextView) rowView.findViewById(R.id.error_text);
            holder.sendingBar = (ProgressBar) rowView.findViewById(R.id.sendingbar);
            holder.notReadText = (TextView) rowView.findViewById(R.id.tvNotReadState);
        }
        // Views present in both layouts are looked up by the same ids, so the rest of getView can
        // use them without null checks.
        holder.systemMsgText = (TextView) rowView.findViewById(R.id.chat_system_msg);
        holder.msgLayout = (RelativeLayout) rowView.findViewById(R.id.chat_msg_rl);
        holder.avatar = (ImageView) rowView.findViewById(R.id.iv_userhead);
        holder.checkBox = (TextView) rowView.findViewById(R.id.chat_item_check);
        holder.sendTimeText = (TextView) rowView.findViewById(R.id.tv_sendtime);
        holder.contentBg = (RelativeLayout) rowView.findViewById(R.id.content_bg);
        holder.contentText = (TextView) rowView.findViewById(R.id.chatcontent_tv);
        holder.imageLayout = (RelativeLayout) rowView.findViewById(R.id.image_layout);
        holder.imageView = (MyImageView) rowView.findViewById(R.id.image_iv);
        holder.videoIcon = (ImageView) rowView.findViewById(R.id.video_icon);
        holder.isLeft = message.getDirection() == 0;
        holder.voiceLayout = (RelativeLayout) rowView.findViewById(R.id.voice_layout);
        holder.voiceContentText = (TextView) rowView.findViewById(R.id.tv_voice_chatcontent2);
        holder.voiceTimeText = (TextView) rowView.findViewById(R.id.tv_voice_time_len2);
        holder.mapLayout = (RelativeLayout) rowView.findViewById(R.id.map_layout);
        holder.mapImage = (ImageView) rowView.findViewById(R.id.iv_map);
        holder.addressText = (TextView) rowView.findViewById(R.id.tv_address);
        holder.goodsLayout = (LinearLayout) rowView.findViewById(R.id.goods_layout);
        // The holder travels as the row's tag, so getView reuses the lookups and reads isLeft when
        // the row is recycled.
        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Only stops the shared player. playingStates and the row animations stay as they are, and the
     * next tap on that row goes through playVoice's stop branch or start branch depending on
     * isPlaying.
     */
    public void stopVoice() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * Builds and shows a profile dialog. The seller comes from SellerDao by member id and the
     * store from StorePrefs, and the texts are filled from both. The call row opens the dialer
     * with the store number. Both lookups are used without null checks.
     */
    protected void showSellerDialog(int memberId) {

        View view = inflater.inflate(R.layout.seller_dialog, null);
        RelativeLayout callLayout = (RelativeLayout) view.findViewById(R.id.seller_call);
        ImageView avatarImageView = (ImageView) view.findViewById(R.id.seller_iv);
        TextView storeNameTextView = (TextView) view.findViewById(R.id.store_name);
        TextView memberNickTextView = (TextView) view.findViewById(R.id.member_nick);
        TextView storeTelTextView = (TextView) view.findViewById(R.id.store_tel);
        TextView sellerTelTextView = (TextView) view.findViewById(R.id.seller_tel);
        TextView storeCzTextView = (TextView) view.findViewById(R.id.store_cz);
        TextView roleTextView = (TextView) view.findViewById(R.id.seller_role);
        TextView addressTextView = (TextView) view.findViewById(R.id.store_address);

        final Seller seller = SellerDao.getInstance().getSellerByMemberId(memberId);
        final StoreInfo storeInfo = StorePrefs.getInstance().getStoreInfo();

        callLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does
                // not place the call, so no call permission is needed.
                Uri uri = Uri.parse("tel:" + storeInfo.storeTel);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(seller.memberAvatar, avatarImageView, roundAvatarOptions);
        storeNameTextView.setText(storeInfo.storeName);
        // The nickname is shown when it is set; otherwise the seller name stands in.
        memberNickTextView.setText(TextUtils.isEmpty(seller.memberNickname) ? seller.sellerName : seller.memberNickname);
        sellerTelTextView.setText("TEL：" + seller.memberTel);
        storeTelTextView.setText("门店服务电话：" + storeInfo.storeTel);
        storeCzTextView.setText("传真：" + storeInfo.storeTel);
        roleTextView.setText(seller.sellerRole);
        addressTextView.setText("门店地址：" + storeInfo.address);

        // The theme wrapper gives the dialog AppBaseTheme whatever theme the adapter's context
        // has.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppBaseTheme);
        new AlertDialog.Builder(ctw).setView(view).show();

    }

    /**
     * Creates the list on first use, then appends and refreshes. After setMessages, this appends
     * to the caller's own list object, because setMessages keeps the reference.
     */
    public void addMessage(ImMessage message) {
        if (messages == null) {
            messages = new ArrayList<ImMessage>();
        }
        messages.add(message);
        notifyDataSetChanged();
    }

    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * Marks a message as selected from outside the checkbox. Adding an id that is already selected
     * stores it twice, so getSelectedCount grows by two, while a checkbox tap removes only one
     * copy.
     */
    public void addSelectedId(String id) {
        awaitingSelect = true;
        pendingMsgId = id;
        selectedIds.add(id);
        notifyDataSetChanged();
    }

    /**
     * Stores the reference without refreshing; call notifyDataSetChanged afterwards.
     */
    public void setMessages(List<ImMessage> messages) {
        this.messages = messages;
    }

    /**
     * Every call clears the selection, even when the mode does not change. It does not refresh the
     * rows itself.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selectedIds.clear();
    }

    public List<ImMessage> getMessages() {
        return this.messages;
    }

    public void setMemberMode(boolean memberMode) {
        this.memberMode = memberMode;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Returns the live list, so changes made by the caller affect the adapter's selection.
     */
    public List<String> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which keeps getView from being called before setMessages or
        // addMessage.
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of throwing.
        if (messages != null && messages.size() > position) {
            return messages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across inserts.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ImMessage message = messages.get(position);
        ViewHolder holder = null;
        View rowView = null;
        // Left rows (direction 0) and right rows inflate different layouts with different optional
        // views, so a recycled row is reused only when its side matches; otherwise a fresh row is
        // built.
        if (convertView == null || (holder = (ViewHolder) convertView.getTag()).isLeft != (message
                .getDirection() == 0)) {
            rowView = createItemView(message);
            holder = (ViewHolder) rowView.getTag();
        } else {
            rowView = convertView;
        }
        // 取消语音的长按事件
        holder.voiceLayout.setOnLongClickListener(new NoOpLongClickListener());
        // 取消图片的长按事件
        holder.imageView.setOnLongClickListener(new NoOpLongClickListener());
        // Returning false leaves the long press unconsumed. Assigning a new listener on each bind
        // replaces any listener the recycled row had before.
        holder.videoIcon.setOnLongClickListener(new NoOpLongClickListener());
        holder.mapImage.setOnLongClickListener(new NoOpLongClickListener());

        // Direction 1 uses the outgoing map art and anything else the incoming art; the bitmap is
        // decoded again on every bind.
        int mapRid = message.getDirection() == 1 ? R.drawable.chat_to_map : R.drawable.chat_from_map;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            InputStream is = context.getResources().openRawResource(mapRid);
            // 获取资源图片
            Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
            // The stream is closed after decoding. If opening or decoding throws, the catch shows
            // the centred map_tag image instead of the stretched background.
            is.close();
            holder.mapImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // setBackground exists from API 16 (JELLY_BEAN); older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.mapImage.setBackground(new BitmapDrawable(context.getResources(), bm));
            } else {
                holder.mapImage.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bm));
            }

        } catch (Exception e) {
            e.printStackTrace();
            holder.mapImage.setScaleType(ImageView.ScaleType.CENTER);
            holder.mapImage.setImageResource(R.drawable.map_tag);
        }
        // 取消商品Layout的长按事件
        holder.goodsLayout.setOnLongClickListener(new NoOpLongClickListener());
        // The session id is the selection key, so two messages with the same session id check and
        // uncheck together.
        String msgId = messages.get(position).getSessionId();
        if (selectedIds.contains(msgId)) {
            holder.checkBox.setBackgroundResource(R.drawable.checked);
        } else {
            holder.checkBox.setBackgroundResource(R.drawable.unchecked);
        }
        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // awaitingSelect is cleared at once, so only the first bind of the pending row posts what
        // 14 and later rebinds stay quiet.
        if (message.getSessionId().equals(pendingMsgId) && awaitingSelect) {
            holder.checkBox.setBackgroundResource(R.drawable.checked);
            awaitingSelect = false;
            Message msg = new Message();
            msg.what = 14;
            handler.sendMessage(msg);
        }
        // The position is stored as a tag so that the listener reads this row's current position
        // at click time, not the one captured at an earlier bind.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by membership: a selected id is unchecked and removed, an unselected one
                // is checked and added.
                int position = (Integer) v.getTag();
                TextView checkBox = (TextView) v;
                String msgId = messages.get(position).getSessionId();
                if (selectedIds.contains(msgId)) {
                    checkBox.setBackgroundResource(R.drawable.unchecked);
                    selectedIds.remove(msgId);
                } else {
                    checkBox.setBackgroundResource(R.drawable.checked);
                    selectedIds.add(msgId);
                }
                // Posted after every toggle so that the host can update its selection count.
                Message msg = new Message();
                msg.what = 14;
                handler.sendMessage(msg);
            }
        });
        try {
            // Screens under 500 px wide limit the text bubble to the width minus 220, so a 480 px
            // screen gives 260 px. Wider screens keep the layout's maximum width.
            int size = DeviceUtils.getScreenSize(context).x;
            if (size < 500) {
                holder.contentText.setMaxWidth(size - 220);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every optional part is reset here because a recycled row still shows whatever its
        // previous message needed; each type branch below turns on only what it uses.
        holder.sendTimeText.setVisibility(View.GONE);
        holder.contentText.setVisibility(View.GONE);
        holder.imageLayout.setVisibility(View.GONE);
        holder.voiceLayout.setVisibility(View.GONE);
        holder.voiceTimeText.setVisibility(View.GONE);
        holder.mapLayout.setVisibility(View.GONE);
        holder.goodsLayout.setVisibility(View.GONE);
        holder.contentBg.setVisibility(View.VISIBLE);
        holder.msgLayout.setVisibility(View.VISIBLE);
        holder.systemMsgText.setVisibility(View.GONE);
        // 显示或隐藏时间
        if (position > 0) {
            long predate = messages.get(position - 1).getTimestamp();
            long nowdate = message.getTimestamp();
            int minute = DateUtil.minuteDiff(predate, nowdate);
            System.out.println("predate==" + predate + "  nowdate" + nowdate);
            System.out.println("minute==" + minute);
            if (minute < 5) {
                holder.sendTimeText.setVisibility(View.GONE);
            } else {
                holder.sendTimeText.setVisibility(View.VISIBLE);
                holder.sendTimeText.setText(DateUtil.formatChatTime(context, message.getTimestamp()));
            }
        } else {
            holder.sendTimeText.setVisibility(View.VISIBLE);
            holder.sendTimeText.setText(DateUtil.formatChatTime(context, message.getTimestamp()));
        }
        // These views exist in only one of the two layouts, so they are null on the other side and
        // must be checked.
        if (holder.voiceNewText != null) {
            holder.voiceNewText.setVisibility(View.GONE);
        }
        if (holder.sendingBar != null) {
            holder.sendingBar.setVisibility(View.GONE);
        }
        if (holder.errorText != null) {
            holder.errorText.setVisibility(View.GONE);
            // The message rides on the view's tag, so a tap on the error text posts what 13 with
            // the message that failed to send as obj.
            holder.errorText.setTag(message);
            holder.errorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = new Message();
                    msg.what = 13;
                    msg.obj = view.getTag();
                    handler.sendMessage(msg);
                }
            });
        }
        // Type 0 is text. Emoji codes become image spans, and a parse exception is printed with
        // the text left unset.
        if (message.getType() == 0) {
            holder.contentText.setVisibility(View.VISIBLE);
            SpannableString spannableString = null;
            try {
                spannableString = EmojiParser.parseEmoji(context, message.getText(), true);
                holder.contentText.setText(spannableString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears any icon that a recycled row left on the text view.
            holder.contentText.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, 0, 0);
        } else if (message.getType() == 2) {
            // Type 2 is voice. The length is shown with a '' suffix, so a length of 7 reads 7''.
            holder.voiceLayout.setVisibility(View.VISIBLE);
            holder.voiceTimeText.setVisibility(View.VISIBLE);
            holder.voiceTimeText.setText(message.getVoiceLength() + "''");
            // The new-voice badge appears on incoming rows whose session id is a key in the
            // bizvoice preferences; the tap handler below removes that key.
            if (holder.voiceNewText != null
                    && message.getDirection() == 0) {
                SharedPreferences sp = context.getSharedPreferences("bizvoice", Context.MODE_MULTI_PROCESS);
                if (sp.contains(message.getSessionId())) {
                    holder.voiceNewText.setVisibility(View.VISIBLE);
                }
            }
            int drawId = R.drawable.chat_voice_lbg;
            // A message marked as playing gets the animated art for its side and the animation is
            // started again, since a fresh bind creates a new drawable.
            if (playingStates.containsKey(message.getSessionId())
                    && playingStates.get(message.getSessionId())) {
                if (message.getDirection() == 1) {
                    drawId = R.drawable.chatto_voice_playing;
                } else if (message.getDirection() == 0) {
                    drawId = R.drawable.chatfrom_voice_playing;
                } else {
                    drawId = -1;
                }
                holder.voiceContentText.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, drawId, 0);
                // The cast is guarded, so a non-animated drawable is simply left as it is.
                if (holder.voiceContentText.getCompoundDrawables()[2] instanceof AnimationDrawable) {
                    ((AnimationDrawable) holder.voiceContentText.getCompoundDrawables()[2]).start();
                }
            } else {
                if (message.getDirection() == 0) {
                    drawId = R.drawable.chat_voice_lbg;
                    holder.voiceContentText.setCompoundDrawablesWithIntrinsicBounds(0,
                            0, drawId, 0);
                } else if (message.getDirection() == 1) {
                    drawId = R.drawable.chat_voice_rbg;
                    holder.voiceContentText.setCompoundDrawablesWithIntrinsicBounds(0,
                            0, drawId, 0);
                }
            }
            // Held weakly so that a slow download callback does not keep a recycled or discarded
            // row view in memory.
            final WeakReference<TextView> wbtn = new WeakReference<TextView>(holder.voiceContentText);
            final ImMessage current = message;
            holder.voiceLayout.setOnClickListener(new View.OnClickListener() {

                private void downloadVoice() {
                    // Asks ChatFileManager for the file by session id. Playback starts in onStart
                    // with the task's local path and direction, and the path is saved on the
                    // message so that the next tap plays the file directly. The progress, complete
                    // and error callbacks do nothing.
                    ChatFileManager.getInstance().downloadFile(current.getSessionId(), new UploadListener() {
                        @Override
                        public void onStart(UploadTask task) {
                            LogUtil.infoWithTag(TAG, "FileTaskCallback onFileTaskSucceed");
                            TextView voiceTextView = wbtn.get();
                            playVoice(task.getSessionId(), task.getLocalPath(), task.getDirection(),
                                    voiceTextView);
                            current.setLocalPath(task.getLocalPath());
                        }

                        @Override
                        public void onProgress(UploadTask task, long numBytes, long totalBytes) {

                        }

                        @Override
                        public void onComplete(UploadTask task, String remotePath) {

                        }

                        @Override
                        public void onError(UploadTask task, Throwable err, String message) {

                        }
                    });
                }

                @Override
                public void onClick(View v) {
                    // 如果是左边的新消息，去掉新标记
                    SharedPreferences sp = context.getSharedPreferences("bizvoice", Context.MODE_MULTI_PROCESS);
                    if (sp.contains(current.getSessionId())) {
                        SharedPreferences.Editor ed = sp.edit();
                        ed.remove(current.getSessionId());
                        // commit writes synchronously, and the refresh rebinds the rows so the new
                        // badge disappears at once.
                        ed.commit();
                        notifyDataSetChanged();
                    }

                    // With no local path, or a path whose file is gone, the clip is downloaded
                    // first; otherwise it plays from disk.
                    if (TextUtils.isEmpty(current.getLocalPath())) {
                        downloadVoice();
                    } else {
                        File f = new File(current.getLocalPath());
                        if (!f.exists()) {
                            downloadVoice();
                        } else {
                            playVoice(current.getSessionId(), current.getLocalPath(), current.getDirection(),
                                    wbtn.get());
                        }
                    }
                }

            });
        } else if (message.getType() == 1 || message.getType() == 3) {
            // Types 1 (image) and 3 (video) hide the text bubble background and use the image
            // layout.
            holder.contentBg.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            if (message.getType() == 3) {
                holder.videoIcon.setVisibility(View.VISIBLE);
                // A video tap posts what 12 with the message. An image tap below posts what 11.
                holder.imageView.setOnClickListener(new MessageClickListener(
                        12, message));
                // Without a display URL the thumbnail is made from the local video file on the UI
                // thread. With a URL, the image loader loads it.
                if (TextUtils.isEmpty(message.getDisplayUrl())) {
                    Bitmap bitmap = getVideoThumbnail(message.getLocalPath());
                    holder.imageView.setImageBitmap(bitmap);
                } else {
                    ImageLoader.getInstance().displayImage(message.getDisplayUrl(), holder.imageView, imageOptions);
                }
            } else {
                holder.videoIcon.setVisibility(View.GONE);
                holder.imageView.setOnClickListener(new MessageClickListener(
                        11, message));
                if (TextUtils.isEmpty(message.getDisplayUrl())) {
                    ImageLoader.getInstance().displayImage("file:///" +
                                    message.getLocalPath(), holder.imageView,
                            imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage(message.getDisplayUrl(), holder.imageView, imageOptions);
                }
            }
            // The mask shapes the image into the bubble for its side. Directions other than 0 or 1
            // keep whatever mask the view already has.
            if (message.getDirection() == 0) {
                holder.imageView.setMask(R.drawable.chat_from_img);
            } else if (message.getDirection() == 1) {
                holder.imageView.setMask(R.drawable.chat_to_img);
            }
        } else if (message.getType() == 5) {
            holder.contentBg.setVisibility(View.GONE);
            // Type 5 is a location whose address comes from the external data. A map tap posts
            // what 11, the same code as an image tap.
            LocationMessage locationMessage = new LocationMessage(message.getExternalData());
            holder.mapLayout.setVisibility(View.VISIBLE);
            holder.mapImage.setOnClickListener(new MessageClickListener(11, message));
            holder.addressText.setText(locationMessage.getAddress());
        } else if (message.getType() == 4) {
            // Type 4 lists goods by id. removeAllViews is needed because a recycled row may still
            // hold item views from another message.
            holder.goodsLayout.setVisibility(View.VISIBLE);
            holder.goodsLayout.removeAllViews();
            GoodsIdList goodIdList = new GoodsIdList(message.getExternalData());
            List<String> ids = goodIdList.getIds();
            for (int i = 0; i < ids.size(); i++) {

                // An empty id gets a placeholder item and no lookup.
                if(ids.get(i).isEmpty()){

                    LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R
                            .layout.chat_goodsitem, null);
                    TextView goodnameTextView = (TextView) itemLayout.findViewById(R.id.good_name);
                    TextView goodpriceTextView = (TextView) itemLayout.findViewById(R.id.good_price);

                    goodnameTextView.setText("商品ID为空");
                    goodpriceTextView.setText("参数丢失");
                    holder.goodsLayout.addView(itemLayout);
                    continue;
                }

                // Each id is parsed as an int to look up the goods in the local GoodsDao.
                int id = Integer.parseInt(ids.get(i));
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R
                        .layout.chat_goodsitem, null);
                TextView gbreak = (TextView) itemLayout.findViewById(R.id.gbreak);
                gbreak.setVisibility(View.VISIBLE);
                Goods2 goods = GoodsDao.getInstance().getGoodsById(id);
                TextView goodnameTextView = (TextView) itemLayout.findViewById(R.id.good_name);
                TextView goodpriceTextView = (TextView) itemLayout.findViewById(R.id.good_price);
                // goodsFlag 1 marks goods missing locally. A placeholder with the id is shown and
                // a GoodsApi sync for that id is started with this adapter's handler.
                if (goods.goodsFlag == 1) {
                    // 提示商品信息不存在
                    goodnameTextView.setText("商品不存在");
                    goodpriceTextView.setText("error" + id);
                    holder.goodsLayout.addView(itemLayout);

                    GoodsApi goodsApi = new GoodsApi(context, handler, -1);
                    goodsApi.syncAgentGoods("" + id);
                } else {
                    if (!TextUtils.isEmpty(goods.goodsName)) {
                        goodnameTextView.setText(goods.goodsName);

                        // A state above 0 shows the promotion price, otherwise the regular price.
                        // Both are prefixed with the store currency symbol, so 12 becomes the
                        // symbol followed by 12.00.
                        if (goods.state > 0) {
                            goodpriceTextView.setText(StorePrefs.getInstance().getCurrencySymbol() +
                                    priceFormat.format(goods
                                            .promotion.newPrice));
                        } else {
                            goodpriceTextView.setText(StorePrefs.getInstance().getCurrencySymbol() +
                                    priceFormat.format(goods
                                            .goodsPrice));
                        }

                        ImageView goodpic = (ImageView) itemLayout.findViewById(R.id.good_pic);
                        List<String> goodPics = new ArrayList<String>();

                        // A JSON error leaves the list empty, so the default goods image is shown.
                        try {
                            goodPics = goods.parseFigureJson();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (goodPics != null && goodPics.size() > 0) {
                            ImageLoader.getInstance().displayImage(goodPics.get(0), goodpic,
                                    XunXinBizApplication.getInstance().goodsImageOptions);
                        } else {
                            goodpic.setImageResource(R.drawable.commom_goods);
                        }

                        // The goods object is kept on the item so that the tap opens
                        // GoodsDetailActivity with it as the Serializable extra goodsBean.
                        itemLayout.setTag(goods);
                        itemLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Goods2 goods = (Goods2) v.getTag();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goodsBean", goods);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                intent.setClass(context, GoodsDetailActivity.class);
                                context.startActivity(intent);
                            }
                        });
                    }
                    /**将gbreak隐藏*/
                    if (i == ids.size() - 1) {
                        gbreak.setVisibility(View.GONE);
                    }
                    holder.goodsLayout.addView(itemLayout);
                }
            }
        } else if (message.getType() == 9) {
            // Type 9 is a scanned goods card built from GoodsMessage. An empty name or price, or
            // the literal text null, shows 无.
            holder.goodsLayout.setVisibility(View.VISIBLE);
            holder.goodsLayout.removeAllViews();
            final GoodsMessage goodsMessage = new GoodsMessage(message.getExternalData());
            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R
                    .layout.chat_othergoodsitem, null);
            TextView goodnameTextView = (TextView) itemLayout.findViewById(R.id.good_name);
            TextView goodpriceTextView = (TextView) itemLayout.findViewById(R.id.good_price);
            String goodsName = goodsMessage.getName();
            goodnameTextView.setText(TextUtils.isEmpty(goodsName) || goodsName.equals("null") ? "无" : goodsName);
            String goodsPrice = goodsMessage.getPrice();
            String priceText = TextUtils.isEmpty(goodsPrice) || goodsPrice.equals("null") ? "无" : goodsPrice;
            goodpriceTextView.setText(StorePrefs.getInstance().getCurrencySymbol() + " " + priceText);
            ImageView goodpic = (ImageView) itemLayout.findViewById(R.id.good_pic);
            try {
                if (goodsMessage.getImg() != null && !TextUtils.isEmpty(goodsMessage.getImg())) {
                    // The image field is placed in a Goods2 so that its getFigureUrls can read it.
                    // If the text is not a JSON array, the catch loads it as a plain URL.
                    JSONArray array = new JSONArray(goodsMessage.getImg());
                    Goods2 goods = new Goods2();
                    goods.goodsFigure = array.toString();
                    // 图片为JSON数组时取第一张，否则直接按地址加载
                    if (goods.getFigureUrls().size() > 0) {
                        ImageLoader.getInstance().displayImage(goods.getFigureUrls().get(0), goodpic,
                                XunXinBizApplication.getInstance().goodsImageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage(goodsMessage.getImg(), goodpic,
                                XunXinBizApplication.getInstance().goodsImageOptions);
                    }
                }
            } catch (Exception e1) {
                ImageLoader.getInstance().displayImage(goodsMessage.getImg(), goodpic,
                        XunXinBizApplication.getInstance().goodsImageOptions);
            }
            itemLayout.setTag(goodsMessage);
            // The tap copies the card fields into extras for GoodsScanDetailActivity.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsMessage goods = (GoodsMessage) v.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("barcode", goods.getBarcode());
                    intent.putExtra("name", goods.getName());
                    intent.putExtra("desc", goods.getDesc());
                    intent.putExtra("price", goods.getPrice());
                    intent.putExtra("company", goods.getCompany());
                    intent.putExtra("address", goods.getAddress());
                    intent.putExtra("img", goods.getImg());
                    intent.setClass(context, GoodsScanDetailActivity.class);
                    context.startActivity(intent);
                }
            });
            holder.goodsLayout.addView(itemLayout);
        }else if(message.getType() == 6){

            // Type 6 is an order notice. The bubble and the time header are hidden and the centred
            // system text is shown.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.VISIBLE);

            String locationInfo = message.getExternalData();
            MessageBody messageBody = new MessageBody(locationInfo);

            // 时间
            String time = DateUtil.formatMillis("yyyy-MM-dd HH:mm", message.getTimestamp());

            String buyer = MediaUtils.stripAfterAt(message.getToUser());
            String msgViewStr = null;
            // State 0 shows the body text. States 1 and 2 build accept and ship lines with buyer,
            // time and order number. States 3 and 5 show the body text when the reason equals 退单,
            // and otherwise a line that includes the reason. Any other state leaves the text null.
            if(messageBody.getState() == 0){
                msgViewStr = messageBody.getText();
            }else if(messageBody.getState() == 1){
                msgViewStr = buyer + " 于 "+time + "已接单(订单号:"+messageBody.getOrderNo()+")";
            }else if(messageBody.getState() == 2){
                msgViewStr = buyer + " 于 " + time +" 已发货(订单号:"+messageBody.getOrderNo()+")";
            }else if(messageBody.getState() == 3 || messageBody.getState() == 5){
                if(messageBody.getReason().equals("退单")){
                    msgViewStr =messageBody.getText();

                }else{
                    msgViewStr = buyer + " 于 "+time+" 已退单(订单号:"+messageBody.getOrderNo()+",原因:"+messageBody.getReason() + ")";

                }
            }
            holder.systemMsgText.setText(msgViewStr);

            // The state is stored as a tag. A tap with state 3 opens OrderCloseActivity; any other
            // state opens MainActivity with the state as order_type.
            holder.systemMsgText.setTag(messageBody.getState());

            holder.systemMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int orderState = (Integer) view.getTag();
                    if(orderState==3){
                        Intent intent = new Intent(context, OrderCloseActivity.class);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("order_type", orderState);
                        context.startActivity(intent);
                    }
                }
            });
        } else if(message.getType() == 7) {

            // Type 7 is an exchange notice shown as system text; a tap opens
            // ExchangeDetailActivity.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.VISIBLE);
            String locationInfo = message.getExternalData();
            ExchangeMessage exchangeMessage = new ExchangeMessage(locationInfo);
            holder.systemMsgText.setText(exchangeMessage.getDisplayText());
            holder.systemMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ExchangeDetailActivity.class);
                    context.startActivity(intent);
                }
            });
        } else if(message.getType() == 18){
            // Type 18 is an auto-reply notice. Non-empty external data is named inside the
            // parentheses, and empty data uses the sentence without it.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.VISIBLE);

            String locationInfo = message.getExternalData();

            String autoReplyText = "您好，有买家想要咨询("+locationInfo+")业务，已自动回复。";

            if(TextUtils.isEmpty(locationInfo)){
                autoReplyText = "您好，有买家想要咨询业务，已自动回复。";
            }

            holder.systemMsgText.setText(autoReplyText);
        } else if (message.getType() == 16) {

            // Type 16 shows the external data as a plain notice with no tap action.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.VISIBLE);
            holder.systemMsgText.setText(message.getExternalData());
        }
        else if (message.getType() == 20) {

            // Type 20 shows the external data; a tap opens StoreFacePayRecordActivity.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.VISIBLE);
            holder.systemMsgText.setText(message.getExternalData());
            holder.systemMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StoreFacePayRecordActivity.class);
                    context.startActivity(intent);
                }
            });

        } else if (message.getType() == 17) {
            // Type 17 is a coupon card with amount, minimum spend and validity. limitDays 0 reads
            // as no limit, and 30 reads as 30天. A tap opens StoreCouponsManageActivity.
            holder.goodsLayout.setVisibility(View.VISIBLE);
            holder.goodsLayout.removeAllViews();
            CouponMessage couponMessage = new CouponMessage(message.getExternalData());
            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R
                    .layout.chat_coupons_item, null);
            TextView couponsTextView = (TextView) itemLayout.findViewById(R.id.coupons_money_tv);
            TextView dollarTextView = (TextView) itemLayout.findViewById(R.id.dollar_tv);
            dollarTextView.setText(StorePrefs.getInstance().getCurrencySymbol());
            TextView limitmoneyTextView = (TextView) itemLayout.findViewById(R.id.limitmoney_tv);
            TextView limittimeTextView = (TextView) itemLayout.findViewById(R.id.limittime_tv);
            couponsTextView.setText(String.valueOf(couponMessage.getMoney()));
            limitmoneyTextView.setText("消费满"+String.valueOf(couponMessage.getLimitMoney())+"使用");
            limittimeTextView.setText(couponMessage.getLimitDays()==0?"使用期限：无期限":"使用期限："+String.valueOf(couponMessage.getLimitDays())+"天");
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StoreCouponsManageActivity.class);
                    context.startActivity(intent);
                }
            });
            holder.goodsLayout.addView(itemLayout);
        } else if (message.getType() == 21) {
            // Types 21 and 22 show the time header even though they are notices, unlike the other
            // notice types. A tap opens AgentActivity for 21 and SupplierActivity for 22.
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.VISIBLE);
            holder.sendTimeText.setText(DateUtil.formatChatTime(context, message.getTimestamp()));
            holder.systemMsgText.setVisibility(View.VISIBLE);
            holder.systemMsgText.setText(message.getExternalData());
            holder.systemMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, AgentActivity.class);
                    context.startActivity(intent);
                }
            });
        } else if (message.getType() == 22) {
            holder.msgLayout.setVisibility(View.GONE);
            holder.sendTimeText.setVisibility(View.VISIBLE);
            holder.sendTimeText.setText(DateUtil.formatChatTime(context, message.getTimestamp()));
            holder.systemMsgText.setVisibility(View.VISIBLE);
            holder.systemMsgText.setText(message.getExternalData());
            holder.systemMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, SupplierActivity.class);
                    context.startActivity(intent);
                }
            });
        }


        // For outgoing messages the send state decides the bars. 0, 100 and 101 show
        // the sending bar; 3 and 103 show the error text; 1, 102, 2 and 4 show neither, and 4 also
        // shows the not-read badge. Other values leave all three hidden by the resets above.
        if (message.getDirection() == 1) {
            int state = message.getSendState();

            // Hidden first so that a recycled row does not keep the badge from a previous state 4
            // message.
            holder.notReadText.setVisibility(View.GONE);
            if (state == 0 || state == 100 || state == 101) {
                holder.errorText.setVisibility(View.GONE);
                holder.voiceTimeText.setVisibility(View.GONE);
                holder.sendingBar.setVisibility(View.VISIBLE);
            } else if (state == 3 || state == 103) {
                holder.errorText.setVisibility(View.VISIBLE);
                holder.sendingBar.setVisibility(View.GONE);
                holder.voiceTimeText.setVisibility(View.GONE);
            } else if (state == 1 || state == 102 || state == 2 || state == 4) {
                holder.errorText.setVisibility(View.GONE);
                holder.sendingBar.setVisibility(View.GONE);

                // The voice length is shown again only for voice messages in a finished state,
                // since the sending and failed states hide it.
                if (message.getType() == 2) {
                    holder.voiceTimeText.setVisibility(View.VISIBLE);
                }

                if (state == 4) {
                    holder.notReadText.setVisibility(View.VISIBLE);
                    holder.notReadText.setTag(message);
                    // A tap on the not-read badge hands the message to the action listener with
                    // action 1, if a listener is set.
                    holder.notReadText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImMessage msg = (ImMessage) view.getTag();
                            if (msg != null && actionListener != null) {
                                actionListener.onAction(1, msg);
                            }

                        }
                    });
                }
            }
            // Outgoing rows belong to the logged-in user, so the avatar carries that user id and a
            // tap opens the seller dialog for it.
            final int memberId = AppSettings.getInstance().getUserId();
            holder.avatar.setTag(memberId);
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int userId = (Integer) v.getTag();
                    showSellerDialog(userId);
                }
            });
        } else {
            // On incoming rows the avatar carries the name from MediaUtils.stripAfterAt of toUser.
            // In member mode a tap opens the seller dialog only when isSellerInMall(name, 1) is
            // false; otherwise it opens MemberDetailActivity with the id found for that name.
            String name = MediaUtils.stripAfterAt(message.getToUser());
            holder.avatar.setTag(name);
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = (String)v.getTag();
                    if (memberMode) {
                        if (!SellerDao.getInstance().isSellerInMall(name, 1)) {
                            MemberInfo member = SellerDao.getInstance()
                                    .getSellerByName(MediaUtils.stripAfterAt(message.getToUser()));
                            showSellerDialog(member.memberId);
                        }
                    } else {
                        Intent sendIntent = new Intent(context, MemberDetailActivity.class);
                        int memberId = MemberDao.getInstance().getMemberIdByName(MediaUtils.stripAfterAt(message.getToUser()));
                        sendIntent.putExtra("member_id", memberId);
                        context.startActivity(sendIntent);
                    }
                }
            });
            // The avatar record comes from SellerDao in member mode and from MemberDao otherwise,
            // and is used without a null check.
            MemberInfo info = memberMode ? SellerDao.getInstance().getSellerByName(name) :
                    MemberDao.getInstance().findMemberByName(name);
            ImageLoader.getInstance().displayImage(info.memberAvatar, holder.avatar, chatAvatarOptions);
        }
        if (holder.avatar != null && (message.getDirection() == 1)) {
            // Outgoing rows always show the user's own icon from AppSettings.
            String avatarUrl = AppSettings.getInstance().getHandIcon();
            ImageLoader.getInstance().displayImage(avatarUrl, holder.avatar, chatAvatarOptions);
        }

        return rowView;

    }

    /**
     * Caches the row's views. The views of the other side's layout stay null, and isLeft records
     * which layout was inflated.
     */
    public class ViewHolder {
        public TextView systemMsgText;
        public TextView sendTimeText;
        public TextView errorText;
        public TextView contentText;
        public ProgressBar sendingBar;
        public RelativeLayout imageLayout;
        public MyImageView imageView;
        public RelativeLayout voiceLayout;
        public TextView voiceContentText;
        public TextView voiceNewText;
        public TextView voiceTimeText;
        public RelativeLayout mapLayout;
        public ImageView mapImage;
        public TextView addressText;
        public ImageView avatar;
        public TextView checkBox;
        public LinearLayout goodsLayout;
        public RelativeLayout contentBg;
        public RelativeLayout msgLayout;
        public boolean isLeft = true;
        public ImageView videoIcon;
        public TextView notReadText;
    }

    /**
     * Returns false, so the long press is left unconsumed and the rows above use it to replace any
     * earlier long-click listener.
     */
    public class NoOpLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * Posts a Message to the adapter's handler with the given what and the message as obj. getView
     * uses 11 for image and map taps and 12 for video taps.
     */
    private class MessageClickListener implements View.OnClickListener {
        private int what;
        private ImMessage message;

        public MessageClickListener(int type, ImMessage message) {
            this.what = type;
            this.message = message;

        }

        @Override
        public void onClick(View view) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = this.message;
            handler.sendMessage(msg);
        }

    }
}
