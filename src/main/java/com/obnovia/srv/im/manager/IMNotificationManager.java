/*
 * Posts status-bar notifications for chat, order and gift-exchange messages, keeping a
 * per-conversation unread count and a stable notification id. showNotification derives a
 * conversation key from the message and builds the title, text and launch intent. It then calls
 * applyDefaults, which reads the shared notification and soundType fields set earlier in that same
 * call, and posts the notification while a partial wake lock is held. A receiver registered in the
 * constructor cancels a key's notification when a read broadcast names it. release() unregisters
 * that receiver.
 */
package com.obnovia.srv.im.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import app.util.MediaUtils;
import com.obnovia.srv.messaging.DrawableRes;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.messaging.MessageRes;
import com.obnovia.srv.messaging.StringRes;
import com.obnovia.srv.messaging.WIMService;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.body.MessageBody;

import java.util.HashMap;
import java.util.Map;

public class IMNotificationManager extends ContextWrapper {
	/**
	 * Unread messages per conversation key since its last cancel; an absent key counts as 0.
	 */
	private Map<String, Integer> unreadCounts = new HashMap<String, Integer>(2);
	/**
	 * Conversation key to notification id. Entries are never removed, so a key keeps its id for
	 * the life of this object and repeat posts replace rather than stack.
	 */
	private Map<String, Integer> notificationIds = new HashMap<String, Integer>(
			2);
	/**
	 * Pre-incremented before use, so the first id handed out is 2.
	 */
	private int lastNotificationId = 1;
	private Intent intent;
	private com.obnovia.srv.im.settings.AppSettings settings;
	/**
	 * Shared with applyDefaults, which changes whatever object is stored here, so it must be
	 * assigned before that call.
	 */
	private Notification notification;
	/**
	 * Reset to 1 at the start of each showNotification and raised to 2 for a new order. It becomes
	 * 3 inside applyDefaults when the system sound is chosen, and also selects the notification
	 * channel.
	 */
	private int soundType = 1;// 1:新消息提示音（默认），2:下单提示音，3:系统默认提示音

	/**
	 * Field initializers run after the super(...) call in the constructor, so the base context is
	 * attached and getPackageName works here.
	 */
	private Uri defaultSoundUri = Uri.parse("android.resource://"
			+ getPackageName() + "/" + MessageRes.new_message);
	private Uri orderSoundUri = Uri.parse("android.resource://"
			+ getPackageName() + "/" + MessageRes.new_order);
	
	/**
	 * Only built on API 11 and later; it is used only inside the Lollipop branch, which implies
	 * that level.
	 */
	private Notification.Builder builder = null;
	private NotificationManager notificationManager = null;

	@SuppressLint("InvalidWakeLockTag")
	private void acquireWakeLock() {
		if (wakeLock == null) {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "PostLocationService");

			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		// Nulling the field lets the next acquireWakeLock create a fresh lock.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

	}

	protected PowerManager.WakeLock wakeLock;
	private ReminderService reminderReceiver;

	/**
	 * The messaging service becomes the base context for system services, resources and receiver
	 * registration.
	 */
	public IMNotificationManager(WIMService messagingService) {
		super(messagingService);
		if(Build.VERSION.SDK_INT >= 11)
			builder = new Notification.Builder(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		settings = com.obnovia.srv.im.settings.AppSettings.getInstance();

		// Each of the three read actions is expected to carry the conversation key in the "newjid"
		// extra; see ReminderService.
		reminderReceiver = new ReminderService();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.notice.read");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.exchange.read");

		// Android 13+ wants app-internal receivers marked as not exported (an exception from 14 on).
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(reminderReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(reminderReceiver, intentFilter);
		}

	}

	/**
	 * Always turns on default lights, and adds vibration when settings allow. For sound it uses
	 * the system default (marking soundType 3) or the custom URI picked by soundType.
	 * shouldVibrate and shouldPlaySound write first-time flags to preferences, so a second call
	 * soon after the first can return false.
	 */
	public void applyDefaults() {
		
		notification.defaults = Notification.DEFAULT_LIGHTS;

		if (settings.shouldVibrate()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (settings.shouldPlaySound()) {
			if (settings.isDefaultNotify()) {
				soundType = 3;
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				if (soundType == 1) {
					notification.sound = defaultSoundUri;
				} else if(soundType == 2){
					notification.sound = orderSoundUri;
				} else {
					return ;
				}
			}
		}
	}

	public void cancelNotification(String key) {
		// Acts only for keys that have been posted. The unread count is cleared so the next
		// message starts again at 1, but the id mapping stays so the same slot is reused.
		if (notificationIds.containsKey(key)) {
			unreadCounts.remove(key);
			int notificationId = notificationIds.get(key);
			notificationManager.cancel(notificationId);
		}
	}

	public void showNotification(String userId, ImMessage message,
			boolean playSound, boolean vibrate, boolean notifyScreenOff,
			boolean forceShowIcon) {
		soundType = 1;
		acquireWakeLock();

		intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.chat");
		// The conversation key starts as the recipient address passed through
		// MediaUtils.stripAfterAt. Order and gift messages then override it with system keys.
		userId = MediaUtils.stripAfterAt(message.getToUser());
		// 消息类型 6:订单状态，7:礼品兑换，0:文本
		if (message.getType() == 6) {
			MessageBody msgB = new MessageBody(message.getExternalData());
			
			// Order alerts are grouped by state. For example, state 0 gives key "system_order0",
			// so all new-order alerts share one notification and counter. States 3 and 5 are
			// further split by reason into buyer and seller keys, such as "system_order_buyer5".
			userId = "system_order" + msgB.getState();
			if (msgB.getState() == 5 || msgB.getState() == 3) {// 退单
				userId = (msgB.getReason().equals("退单") ? "system_order_buyer" : "system_order_seller") + msgB.getState();
			}
		} else if(message.getType() == 7) {
			userId = "system_exchange";
		}
		
		int unreadCount = (unreadCounts.containsKey(userId)) ? unreadCounts
				.get(userId) : 0;

		// For example, the third message for the same key makes unreadCount 3. That value appears
		// in the ticker as "(3条提醒)" and in notification.number.
		++unreadCount;
		unreadCounts.put(userId, unreadCount);
		String title = message.getSenderName();
		// A missing sender name or the literal text "null" falls back to the conversation key.
		if (TextUtils.isEmpty(title) || title.equals("null")) {
			title = userId;
		}
		if (message.getSenderType() == BizMessageBody.SenderType.maller) {
			title = message.getStoreName() + title;
		}
		String tickerText = "";
		String text = message.getText();
		if (message.getType() == 6) {
			// 订单消息
			MessageBody msgB = new MessageBody(message.getExternalData());
			intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order");
			// Order text is rebuilt from the order number per state. Only state 0 switches to the
			// order sound, which on API 26+ also means the second channel. States outside 0, 1, 2,
			// 3 and 5 keep the message text and the plain order intent.
			if (msgB.getState() == 0) {
				text = title + " 已下单(订单号:" + msgB.getOrderNo() + ")";
				tickerText = "买家下单提醒";
				soundType = 2;
			} else if (msgB.getState() == 1) {
				text = title + " 已接单(订单号:" + msgB.getOrderNo() + ")";
				tickerText = "已接单提醒";
			} else if (msgB.getState() == 2) {
				text = title + " 已发货(订单号:" + msgB.getOrderNo() + ")";
				tickerText = "已发货提醒";
			} else if (msgB.getState() == 5 || msgB.getState() == 3) {
				if (msgB.getReason().equals("退单")) {
					text = title + " 已退单(订单号:" + msgB.getOrderNo() + ")";
					tickerText = "买家退单提醒";
				} else {
					text = title + " 已退单(订单号:" + msgB.getOrderNo() + ",原因:"
							+ msgB.getReason() + ")";
					tickerText = "已退单提醒";
				}
				intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.orderclose");	
			}
			tickerText += "(" + unreadCount + "条提醒)";
			// Only states 0 to 2 pass their state to the order screen; closed orders go to the
			// orderclose intent without it.
			if(msgB.getState() < 3) {
				intent.putExtra("order_type", msgB.getState());
			}
		} else if(message.getType() == 7) {
			intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.giftexchange");
			tickerText = "礼品兑换/中奖提醒(" + unreadCount + "条提醒)";
		} else {
			// 普通消息
			if(message.getType() == 0)
			{
				try {
					// Face codes are expanded only for plain text messages; on failure the
					// exception is logged and the original text is kept.
					text = FaceConverter.replaceFaceTags(text);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (message.getSenderType() == BizMessageBody.SenderType.buyer) {
				tickerText = getString(StringRes.notificationbuyer_message,
						title);
			} else {
				tickerText = getString(StringRes.notification_message, title);
			}
			tickerText += "(" + unreadCount + "条新消息)";

			intent.putExtra("jid", message.getToUser());
			intent.putExtra("title", title);
			intent.putExtra("type", message.getDialogType());
		}
		// This object is what gets posted on pre-Lollipop devices. On Lollipop and later it is
		// replaced by builder.build() below.
		notification = new Notification(DrawableRes.logo, tickerText,
				System.currentTimeMillis());

		applyDefaults();

		int notificationId;
		// Reusing the key's id makes notify() replace the existing notification for that
		// conversation instead of adding another.
		if (notificationIds.containsKey(userId)) {
			notificationId = notificationIds.get(userId);
		} else {
			notificationId = ++lastNotificationId;
			notificationIds.put(userId, notificationId);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		// Using the notification id as request code keeps one PendingIntent per conversation.
		// FLAG_UPDATE_CURRENT refreshes its extras on each new message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
			// On API 26+ the sound comes from the channel chosen by soundType. Creating a channel
			// whose id already exists does not change its sound, so the first settings for each of
			// the three ids persist.
			if (Build.VERSION.SDK_INT >= 26) {
				String CHANNEL ;
				NotificationChannel mChannel;
				if (soundType == 1) {
					CHANNEL = "xx_message01";
					mChannel = new NotificationChannel(CHANNEL, "即时消息", NotificationManager.IMPORTANCE_DEFAULT);
					mChannel.setBypassDnd(true);
					mChannel.setSound(defaultSoundUri,audioAttributes);
				} else if (soundType == 2) {
					CHANNEL = "xx_message02";
					mChannel = new NotificationChannel(CHANNEL, "xx_message02", NotificationManager.IMPORTANCE_DEFAULT);
					mChannel.setBypassDnd(true);
					mChannel.setSound(orderSoundUri,audioAttributes);
				}else {
					CHANNEL = "xx_message03";
					mChannel = new NotificationChannel(CHANNEL, "xx_message03", NotificationManager.IMPORTANCE_DEFAULT);

				}

				mChannel.setBypassDnd(true);
				mChannel.enableLights(true);
				notificationManager.createNotificationChannel(mChannel);
				builder.setChannelId(CHANNEL);
			}else {
				// Below API 26 the sound and heads-up priority go on the builder itself; soundType
				// 3 leaves the sound to the defaults set later.
				if (soundType == 1) {
					builder.setSound(defaultSoundUri);
				} else if (soundType == 2) {
					builder.setSound(orderSoundUri);
				}
				builder.setPriority(Notification.PRIORITY_MAX);
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);

			}

			builder.setContentIntent(pendingIntent);
			builder.setContentTitle(tickerText);
			builder.setContentText(text);
			builder.setSmallIcon(DrawableRes.logo);
			builder.setCategory(Notification.CATEGORY_MESSAGE);
			builder.setAutoCancel(true);
			notification = builder.build();
			// build() returns a new Notification without the lights, vibrate and sound defaults
			// set earlier, so they are applied again to this object.
			applyDefaults();
		}else{
			// Pre-Lollipop notifications must be given auto-cancel through flags because no
			// builder is used.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		// The count badge is shown only once a second unread message arrives for the key.
		if (unreadCount > 1) {

			notification.number = unreadCount;
		}
		
		notificationManager.notify(notificationId, notification);

		releaseWakeLock();
	}

	public void release() {
		// Unregisters the receiver registered in the constructor; Android throws if it is
		// unregistered twice.
		unregisterReceiver(reminderReceiver);
	}

	/**
	 * Cancels the notification for the key carried in the "newjid" extra of a read broadcast.
	 * Missing extras or an empty key are ignored, and any exception is only logged.
	 */
	public class ReminderService extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null && intent.getExtras() != null) {
					String jid = intent.getExtras().getString("newjid");
					if (!TextUtils.isEmpty(jid)) {
						cancelNotification(jid);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
