/*
 * Screen for composing a new notice or editing an existing one: a title, body text, up to eight
 * pictures in a drag-sortable grid with a caption and goods id per picture, and an optional
 * recorded voice clip that plays manually or automatically. onCreate sets up the title bar and
 * calls initViews, which reads the "isNewNotice" and "noticeBean" extras and wires the grid, the
 * recorder controls and the picker and preview results. The urls, texts and goodIds lists of the
 * shared notice are parallel, so deletes, drags and preview results change them at the same
 * indexes. Publishing runs validateInput, uploads any local pictures, then uploadAndPublish
 * uploads a changed voice clip and asks NoticeHelper to submit or update the notice. The server
 * result comes back to handler as message 6 or 7. recordingState and playingState keep recording
 * and playback from running at the same time.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ApiUrls;
import app.broadcast.NoticeBroadcaster;
import app.broadcast.StorePrefs;
import app.model2.Notice;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.net.result.http.UploadCallback2;
import app.util.DeviceUtils;
import app.util.ImageCompressor;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.DragViewUtils;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.lib.xxbiz.service.NoticeHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.body.NoticeMessage;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNoticeActivity extends BaseActivity2 implements View.OnClickListener, 
				View.OnTouchListener{

	/**
	 * Static because the static adjustGridHeight reads it for its dp-to-pixel margins; it is 0
	 * until initViews sets it.
	 */
	private static float screenDensity;
	/**
	 * Start and latest target positions of the current grid drag, set by the drag listener and
	 * used on drop to reorder the notice lists the same way.
	 */
	private int dragFrom;
	private int dragTo;
	
	/**
	 * Picture list returned by ViewPhotosActivity under request code 5.
	 */
	private ArrayList<PhotoVedioBean> selectedPhotos;

	private DynamicGridView picGrid;
    private PhotoGridAdapter photoAdapter;
	
	private Button previewButton;
	private EditText titleEdit;
	private EditText contentEdit;
	
	private Chronometer recordTimer;
	private ImageView recordButton;
	private ImageView playButton;
	private ImageView deleteVoiceView;
	private TextView publishTypeText;
	
	private NoticeHelper noticeService = null;
	private Notice notice;
	private NoticeBroadcaster noticeManager;
	
	private ConfirmDialog alertDialog = null;
	
	private LinearLayout progressLayout;
	
	/**
	 * 1 means recording or playing is active, 0 means idle; onClick checks each flag before it
	 * toggles the other.
	 */
	private int recordingState = 0;
	private int playingState = 0;
	/**
	 * Working voice file (voiceDirectory plus voiceFileName), built in initViews; recording,
	 * playback, upload and delete all use this one path.
	 */
	private String voicePath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	/**
	 * initViews overwrites this from the "isNewNotice" extra, so a missing extra gives -1, which
	 * counts as creating.
	 */
	private int noticeMode = 1; //0当前是编辑，默认是新建
	private String voiceFileName = "vjd.amr";
	
	/**
	 * Set by the record and delete buttons and reset by loadVoiceDuration; uploadAndPublish
	 * uploads or clears the voice only when it is true.
	 */
	private boolean voiceChanged;
	
	/**
	 * Receives NoticeHelper results: what 7 comes from updateNotice and what 6 from submitNotice,
	 * each carrying an HttpResult under the "result" key.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			HttpResult result = null;
			switch (msg.what) {
			case 7:
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					noticeManager.sendRefreshNotice();
					progressLayout.setVisibility(View.GONE);
					// The preview button opens LooknoticeActivity, so any instance still open is
					// finished before the success dialog shows.
					if (LooknoticeActivity.getCurrentInstance() != null) {
						LooknoticeActivity.getCurrentInstance().finish();
					}
					showSuccessDialog();
				} else {
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(NewNoticeActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 6:
				// On a successful create, the server's "datas" object is also turned into a
				// NoticeMessage and broadcast to all roles of the store.
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					noticeManager.sendRefreshNotice();
					progressLayout.setVisibility(View.GONE);
					showSuccessDialog();
					//推送消息
					try {
						// A missing field lands in the outer catch and a broadcast error in the
						// inner one; neither undoes the success dialog already shown.
						JSONObject data=result.getJson().getJSONObject("datas");
						int notification=data.getInt("notification");
						int notice_id=data.getInt("notice_id");
						String title=data.getString("title");
						String content=data.getString("content");
						NoticeMessage bean=new NoticeMessage();
						bean.setNotification(notification);
						bean.setNoticeId(notice_id);
						bean.setContent(content);
						bean.setTitle(title);
						bean.setStoreId(StorePrefs.getInstance().getStoreId());
						bean.setStoreName(StorePrefs.getInstance().getStoreName());
						try{
							XunXinBizApplication.sendBroadcastBean(
									String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all,
									107, bean.toString());
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(NewNoticeActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen is
	 * alive.
	 */
	private static NewNoticeActivity instance;
	public static NewNoticeActivity getInstance() {
		return instance;
	}
	
	/** 初始化变量**/
    private void initViews() {

    	screenDensity = this.getResources().getDisplayMetrics().density;
    	
    	// Created here so that loadVoiceDuration can prepare it to read the clip length.
    	player = new MediaPlayer();
    	noticeManager = NoticeBroadcaster.getInstance();
    	noticeManager.setContext(this);
    	noticeService = new NoticeHelper(this, handler);
    	notice = new Notice();
    	Intent noticeIntent = getIntent();
    	noticeMode = noticeIntent.getIntExtra("isNewNotice", -1);// 0当前是编辑，默认是新建
    	if(noticeMode==0)
    		notice=(Notice)noticeIntent.getSerializableExtra("noticeBean");
    	
    	picGrid = (DynamicGridView) findViewById(R.id.img_picture_grid);
    	recordTimer = (Chronometer) findViewById(R.id.voice_time);
    	// Registered for a context menu, but this class creates no menu for it.
    	registerForContextMenu(recordTimer);
        
        recordTimer.setText("00:00");
        recordButton = (ImageView) findViewById(R.id.voice_tape);
        recordButton.setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.voice_play);
        playButton.setOnClickListener(this);
        deleteVoiceView = (ImageView) findViewById(R.id.voice_delete);
        deleteVoiceView.setOnClickListener(this);
        publishTypeText = (TextView) findViewById(R.id.voice_fabu);
        publishTypeText.setOnClickListener(this);
        voicePath = ApiUrls.voiceDirectory + voiceFileName;
        
        //设置公告发布类型
        if(notice.voiceAutomatic == 0) {
        	publishTypeText.setText("手动播放");
        } else if(notice.voiceAutomatic == 1) {
        	publishTypeText.setText("自动播放");
        }
        
        previewButton = (Button) findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(this);
        
        contentEdit = (EditText) findViewById(R.id.notice_content_et);
        contentEdit.setOnTouchListener(this);
        
        titleEdit = (EditText) findViewById(R.id.notice_title_et);
        
        progressLayout = this.getLoadingLayout();
        
        // The delete callback removes the picture from the notice lists and then resizes and
        // refreshes the grid.
        photoAdapter = new PhotoGridAdapter(this, notice.getUrls(),
				new PhotoGridAdapter.OnPhotoDeleteListener() {
					@Override
					public void onDelete(int position) {

						// An out-of-range position removes nothing, but the grid is still
						// refreshed.
						if (notice.getUrls() != null && notice.getUrls().size()>position) {
							// When the last picture is removed, the image state is reset through
							// clearImages and the captions are cleared, instead of removing by
							// index.
							if (notice.getUrls().size() == 1) {
								if(notice.getUrls().get(position).length()>0)
								{
									// Paths starting with h or H are treated as remote; only other
									// paths are passed to ImageCompressor.deleteFile to remove the
									// local file.
									if('h'!=notice.getUrls().get(position).charAt(0)&&'H'!=notice.getUrls().get(position).charAt(0))
										ImageCompressor.deleteFile(notice.getUrls().get(position));
								}
								notice.clearImages();
								notice.texts.clear();
							} else {
								if(notice.getUrls().get(position).length()>0)
								{
									if('h'!=notice.getUrls().get(position).charAt(0)&&'H'!=notice.getUrls().get(position).charAt(0))
										ImageCompressor.deleteFile(notice.getUrls().get(position));
								}
								// All three lists drop the same index to stay aligned; deleting
								// position 1 of three leaves two entries in each.
								notice.getUrls().remove(position);
								notice.getTexts().remove(position);
								notice.getGoodIds().remove(position);
							}
						}
						photoAdapter.setPhotos(notice.getUrls());
						adjustGridHeight(picGrid);
						photoAdapter.notifyDataSetChanged();
					}
				});
        
        if(noticeMode==0) {
        	// In edit mode a saved clip is restored from its ".temp" cache into voicePath before
        	// loadVoiceDuration reads its length.
        	if (!TextUtils.isEmpty(notice.voiceUrl)) {// 判断是否有网络路径
				copyVoiceFile(notice.voiceUrl, voicePath);// 从缓存的.temp文件复制录音
			}
        	titleEdit.setText(notice.title);
        	contentEdit.setText(notice.content);
        	photoAdapter.setPhotos(notice.getUrls());
            photoAdapter.addItems(notice.getTexts());
        }
        
        loadVoiceDuration();
        
        Point pt = DeviceUtils.getScreenSize(this);
        int w = pt.x;
        // Tiles are a quarter of the screen width, for example 270 px on a screen 1080 px wide.
        photoAdapter.setImageSize(w/4);
		picGrid.setAdapter(photoAdapter);
        adjustGridHeight(picGrid);
        photoAdapter.notifyDataSetChanged();
		// Moves the dragged entry one adjacent swap at a time in all three lists. For a drag from
		// 0 to 2, it swaps (0,1) then (1,2), so entry 0 ends at 2 and the old entries 1 and 2 move
		// down to 0 and 1.
		picGrid.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				while(dragFrom < dragTo) {
					DragViewUtils.swapItems(notice.urls, dragFrom, dragFrom + 1);
					DragViewUtils.swapItems(notice.texts, dragFrom, dragFrom + 1);
					DragViewUtils.swapItems(notice.getGoodIds(), dragFrom, dragFrom + 1);
					dragFrom++;
				}
				while(dragFrom > dragTo) {
					DragViewUtils.swapItems(notice.urls, dragFrom, dragFrom - 1);
					DragViewUtils.swapItems(notice.texts, dragFrom, dragFrom - 1);
					DragViewUtils.swapItems(notice.getGoodIds(), dragFrom, dragFrom - 1);
					dragFrom--;
				}
				picGrid.stopEditMode();
			}
		});

		picGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				dragFrom = position;
				dragTo = position;
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				dragTo = newPosition;
			}
		});
		
		picGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The last adapter cell is the add cell (clicking it opens the picker), so it
				// can't be dragged.
				if (position < parent.getAdapter().getCount() - 1) {
					picGrid.startEditMode(position);
				}
				return true;
			}
		});
		
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (position < parent.getAdapter().getCount() - 1) {
					ArrayList<PhotoVedioBean> photosList = new ArrayList<PhotoVedioBean>();
					// Entries starting with "http" become remote items and the rest local ones.
					// Captions travel in the failReason field and goods ids in goodsId, so texts
					// and goodIds must be at least as long as urls.
					if (notice.urls.size() > 0) {

						for (int i = 0; i < notice.urls.size(); i++) {
							PhotoVedioBean item;
							if (notice.urls.get(i).startsWith("http")) {
								item = new PhotoVedioBean();
								item.setRemoteUrl(notice.urls.get(i));
							} else {
								item = new PhotoVedioBean();
								item.setLocalPath(notice.urls.get(i));
							}
							item.setFailReason(notice.texts.get(i));
							item.setGoodsId(notice.goodIds.get(i));
							item.setThumbUrl("编辑图文详情");
							photosList.add(item);
						}
						
						Intent intent = new Intent(NewNoticeActivity.this,ViewPhotosActivity.class);
						intent.putExtra("photos_select_index", position);
						intent.putExtra("com", 1);
						Bundle args = new Bundle();
						args.putSerializable("photos_list",photosList);
						intent.putExtras(args);
						// Request code 5; onActivityResult rebuilds the three lists from the
						// edited list that comes back.
						startActivityForResult(intent, 5);
					}

				} else {
					
					// The count includes the add cell, so 9 means eight pictures are already
					// there. With three pictures the count is 4, so MaxPic lets the user pick 5
					// more.
					if(parent.getAdapter().getCount()>=9){
						Toast.makeText(NewNoticeActivity.this, "您最多只能添加8张图片",Toast.LENGTH_SHORT).show();
					}else {
						Intent intent = new Intent(NewNoticeActivity.this,MultiBucketChooserActivity.class);
						intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
						intent.putExtra("key_activity_type", "activity_start_for_result"); 
						intent.putExtra("MaxPic", 9 - parent.getAdapter().getCount());
						intent.putExtra("title", "商品图片");
						intent.putExtra("PhotoZoom", false);
						startActivityForResult(intent, 0);
					}
					
				}
			}
		});
        	
    }
    
    /** 动态设置GridView的高度 */
	public static void adjustGridHeight(DynamicGridView gridView) {

		PhotoGridAdapter grid_adapter = (PhotoGridAdapter) gridView
				.getAdapter();
		if (grid_adapter == null)
			return;
        int totalHeight = 0;
        for (int i = 0; i < grid_adapter.getCount(); i += 3) {
            View listItem = grid_adapter.getView(i, null, gridView);
            // measure(0,0) passes unspecified specs, so each cell reports its natural height.
            listItem.measure(0, 0);
            totalHeight += (listItem.getMeasuredHeight() + (int) (8 * screenDensity + 0.5f));
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = (totalHeight + (int) (12 * screenDensity + 0.5f) );
        gridView.setLayoutParams(params);
    }
	
	/** 删除文件**/
	private void deleteLocalFile(String url) {
  		File file = new File(url);
  		if(file.exists()) {
  			file.delete();
  		}
  	}

	/** 停止播放 **/
	private void stopPlayback() {
		// Only stops the player; startPlayback releases it and creates a new one each time.
		if (player != null) {
			player.stop();
		}
	}

	/** 开始播放 **/
	private void startPlayback(String file_path) {

		// The old player is released so each start uses a fresh prepared player. Looping keeps the
		// clip playing until the play button toggles it off.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(file_path);
			player.prepare();
			player.setLooping(true);
			player.start();
		} catch (IOException e) {
			// If the file can't be prepared, the play state and button go back to idle so the next
			// tap starts over.
			playingState = 0;
			playButton.setSelected(false);
			Toast.makeText(this, "语音异常", Toast.LENGTH_SHORT).show();
		}

	}

	/** 控制播放 **/
	private void controlPlayback(int state) {
		if (state == 1) {
			startPlayback(voicePath);
		} else {
			stopPlayback();
		}
	}

	/** 停止录音 **/
	private void stopRecording() {
		// MediaRecorder.stop throws when nothing valid was recorded, so the exception is caught
		// and the recorder is still reset, released and set to null so the next recording starts
		// clean.
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			recorder.reset();
			recorder.release();
			recorder = null;
		}

	}
	
	/** 释放录音资源 **/
	private void releaseRecorder() {
		if (recorder != null) {
			try {
				recorder.release();
				recorder = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startRecording() {
		try {
			// Any previous recorder is released first. The new AMR-NB recording overwrites
			// voicePath.
			releaseRecorder();
			
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voicePath);
			recorder.prepare();

			recorder.start();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** 控制录制 **/
	private void controlRecording(int state) {
		if (state == 1) {
			startRecording();
		} else {
			stopRecording();
		}
	}
	
	/** 复制文件 **/
	public void copyVoiceFile(String voiceUrl, String targetPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			String[] pathStr = voiceUrl.split("/");
			String filePath = ApiUrls.voiceDirectory+ pathStr[pathStr.length-1] + ".temp";
			File oldfile = new File(filePath);
			if (oldfile.exists()) {
				try (InputStream inStream = new FileInputStream(filePath);
						FileOutputStream fs = new FileOutputStream(targetPath)) {
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				}
			}
		} catch (Exception e) {
			System.out.println("复制语音文件操作出错");
			e.printStackTrace();
		}
	}
	
	/** 加载语音时间 **/
	public void loadVoiceDuration() {

		File sd_file1 = new File(ApiUrls.voiceDirectory);
		// Creates the voice directory when it is missing, so later recording and renames have
		// somewhere to write.
		if (!sd_file1.exists() && !sd_file1.isDirectory()) {
			sd_file1.mkdir();
		}
		voiceChanged = false;
		// Only a notice with a voiceUrl has a clip to measure; otherwise the timer shows 00:00,
		// which later checks treat as having no voice.
		if (!TextUtils.isEmpty(notice.voiceUrl)) {
			
			try {
				player.setDataSource(voicePath);
				player.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "语音异常", Toast.LENGTH_SHORT).show();
			}
			if(player != null){
				// Duration in milliseconds becomes mm:ss. For example, 75000 ms is 75 s, which is
				// 1 min 15 s and shows as "01:15".
				int duration = player.getDuration() / 1000;
		        int min = duration / 60;
		        int sec = duration - min * 60;
		        String timeStr = "00:00";
				if (min < 10 && sec < 10) {
					timeStr = "0" + min + ":0" + sec;
				} else if (min < 10 && sec >= 10) {
					timeStr = "0" + min + ":" + sec;
				} else if (min >= 10 && sec < 10) {
					timeStr = min + ":0" + sec;
				} else {
					timeStr = min + ":" + sec;
				}
				recordTimer.setText(timeStr);
			}else {
				Toast.makeText(this, "加载声音失败",Toast.LENGTH_SHORT).show();
			}
			
		} else {
			recordTimer.setText("00:00");
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. Request 1 replaces one picture, 5 replaces all of them from
		// the preview, and 0 appends new picks.
		switch (resultCode) {
		case RESULT_OK:// 当返回结果为ok时
			
			// Replaces the picture at the adapter's current index with the first returned path. It
			// returns early when no path came back or the index is outside urls.
			if (1 == requestCode){
	        	int adp_index = photoAdapter.getIndex();
	        	ArrayList<String> adp_paths = data.getStringArrayListExtra("android.intent.extra.STREAM");
	        	if (adp_paths == null || adp_paths.size() <= 0 || (notice.getUrls()) == null
	        			|| (notice.getUrls()).size() <= adp_index) {
	    			return;
	    		}
        		if((notice.getUrls()).size() == 1) {
        			if((notice.getUrls().get(0)).length()>0)
	        		{
        				if('h'!=notice.getUrls().get(0).charAt(0)&&'H'!=notice.getUrls().get(0).charAt(0))
        					ImageCompressor.deleteFile(notice.getUrls().get(0));
	        		}
        			notice.clearImages();
        		} else {
        			if((notice.getUrls().get(adp_index)).length()>0)
	        		{
        				if('h'!=notice.getUrls().get(adp_index).charAt(0)&&'H'!=notice.getUrls().get(adp_index).charAt(0))
        					ImageCompressor.deleteFile(notice.getUrls().get(adp_index));
	        		}
        			notice.urls.remove(adp_index);
		        	notice.texts.remove(adp_index);
        		}
        		
	         	// If the single-picture reset emptied the list, the new path is appended;
	         	// otherwise it goes back in at the same index with a blank caption.
	         	if (notice.urls.size() == 0) {
	         		notice.urls.add(adp_paths.get(0));
	         		notice.texts.add(" ");
	         	} else {
	         		notice.urls.add(adp_index, adp_paths.get(0));
	         		notice.texts.add(adp_index, " ");
	         	}
	         
		         photoAdapter.setPhotos(notice.urls);
		         photoAdapter.addItems(notice.texts);
			
			} else if (requestCode == 5) {// 预览返回
				selectedPhotos = (ArrayList<PhotoVedioBean>) data.getSerializableExtra("result");
    			if (selectedPhotos == null || selectedPhotos.size() <= 0) {
    				return;
    			}
				List<String> tempUrls=new ArrayList<String>();
				List<String> tempTexts=new ArrayList<String>();
				List<String> tempGoodIds=new ArrayList<String>();
				for(int i=0;i<selectedPhotos.size();i++)
				{
					// The remote URL is used unless it is exactly empty, in which case the local
					// path is used.
					tempUrls.add(selectedPhotos.get(i).getRemoteUrl().equalsIgnoreCase("")?selectedPhotos.get(i).getLocalPath():selectedPhotos.get(i).getRemoteUrl());
					tempTexts.add(selectedPhotos.get(i).getFailReason());
					tempGoodIds.add(selectedPhotos.get(i).getGoodsId());
				}
				// Lists are cleared and refilled in place, so the same list objects stay in use.
				notice.urls.clear();
				notice.texts.clear();
				notice.goodIds.clear();
				notice.urls.addAll(tempUrls);
				notice.texts.addAll(tempTexts);
				notice.goodIds.addAll(tempGoodIds);

    			photoAdapter.setPhotos(notice.urls);
    			photoAdapter.addItems(notice.texts);
			} else if (0 == requestCode){// 选择图片多选的单选返回
				ArrayList<String> stringArrayListExtra = (ArrayList<String>) data
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (stringArrayListExtra == null) {
					return;
				}
				for (String string : stringArrayListExtra) {
					// Appends each returned path unless it is empty or already in the notice.
					if(!TextUtils.isEmpty(string) && !notice.containsUrl(string)) {
						notice.urls.add(string);
					}
				}
				photoAdapter.setPhotos(notice.urls);
				photoAdapter.addItems(notice.getTexts());
				notice.getGoodIds();
				adjustGridHeight(picGrid);
			} else {
				return;
			}
			
			// Reached only for the three handled request codes; any other code returns earlier
			// without a refresh.
			photoAdapter.notifyDataSetChanged();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_btn: // 预览
			// Before preview, the timer, playback and recording stop and the typed title and
			// content are copied into notice, which is passed with the current mode.
			if (validateInput()) {// 输入验证通过

				recordTimer.stop();
				stopPlayback();
				stopRecording();
				notice.content = contentEdit.getText().toString();
				notice.title = titleEdit.getText().toString();
				Intent lookIntent = new Intent();
				lookIntent.setClass(NewNoticeActivity.this,
						LooknoticeActivity.class);
				lookIntent.putExtra("isPreView", 1);
				lookIntent.putExtra("isNewNotice", noticeMode);
				lookIntent.putExtra("noticeBean", notice);
				startActivity(lookIntent);
			}
			break;
		case R.id.voice_tape://录音
			// Marked as changed even when recording is refused because playback is active.
			voiceChanged = true;
			if (recordingState == 0) {
				if(playingState == 0){
					recordingState = 1;
					recordButton.setSelected(true);
					// The timer base is reset to now so it counts from 00:00; validateInput and
					// uploadAndPublish later read the clip length from this text.
					recordTimer.setBase(SystemClock.elapsedRealtime());//计时器清零
					recordTimer.start();
				} else{
					Toast.makeText(NewNoticeActivity.this, "录音正在播放无法重新录制！", Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				recordingState = 0;
				recordButton.setSelected(false);
				recordTimer.stop();
			}
			controlRecording(recordingState);//录音
			
			break;
		case R.id.voice_play://试听
			if(playingState == 0){
				// Playback is refused while recording or when no working voice file exists;
				// tapping again while playing stops it.
				if (recordingState == 1) {
					Toast.makeText(NewNoticeActivity.this, "正在录音无法播放！", Toast.LENGTH_SHORT).show();
					return;
				}
				//判断是否有语音文件
				File sd_file = new File(voicePath);
				if (!sd_file.exists()) {
					Toast.makeText(NewNoticeActivity.this, "暂无播放录音", Toast.LENGTH_SHORT).show();
					return;
				}
				playingState = 1;
				playButton.setSelected(true);
			}else{
				playingState = 0;
				playButton.setSelected(false);
			}
			controlPlayback(playingState);//播放
			break;
		case R.id.voice_delete://删除
			voiceChanged = true;
			// Deleting is refused while recording or playing. Otherwise the voice fields, the
			// working file and the timer text are all cleared, which later checks read as no
			// voice.
			if(playingState==1 || recordingState==1){
				 Toast.makeText(NewNoticeActivity.this, "正在播放或录音暂时无法删除", Toast.LENGTH_SHORT).show();
				 return;
			}
			//初始化录音文件
			notice.voiceUrl = "";//路径
			notice.voiceLong = 0;//语音时间
			deleteVoiceFile();//清空录音文件
			recordTimer.setText("00:00");//计时器清零
			break;
		case R.id.voice_fabu://发布方式
			// Toggles voiceAutomatic between 0 and 1; any non-zero value goes back to 0.
			if(notice.voiceAutomatic == 0) //手动播放
			{
				notice.voiceAutomatic = 1;//自动播放
				publishTypeText.setText("自动播放");
			} else {
				notice.voiceAutomatic = 0;
				publishTypeText.setText("手动播放");
			}
			break;
		default:
			break;
		}
	}
	
	/** 删除语音文件 **/
	private void deleteVoiceFile() {
		File file = new File(voicePath);
  		if(file.exists()) {
  			file.delete();
  		}
	}
	
	/** 验证输入是否合法 **/
	private Boolean validateInput() {
		String error_hint = null;
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			error_hint = "标题不能为空";
		} else if (TextUtils.isEmpty(contentEdit.getText().toString()) && recordTimer.getText().toString().equals("00:00") && (notice.getUrls() == null || notice.getUrls().size() == 0)) {
			error_hint = "公告内容、语音、图片至少填一种";
		} else {
			if(voiceChanged) {
				if (recordingState == 1) {
					recordingState = 0;
					recordButton.setSelected(false);
					recordTimer.stop();
				}
				stopRecording();//停止录音
				if(!recordTimer.getText().toString().equals("00:00") && new File(voicePath).exists()) {
					String recordTime = recordTimer.getText().toString();
					int minuteNumber = 0;
					String[] m = recordTime.split(":");//mm:ss
					if(TextUtils.isEmpty(m[0])||TextUtils.isEmpty(m[1])){
					    minuteNumber =0;
					}else
					{
					    // Converts mm:ss to seconds; "01:05" gives 65, and "00:02" gives 2, which
					    // is not over 2, so it counts as too short.
					    minuteNumber = Integer.valueOf(m[0]) * 60 + Integer.valueOf(m[1]);
						
					}
					if(minuteNumber > 2){
						notice.voiceUrl = voicePath;
					} else {
						Toast.makeText(NewNoticeActivity.this, "语音太短，请重新录制", Toast.LENGTH_SHORT).show();
					}
				}
			}
			return true;
		}
		Toast.makeText(this, error_hint, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/** 提示退出界面对话框 **/
	private void showExitConfirm(){
	  	final ConfirmDialog dialog = new ConfirmDialog(this,
				"NoticeNewnoticeActivity", 1);
		dialog.setTitle("确定放弃添加公告?");
		dialog.setMessage("");
		ConfirmDialog.DialogButtonListener okListener;
		ConfirmDialog.DialogButtonListener cancelListener;
		okListener = new ConfirmDialog.DialogButtonListener() {// Dialog上的确定按钮监听器
			@Override
			public void onClick() {
				deleteVoiceFile();
				dialog.dismiss();
				finish();
			}
		};
		cancelListener = new ConfirmDialog.DialogButtonListener() {// Dialog上的取消按钮监听器
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		};
		
		dialog.setPositiveButton(okListener, "确定");
		dialog.setNegativeButton(cancelListener, "取消");
		dialog.show();
	}
	
	/** 发布更改成功对话框 **/
	private void showSuccessDialog(){
	  	final ConfirmDialog dialog = new ConfirmDialog(this,
				"NoticeNewnoticeActivity", 1);
		dialog.setTitle("恭喜您编辑公告成功！");
		dialog.setMessage("");
		ConfirmDialog.DialogButtonListener okListener;
		okListener = new ConfirmDialog.DialogButtonListener() {// Dialog上的确定按钮监听器
			@Override
			public void onClick() {
				deleteVoiceFile();
				dialog.dismiss();
				finish();
			}
		};
		
		dialog.setPositiveButton(okListener, "确定");
		dialog.show();
	}

    private void initExtras() {
    
    }

    private void initHooks() {
    
    }
	
	@Override
	protected void onDestroy() {
		// Releases the shared player and clears the static instance so getInstance no longer
		// returns this destroyed screen.
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
		instance = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows the same discard confirmation as the title bar's back button, instead
		// of closing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newnotice_activity);
		// The instance is set before initViews, which installs the listeners that rely on the
		// views and notice it creates.
		instance = this;
		
		TitleBar2 titlebar = getTitleBar();
		titlebar.setTitle("编辑公告", Color.rgb(255, 255, 255));
		// 返回按钮
		titlebar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExitConfirm();
			}
		});
		// 右侧发布按钮
		titlebar.setRightButton("发布", new View.OnClickListener() {
			@Override
			public void onClick(View arg1) {
				MediaUtils.hideKeyboard(NewNoticeActivity.this);
				// Publishing needs validation first. Local pictures are uploaded before anything
				// else, and the notice is sent only when every url is remote.
				if (validateInput()) {
					stopPlayback();
					progressLayout.setVisibility(View.VISIBLE);
					notice.content = contentEdit.getText().toString();
					notice.title = titleEdit.getText().toString();
					if (notice.hasNonHttpUrl()) {
						TransferClient.getInstance().uploadFiles(notice.getUrls(), new UploadCallback() {
							@Override
							public void onSuccess(List<String> uploadedPaths) {
								// Uploaded paths replace the image list. If any returned path is
								// still not remote, publishing stops with a toast.
								notice.clearImages();
								notice.getUrls().addAll(uploadedPaths);
								if (notice.hasNonHttpUrl()) {
									progressLayout.setVisibility(View.GONE);
									Toast.makeText(NewNoticeActivity.this, "上传图片失败，返回的不是网络路径!", Toast.LENGTH_SHORT).show();
								} else {
									uploadAndPublish();
								}
							}

							@Override
							public void onFailure(List<String> failedPaths, String error) {
								progressLayout.setVisibility(View.GONE);
								Toast.makeText(NewNoticeActivity.this, "上传图片失败，图片不存在或服务器出错!", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						uploadAndPublish();
					}
				}
			}
		});
		
		//加载控件的初始化
		initViews();
		initExtras();
		initHooks();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(player!=null){
			player.stop();
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	
	/** touch事件 **/
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// While a finger is on the content field, the parent is told not to intercept touches so
		// the text can scroll; ACTION_UP ends this. Returning false lets the EditText handle the
		// event too.
		if(v.getId() == R.id.notice_content_et){
        	  v.getParent().requestDisallowInterceptTouchEvent(true);
              switch (event.getAction() & MotionEvent.ACTION_MASK){
                  case MotionEvent.ACTION_UP:
                      v.getParent().requestDisallowInterceptTouchEvent(false);
                      break;
              }
		}

		return false;
	}
	
	/**
	 * If the voice did not change, the notice is sent as is. If it changed and the timer shows
	 * 00:00, the voice fields are cleared and the notice is sent. If a changed clip exists and is
	 * over 2 s, it is uploaded first; a shorter clip only shows a toast.
	 */
	protected void uploadAndPublish() {
		
		File sd_file = new File(voicePath);
		
		if(voiceChanged){//录音更换了
		
			if(!recordTimer.getText().toString().equals("00:00")) {//有录音
				if(sd_file.exists()){//判断磁卡语音文件是否存在
					String recordTime = recordTimer.getText().toString();
					int minuteNumber = 0;
					String[] m = recordTime.split(":");//mm:ss
					if(TextUtils.isEmpty(m[0])||TextUtils.isEmpty(m[1])){
						minuteNumber =0;
					}else{
						minuteNumber = Integer.valueOf(m[0]) * 60 + Integer.valueOf(m[1]);
					}
					
					if(minuteNumber>2){
						TransferClient.getInstance().uploadImage(voicePath, new UploadCallback2() {
							
							@Override
							public void onFailure(Throwable error, String content) {
								progressLayout.setVisibility(View.GONE);
								Toast.makeText(NewNoticeActivity.this, "录音上传失败， 请重新录制", Toast.LENGTH_SHORT).show();
							}


							@Override
							public void onSuccess(Object responseBody) {
								// The upload response is a JSON string with the server path under
								// datas.ori_url.
								onUploadSuccess((String)responseBody);
							}
							
							public void onUploadSuccess(String responseBody){
								try {
									String recordTime = recordTimer.getText().toString();
									String[] m = recordTime.split(":");
									int minuteNumber = Integer.valueOf(m[0]) * 60 + Integer.valueOf(m[1]);
									// voiceLong is stored in seconds, parsed from the timer text
									// the same way as above.
									notice.voiceLong = minuteNumber;
									
									JSONObject jsonObj = new JSONObject(responseBody);//接收后台返回的数据
									JSONObject datas = jsonObj.getJSONObject("datas");//获取datas对象
									String media_serverPath = datas.getString("ori_url");
									notice.voiceUrl = media_serverPath; //下行路径

									String[] pathStr = datas.getString("ori_url").split("/");
									File voicefile = new File(voicePath);
							  		if(voicefile.exists()) {
							  			// The working file is renamed to the ".temp" cache name
							  			// that copyVoiceFile looks for, so a later edit can reuse
							  			// it. Any older cache with that name is deleted first.
							  			deleteLocalFile(ApiUrls.voiceDirectory + pathStr[pathStr.length-1] + ".temp");//先删除
							  			voicefile.renameTo(new File(ApiUrls.voiceDirectory + pathStr[pathStr.length-1] + ".temp"));//再更名
							  		}
							  		
									// Edit mode updates with message code 7 and create mode
									// submits with 6, matching the handler's cases.
									if(noticeMode==0) { //0当前是编辑，默认是新建
										noticeService.updateNotice(notice, handler, 7); 
									} else {
										noticeService.submitNotice(notice, handler, 6); 
									}

								} catch (JSONException e) {
									e.printStackTrace();
									progressLayout.setVisibility(View.GONE);
									Toast.makeText(NewNoticeActivity.this, "录音上传失败， 请重新录制", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						progressLayout.setVisibility(View.GONE);
						Toast.makeText(NewNoticeActivity.this, "录音时间太短，请重新录制或删除录音", Toast.LENGTH_SHORT).show();
					}
				}
			}else
			{//无录音
				// A changed voice with the timer at 00:00 means the clip was deleted, so the
				// server notice is sent with no voice.
				notice.voiceUrl="";
				notice.voiceLong = 0;
				if(noticeMode==0) { //0当前是编辑，默认是新建
					noticeService.updateNotice(notice, handler, 7); 
				} else {
					noticeService.submitNotice(notice, handler, 6); 
				}
			}
		}else{//录音无改变
			// An unchanged voice keeps the voiceUrl and voiceLong the notice already has.
			if(noticeMode==0) { //0当前是编辑，默认是新建
				noticeService.updateNotice(notice, handler, 7); 
			} else {
				noticeService.submitNotice(notice, handler, 6); 
			}
		}	
	}

}
