/*
 * Shows one notice in detail: its title, creation time, text and a list of image-and-caption items
 * with optional linked goods prices. Notices with noticeType 2 show a web page in a WebView
 * instead; other types show the scroll content and an optional voice clip played through a single
 * MediaPlayer. onCreate reads the Notice and the preview mode from the Intent, initViews builds
 * the views, and loadVoice then prepares a cached clip or downloads it first. A Runnable posted on
 * uiHandler polls the player to move the seek bar and update the remaining-time label, sharing
 * pausePosition with the seek bar listener and playAudio. The edit button uploads local images,
 * then the recording, then submits or updates the notice, and serviceHandler receives the server
 * reply under message code 6 or 7.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;
import app.model2.Notice;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.NoticeHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.media.MediaUpload;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.broadcast.NoticeBroadcaster;
import app.db.dao.GoodsDao;
import app.net.ApiUrls;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.net.result.http.UploadCallback2;
import app.util.DateUtil;
import app.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         查看公告
 */
public class LooknoticeActivity extends BaseActivity2 implements
        View.OnClickListener, MediaPlayer.OnCompletionListener
{

    /**
     * Taken from getLoadingLayout at the end of initViews; shown while the edit upload chain runs
     * and hidden on every failure and on each server reply.
     */
    private LinearLayout loadingView;

    // 编辑按钮
    private Button editorBtn;
    // 标题
    private TextView notice_title_tv;
    // 时间
    private TextView createTime;
    /**
     * Visible only when the notice has a non-empty voiceUrl.
     */
    private RelativeLayout voicerl;
    // 内容
    private TextView contentTv;
    // 换行的图片内容
    private LinearLayout imgTextLL;
    // 播放按钮
    private ImageView switchIv;
    // 进度条
    private SeekBar seekBar;
    // 剩余时间
    private TextView end_time;

    /**
     * Shared singleton; it is told to refresh notices after a successful submit or update.
     */
    private NoticeBroadcaster progressHelper;

    /**
     * Read from the Intent only when previewMode is not 0. Value 0 makes the edit flow call
     * updateNotice with code 7; any other value calls submitNotice with code 6.
     */
    private int isNewNotice = -1;
    /**
     * Comes from the "isPreView" extra, default -1. Mode 0 adds an edit button to the title bar
     * and hides editorBtn. Mode 1 shows editorBtn and makes getRecordPath return the fixed vjd.amr
     * recording path.
     */
    private int previewMode = -1;
    /**
     * Screen density, used to turn dp sizes into pixels when sizing images.
     */
    private float density;

    /**
     * Set in onCreate and cleared in onDestroy, so getCurrentInstance returns null once the screen
     * is gone.
     */
    private static LooknoticeActivity currentInstance;

    private Notice noticeBean;
    private WebView webView;
    private ScrollView scrollView;

    public static LooknoticeActivity getCurrentInstance()
    {
        return currentInstance;
    }

    /**
     * Created in initViews with serviceHandler; its submit and update calls report back through
     * that handler.
     */
    private NoticeHelper noticeService = null;

    /**
     * One player for the whole screen, released in onDestroy.
     */
    private MediaPlayer mAudioPlayer = null;
    /**
     * Playback position in ms where the next playAudio resumes. The progress updater saves it
     * while playing, the seek bar writes it on user drags, and onCompletion resets it to 0.
     */
    private int pausePosition = 0;
    /**
     * Set when the user taps play before the clip is cached, so the download callback starts
     * playback.
     */
    private boolean playAfterDownload = false;

    /**
     * Removes the file at the given path if present; the recording upload uses it to clear the
     * target name before renaming the recording.
     */
    private void deleteLocalFile(String url)
    {
        File f = new File(url);
        if (f.exists())
        {
            f.delete();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.looknotice_activity);

        // Published for getCurrentInstance while this screen is alive.
        currentInstance = this;
        density = this.getResources().getDisplayMetrics().density;
        Intent intent = getIntent();
        // The caller must put a Notice under "noticeBean"; its fields are read below without a
        // null check.
        noticeBean = (Notice) intent.getSerializableExtra("noticeBean");

        previewMode = intent.getIntExtra("isPreView", -1);

        // 标题栏
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("公告详情",Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LooknoticeActivity.this.finish(); 
			}
		});
        // Preview mode 0 gets an edit button in the title bar; other modes read isNewNotice
        // instead.
        if (previewMode == 0)
        {
        	titleBar.setRightButton("编辑", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Web notices are not edited in the app; only a toast is shown.
					if (noticeBean.noticeType == 2) {
						Toast.makeText(LooknoticeActivity.this, "请到PC后台编辑", Toast.LENGTH_LONG).show();
					} else {
						// The progress poller and the player are stopped before leaving, so no
						// updater keeps reposting for this finished screen.
						uiHandler.removeCallbacks(progressUpdater);
						stopPlayback();

						// 编辑
						Intent intent = new Intent();
						intent.setClass(LooknoticeActivity.this, NewNoticeActivity.class);
						// The edit screen receives the same Notice with isNewNotice 0, and this
						// screen finishes.
						intent.putExtra("isNewNotice", 0);
						intent.putExtra("noticeBean", noticeBean);
						startActivity(intent);
						LooknoticeActivity.this.finish();
					}
				}
			});
        }
        else
        {
            isNewNotice = intent.getIntExtra("isNewNotice", -1);
        }

        // Must run before the branch below: it assigns webView and scrollView, and switchIv, which
        // loadVoice uses.
        initViews();

        /**
         * 网页公告用 WebView 显示，否则加载声音
         */
        if (noticeBean.noticeType == 2) {
        	webView.setVisibility(View.VISIBLE);
        	scrollView.setVisibility(View.GONE);
        	webView = (WebView) findViewById(R.id.webview);
        	WebSettings settings=webView.getSettings();
        	settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(false);
			settings.setBuiltInZoomControls(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			if (!TextUtils.isEmpty(noticeBean.noticeWebUrl)) {
				// The device parameters are appended with '&', so the stored URL is expected to
				// already carry a query string. An empty URL leaves the WebView blank.
				webView.loadUrl(noticeBean.noticeWebUrl + "&device=android&sfrom=android");
			}
        } else {
        	webView.setVisibility(View.GONE);
        	scrollView.setVisibility(View.VISIBLE);
        	// Non-web notices show the scroll content and set up the optional voice clip.
        	loadVoice();
        }
        
        setupExtras();
    }
    
    /**
     * Binds views, creates the notice helper and the player, wires the seek bar and play button,
     * then fills title, time, text and one inflated item per image URL. noticeBean and previewMode
     * must already be set.
     */
    private void initViews()
    {
    	webView = (WebView) findViewById(R.id.webview);
    	scrollView = (ScrollView) findViewById(R.id.notice_look_ly);
        // Singleton broadcaster; it is handed this activity as its context on each creation.
        progressHelper = NoticeBroadcaster.getInstance();
        progressHelper.setContext(this);
        noticeService = new NoticeHelper(this, serviceHandler);

        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(this);

        notice_title_tv = (TextView) this.findViewById(R.id.notice_title_tv);
        createTime = (TextView) this.findViewById(R.id.create_time);
        voicerl = (RelativeLayout) this.findViewById(R.id.voice_rl);
        contentTv = (TextView) this.findViewById(R.id.content_tv);
        imgTextLL = (LinearLayout) findViewById(R.id.imgTextLL);
        // 编辑
        editorBtn = (Button) findViewById(R.id.editor_btn);
        // 进度条
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // 播放
        switchIv = (ImageView) findViewById(R.id.switch_iv);
        end_time = (TextView) findViewById(R.id.end_time);

        switchIv.setOnClickListener(this);
        // Mode 0 hides editorBtn because the title-bar button takes its place; mode 1 shows it;
        // other values keep the layout's default visibility.
        if (previewMode == 0)
        {
            editorBtn.setVisibility(View.GONE);
        }
        else if (previewMode == 1)
        {
            editorBtn.setVisibility(View.VISIBLE);
        }
        editorBtn.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags are handled. If audio is playing it jumps there at once; in
                // every case the value becomes pausePosition, so the next playAudio resumes there.
                // Units are ms because prepareVoicePlayer sets the bar's max to the duration.
                if (fromUser)
                {
                    if (mAudioPlayer.isPlaying())
                    {
                        mAudioPlayer.seekTo(progress);
                    }
                    pausePosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // An empty title falls back to the default text "公告".
        if (TextUtils.isEmpty(noticeBean.title))
        {
            notice_title_tv.setText("公告");
        }
        else
        {
            notice_title_tv.setText(noticeBean.title);

        }
        String time = DateUtil.formatSecondsTime(noticeBean.createTime, "yyyy-MM-dd HH:mm");

        createTime.setText(time);
        
        
        if(!TextUtils.isEmpty(noticeBean.voiceUrl))
        {
        	voicerl.setVisibility(View.VISIBLE);
        }
        else
        {
        	voicerl.setVisibility(View.GONE);
        }
        // Screen width in pixels becomes the layout width of each image.
        Point size = DeviceUtils.getScreenSize(this);

        int maxWidth = size.x;
        contentTv.setText(noticeBean.content);
        List<String> srcList = new ArrayList<String>();
        // getGoodIds and getTexts are read with the same index i below, so both lists need at
        // least as many entries as getUrls.
        srcList = noticeBean.getUrls();
        LinearLayout imgTextLL = (LinearLayout) findViewById(R.id.imgTextLL);

        for (int i = 0; i < srcList.size(); i++)
        {
            // Each item is inflated without a parent and stored in the imgTextItem field, which
            // ends up holding the last item.
            imgTextItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.imgtext_listitem, null);

            ImageView imageView = (ImageView) imgTextItem.findViewById(R.id.img);
            LinearLayout rl = (LinearLayout) imgTextItem.findViewById(R.id.notice_goods_ll);
            TextView goodsOldTV = (TextView) imgTextItem.findViewById(R.id.notice_goodsold_tv);
            TextView goodsNowTV = (TextView) imgTextItem.findViewById(R.id.notice_goodsnow_tv);
            final Goods2 goods;
            // The goods row is hidden for id "0", an empty id, or an id that GoodsDao does not
            // find. Short-circuiting means getGoodsById runs only for other ids; for example id
            // "15" with stored goods shows the row.
            if (noticeBean.getGoodIds().get(i).equals("0") || noticeBean.getGoodIds().get(i).equals("")
                    || (goods = GoodsDao.getInstance().getGoodsById(Integer.valueOf(noticeBean.getGoodIds().get(i)))) == null)
            {
                rl.setVisibility(View.GONE);
            }
            else
            {
                rl.setVisibility(View.VISIBLE);
                // state > 0 shows the struck-through original price plus goods.promotion.newPrice, so
                // promotion must be non-null in that case.
                if (goods.state > 0)
                {
                    // setFlags replaces the paint's flags with strike-through alone.
                    goodsOldTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    goodsOldTV.setText("原价:" + goods.goodsPrice);
                    goodsNowTV.setText("现价:" + goods.promotion.newPrice);
                }
                else
                {
                    goodsOldTV.setVisibility(View.GONE);
                    goodsNowTV.setText("现价:" + goods.goodsPrice);
                }
                rl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Goods2 bean = new Goods2();
						bean.goodsFlag = 1;
						Bundle bundle = new Bundle();
						// The detail screen receives the goods captured from this item under
						// "goodsBean".
						bundle.putSerializable("goodsBean", goods);
						
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(LooknoticeActivity.this, GoodsDetailActivity.class);
						startActivity(intent);
					}
				});
            }

            TextView textView = (TextView) imgTextItem.findViewById(R.id.text);

            ViewGroup.LayoutParams imgLp = imageView.getLayoutParams();

            imgLp.width = maxWidth;
            imageView.setLayoutParams(imgLp);
            String url = srcList.get(i);
            String contentStr = noticeBean.getTexts().get(i);
            // A caption of exactly one space means no caption, so the text view is hidden.
            if (contentStr.equalsIgnoreCase(" "))
            {
                textView.setVisibility(View.GONE);
            }
            else
            {
                textView.setText(contentStr);
            }

            // 以 h/H 开头的是网络地址，否则是本地文件
            if (url.indexOf("h") == 0 || url.indexOf("H") == 0)
            {
                ImageLoader.getInstance().displayImage(url, imageView, XunXinBizApplication.getImageOptions());
            }
            else
            {
                ImageLoader.getInstance().displayImage("file:///" + url, imageView,
                        XunXinBizApplication.getInstance().goodsImageOptions, null);
            }
            // The maximum width is the screen width minus 30 dp, rounded. For example, at 1080 px
            // and density 3 this is 1080 - (int) 90.5 = 990 px.
            int width = maxWidth - (int) (30 * density + 0.5);
            imageView.setMaxWidth(width);

            // The maximum height is 3840 dp in pixels; at density 3 that is 11520 px.
            int maxheight = (int) (3840 * density + 0.5);

            imageView.setMaxHeight(maxheight);

            imgTextLL.addView(imgTextItem);

        }
        loadingView = getLoadingLayout();
    }

    /**
     * An empty voiceUrl does nothing. If the clip is cached and voiceAutomatic is 1, it is
     * prepared, played and polled. If it is cached and voiceAutomatic has any other value, it is
     * only prepared, so the total time shows. If it is not cached, it is downloaded, and the
     * download callback plays it when voiceAutomatic is 1.
     */
    private void loadVoice() {
    	int state = noticeBean.voiceAutomatic;
    	boolean empty = TextUtils.isEmpty(noticeBean.voiceUrl);
    	if (state == 1) {
			if (empty) {
				return;
			}
			// The pause icon is set before the cache check, so it also matches the playback that
			// starts after a download.
			switchIv.setImageResource(R.drawable.zanting_iv);
			File f = new File(getRecordPath(noticeBean.voiceUrl));
			if (f.exists()) {
				prepareVoicePlayer();
				// prepareVoicePlayer sets the seek bar's max and the total time. playAudio then
				// resets the player and prepares it again before seeking to pausePosition.
				playAudio(getRecordPath(noticeBean.voiceUrl));
				uiHandler.post(progressUpdater);
				return;
			}
		} else {
			if (empty) {
				return;
			}
			File f = new File(getRecordPath(noticeBean.voiceUrl));
			if (f.exists()) {
				prepareVoicePlayer();
				return;
			}
		}
    	// Reached only when the clip is not yet cached.
    	uploadVoiceFile(noticeBean.voiceUrl);
    }
    
    private void setupExtras()
    {
    }

    /**
     * 停止音频播放
     */
    private void stopPlayback()
    {
        if (mAudioPlayer != null)
        {
            // stop leaves the player in the stopped state. playAudio always resets and prepares it
            // again, so the next play resumes from pausePosition.
            mAudioPlayer.stop();
        }
    }

    /**
     * A confirm dialog whose only button dismisses it and finishes this screen.
     */
    private void showEditSuccessDialog()
    {
        final ConfirmDialog dialog = new ConfirmDialog(LooknoticeActivity.this, "NoticeLooknoticeActivity",1);
        dialog.setMessage("恭喜您编辑公告成功!");
        dialog.setTitle("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
        dialog.show();
    }

    /** 新建公告提交后的回调接口 */
    private Handler serviceHandler = new Handler()
    {
        // Code 7 answers updateNotice and code 6 answers submitNotice. Both carry an HttpResult
        // under "result" in the message data; other codes are ignored.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 7:
                {
                    HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");

                    if (httpResult.isSuccess())
                    {
                        progressHelper.sendRefreshNotice();
                        loadingView.setVisibility(View.GONE);
                        // The edit screen is closed if it is still open, so going back does not
                        // return to it.
                        if (NewNoticeActivity.getInstance() != null)
                        {
                            NewNoticeActivity.getInstance().finish();
                        }
                        showEditSuccessDialog();
                    }
                    else
                    {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(LooknoticeActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
                case 6:
                {
                    HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");

                    if (httpResult.isSuccess())
                    {
                        progressHelper.sendRefreshNotice();
                        loadingView.setVisibility(View.GONE);
                        showEditSuccessDialog();
                        try
                        {
                            // After a new notice, a type 107 broadcast goes to all roles of the
                            // current store. A failure is only printed, and the success dialog is
                            // already showing.
                            XunXinBizApplication.sendBroadcastBean(
                                    String.valueOf(AppSettings.getInstance().getStoreId()),
                                    BroadcastBean.RoleType.all, 107, "发布新公告");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (NewNoticeActivity.getInstance() != null)
                        {
                            NewNoticeActivity.getInstance().finish();
                        }
                    }
                    else
                    {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(LooknoticeActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Maps a remote URL to its local cache file: the last path segment plus ".temp" in the voice
     * directory. For example, ".../voice/abc.amr" becomes voiceDirectory + "abc.amr.temp". In
     * preview mode 1 the URL is ignored and the fixed vjd.amr recording path is returned.
     */
    private String getRecordPath(String url)
    {
        if (previewMode == 1)
        {
            return ApiUrls.voiceDirectory + "vjd.amr";
        }
        String[] urls = url.split("/");
        return ApiUrls.voiceDirectory + urls[urls.length - 1] + ".temp";
    }

    /**
     * Fetches fileUrl through a new TransferClient set up with the media upload URL and the
     * "qqcg/voice" folder. On success the player is prepared and may start. This relies on the
     * file being stored under getRecordPath(fileUrl).
     */
    private void uploadVoiceFile(String fileUrl)
    {
        TransferClient transferClient = new TransferClient();
        transferClient.setup(this, MediaUpload.uploadUrl, "qqcg" + File.separator + "voice");
        transferClient.download(fileUrl, null, new UploadCallback2<File>()
        {

            @Override
            public void onSuccess(File result)
            {
            	Log.e("", "");
                super.onSuccess(result);
                // The player is released once the screen is destroyed.
                if (isDestroyed())
                {
                    return;
                }
                prepareVoicePlayer();
                // After a download, playback starts for notices with voiceAutomatic 1 or when
                // the user tapped play.
                if (noticeBean.voiceAutomatic == 1 || playAfterDownload)
                {
                	playAudio(getRecordPath(fileUrl));
                	uiHandler.post(progressUpdater);
                }
                
            }

            @Override
            public void onFailure(Throwable t, String strMsg)
            {
                super.onFailure(t, strMsg);
            }

        });
    }

    /**
     * The order is reset, setDataSource, prepare, seekTo(pausePosition), start; the reset lets
     * this run whether the player was prepared, stopped or finished. On an IOException the player
     * is reset, the play icon is restored and a toast is shown.
     */
    private void playAudio(String localMediaFile)
    {
        mAudioPlayer.reset();
        try
        {
        	mAudioPlayer.setDataSource(localMediaFile);

            mAudioPlayer.prepare();
            mAudioPlayer.seekTo(pausePosition);
            mAudioPlayer.start();

        }
        catch (IOException ise)
        {
            mAudioPlayer.reset();
            switchIv.setImageResource(R.drawable.bofang);
            Toast.makeText(this, "加载声音失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reposts itself every 10 ms until removed or the player is not playing. The remaining ms are
     * turned into whole seconds; s
     * holds minutes and m holds seconds. For example, 125000 ms gives 125 s, so s=2, m=5 and the
     * label reads "02:05". 100 minutes or more prints unpadded.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Polling ends on its own once playback stops, whether by pause, stop or completion.
            if (!mAudioPlayer.isPlaying())
            {
                return;
            }
            // Progress is in ms, matching the seek bar's max, which is set to the duration.
            seekBar.setProgress(mAudioPlayer.getCurrentPosition());

            int time = (mAudioPlayer.getDuration() - mAudioPlayer.getCurrentPosition()) / 1000;
            int s = time / 60;
            int m = time - s * 60;

            String restTime;
            if (s < 10 && m < 10)
            {
                restTime = "0" + s + ":0" + m;
            }
            else if (s < 10 && m >= 10)
            {
                restTime = "0" + s + ":" + m;
            }
            else if (s >= 10 && m < 10)
            {
                restTime = s + ":0" + m;
            }
            else
            {
                restTime = s + ":" + m;
            }
            end_time.setText(restTime);
            // The position is saved each tick, so tapping play after a pause resumes here.
            pausePosition = mAudioPlayer.getCurrentPosition();

            uiHandler.postDelayed(progressUpdater, 10);
        }
    };
    /**
     * Created when the activity is constructed on the main thread, so the posted updater runs on
     * the UI thread.
     */
    Handler uiHandler = new Handler();

    private LinearLayout imgTextItem;

    /**
     * 本地配置播放器
     */
    public void prepareVoicePlayer()
    {
        // The voice directory is created when missing; mkdir creates only the last level.
        File voiceDir = new File(ApiUrls.voiceDirectory);
        if (!voiceDir.exists() && !voiceDir.isDirectory())
        {
            voiceDir.mkdir();
        }

        if (!TextUtils.isEmpty(noticeBean.voiceUrl))
        {
            try
            {
                // Reads the same cache path as loadVoice's existence check. The player must not
                // already hold a data source, meaning it is new or reset.
                mAudioPlayer.setDataSource(getRecordPath(noticeBean.voiceUrl));
                mAudioPlayer.prepare();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mAudioPlayer.reset();
                Toast.makeText(this, "加载声音失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The seek bar range is the duration in ms, so seek bar values map directly to player
            // positions.
            seekBar.setMax(mAudioPlayer.getDuration());
            if (mAudioPlayer != null)
            {
                // Total length in the same "mm:ss" form as the progress updater; for example,
                // 65000 ms gives 65 s, shown as "01:05".
                int time = mAudioPlayer.getDuration() / 1000;
                int s = time / 60;
                int m = time - s * 60;

                String restTime;
                if (s < 10 && m < 10)
                {
                    restTime = "0" + s + ":0" + m;
                }
                else if (s < 10 && m >= 10)
                {
                    restTime = "0" + s + ":" + m;
                }
                else if (s >= 10 && m < 10)
                {
                    restTime = s + ":0" + m;
                }
                else
                {
                    restTime = s + ":" + m;
                }
                end_time.setText(restTime);
            }
            else
            {
                Toast.makeText(this, "加载声音失败", Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            // A notice without a voice URL shows a zero length.
            end_time.setText("00:00");
        }
    }

	@Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.editor_btn:
                // When noticeBean.hasNonHttpUrl() is true, images are uploaded first. The returned
                // URLs replace the image list and are checked again with the same method before
                // the recording is uploaded; otherwise the recording upload starts directly.
                loadingView.setVisibility(View.VISIBLE);
                if (noticeBean.hasNonHttpUrl())
                {
                    final TransferClient transferClient = TransferClient.getInstance();
                    transferClient.uploadFiles(noticeBean.getUrls(), new UploadCallback()
                    {

                        @Override
                        public void onSuccess(List<String> results)
                        {
                            // The URL list is emptied and refilled with the upload results,
                            // keeping their order.
                            noticeBean.clearImages();
                            noticeBean.getUrls().addAll(results);
                            if (noticeBean.hasNonHttpUrl())
                            {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(LooknoticeActivity.this, "上传图片失败，返回的不是网络路径!", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // The recording is always taken from the fixed vjd.amr path in the
                                // voice directory.
                                uploadRecording(ApiUrls.voiceDirectory + "vjd.amr");
                            }
                        }

                        @Override
                        public void onFailure(List<String> results, String errorMessage)
                        {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(LooknoticeActivity.this, "上传图片失败，图片不存在或服务器出错!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                {
                    uploadRecording(ApiUrls.voiceDirectory + "vjd.amr");
                }

                break;
            case R.id.switch_iv:

                // Toggles playback. When playing, it stops and removes the poller; pausePosition
                // keeps the last position the poller saved, so the next tap resumes there.
                if (mAudioPlayer.isPlaying())
                {
                    switchIv.setImageResource(R.drawable.bofang);
                    stopPlayback();
                    uiHandler.removeCallbacks(progressUpdater);

                }
                else
                {
                    switchIv.setImageResource(R.drawable.zanting_iv);
                    // If the clip is cached it plays from pausePosition and polling starts. If
                    // not, playAfterDownload makes the download callback start it.
                    File f = new File(getRecordPath(noticeBean.voiceUrl));
                    if (f.exists())
                    {
                        playAudio(getRecordPath(noticeBean.voiceUrl));
                        uiHandler.post(progressUpdater);
                    }
                    else
                    {
                    	playAfterDownload = true;
                    	uploadVoiceFile(noticeBean.voiceUrl);
                    }

                }

                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Polling stops and the position returns to 0, so the next play starts from the beginning.
        uiHandler.removeCallbacks(progressUpdater);
        stopPlayback();
        pausePosition = 0;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mAudioPlayer.isPlaying())
        {
            stopPlayback();
            uiHandler.removeCallbacks(progressUpdater);
        }
        // The updater is removed even when nothing is playing, before the player is released;
        // after release the player must not be used.
        uiHandler.removeCallbacks(progressUpdater);
        mAudioPlayer.release();
        currentInstance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the screen, and the key event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 上传文件 */
    protected void uploadRecording(final String path)
    {
        // If the recording exists and lasts over 2 ms, it is uploaded. The reply supplies the new
        // voiceUrl, the local file is renamed to that URL's cache name, and the notice is sent.
        // Without a recording, the voice fields are cleared and the notice is sent directly.
        if (new File(path).exists())
        {
            // getDuration() is in milliseconds, so this compares against 2 ms. It is read here,
            // because the player is released if the screen is destroyed during the upload.
            final int voiceLong = mAudioPlayer.getDuration();
            if (voiceLong > 2)
            {
                TransferClient.getInstance().uploadImage(path, new UploadCallback2<String>()
                {

                    @Override
                    public void onSuccess(String result)
                    {
                        parseResult(result);
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg)
                    {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(LooknoticeActivity.this, "录音上传失败， 请重新录制", Toast.LENGTH_SHORT).show();
                    }

                    public void parseResult(String result)
                    {

                        try
                        {
                            noticeBean.voiceLong = voiceLong;
                            // The reply must look like {"datas":{"ori_url":...}}; a missing key
                            // throws JSONException, which hides the loading view and shows a
                            // toast.
                            JSONObject data = new JSONObject(result).getJSONObject("datas");
                            String fileUrl = data.getString("ori_url");
                            noticeBean.voiceUrl = fileUrl;
                            String url = data.getString("ori_url");
                            String[] urls = url.split("/");

                            // 重命名本地文件
                            File file = new File(path);
                            if (file.exists())
                            {
                                // For example, an ori_url ending in "x1.amr" turns vjd.amr into
                                // voiceDirectory + "x1.amr.temp". That is the name getRecordPath
                                // produces outside preview mode 1, so the clip is found cached
                                // later.
                                deleteLocalFile(ApiUrls.voiceDirectory + urls[urls.length - 1] + ".temp");
                                file.renameTo(new File(ApiUrls.voiceDirectory + urls[urls.length - 1] + ".temp"));
                            }
                            // 提交公告
                            if (isNewNotice == 0)
                            {
                                // Code 7 makes serviceHandler treat the reply as an update; code 6
                                // below marks a new notice.
                                noticeService.updateNotice(noticeBean, serviceHandler, 7);
                            }
                            else
                            {
                                noticeService.submitNotice(noticeBean, serviceHandler, 6);
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(LooknoticeActivity.this, "录音上传失败， 请重新录制", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
            else
            {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(LooknoticeActivity.this, "录音时间太短，请重新录制或删除录音", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Without a local recording the notice is sent with no voice and zero length.
            noticeBean.voiceUrl = "";
            noticeBean.voiceLong = 0;
            if (isNewNotice == 0)
            {
                noticeService.updateNotice(noticeBean, serviceHandler, 7);
            }
            else
            {
                noticeService.submitNotice(noticeBean, serviceHandler, 6);
            }
        }

    }
}
