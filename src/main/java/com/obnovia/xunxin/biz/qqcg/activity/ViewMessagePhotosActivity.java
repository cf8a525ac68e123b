/*
 * Shows the chat message photos passed in the launch extras as swipeable pages, with a
 * "current/total" counter and, in image mode, a save button that copies the current photo into the
 * device pictures folder. Each page loads its image through ImageLoader. Received messages use the
 * remote URL, and the others use the local file. For type 3 messages, once the preview is shown,
 * the local video is opened or a download is started. A download request goes from a background
 * waiting thread to messageHandler, then to attachLoader and ChatFileManager, whose
 * PhotoLoadListener updates that page's progress layout. currentIndex is written by the page
 * listener and read by the save button, and loaderMap is keyed by page position.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.images.PhotoView;
import com.obnovia.lib.view.images.PhotoViewAttacher;
import com.obnovia.lib.view.images.ViewPages;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.upload.UploadListener;
import com.obnovia.srv.im.upload.UploadTask;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.download.ChatFileManager;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.util.DeviceUtils;
import app.util.LogUtil;
import app.util.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ViewMessagePhotosActivity extends BaseActivity2
{
	private Context context = null;

	private RelativeLayout viewContainer = null;

	private ViewPages viewPager = null;

	private ArrayList<ImMessage> photoList = null;

	private PhotoPagerAdapter pagerAdapter = null;

	/**
	 * Static and set from the list size in onCreate; it is the denominator of the page counter.
	 */
	private static int photoCount = 0;

	private TextView infoText = null;

	/**
	 * Static flag shared by every loader thread: each one sleeps while it is -1, and onDestroy
	 * sets it back to 0.
	 */
	private static int loadState = 0;

	/**
	 * -1 means no page has been chosen yet, so setupPager takes the start page from the intent.
	 */
	private int currentIndex = -1;

	private TitleBar2 titleBar = null;

	private LayoutInflater inflater = null;

	/**
	 * One download listener per page position, so a page that is rebuilt reuses its listener
	 * instead of starting another download.
	 */
	private SparseArray<PhotoLoadListener> loaderMap = new SparseArray<PhotoLoadListener>();

	private ConfirmDialog loadingDialog = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewphotos);
		LogUtil.info("ViewPhotosActivity onCreate...");
		context = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Bundle bundle = getIntent().getExtras();
		photoList = bundle.getParcelableArrayList("photos_list");
		if (photoList != null)
			photoCount = photoList.size();	
		titleBar = getTitleBar();
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewMessagePhotosActivity.this.finish();
			}
		});
		// The default of 11 gives image mode with a save button; any other value only sets the
		// video title.
		int key = bundle.getInt("key_bucket_type", 11);
		if (key == 11)
		{
			titleBar.setTitle("浏览图片", Color.rgb(255, 255, 255));
			titleBar.setRightButton("保存", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String text = "图片保存失败，请稍后重试。";
					// The bounds check also covers the initial -1 and an empty list, which fall
					// through to the failure toast.
					if (currentIndex >= 0 && currentIndex < photoList.size())
					{
						ImMessage message = photoList.get(currentIndex);
						if (message != null)
						{
							File file = null;
							// Prefers the message's local file and falls back to ImageLoader's
							// disk cache entry for the remote URL; if both give nothing, file
							// stays null and the failure text is kept.
							if (isFileExists(message.getLocalPath()))
								file = new File(message.getLocalPath());
							else
								file = ImageLoader.getInstance().getDiscCache().get(message.getRemoteUrl());
							if (file != null)
							{
								// The file name comes from the current time to the second, using a
								// 24-hour clock ("HH").
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
								String time = sdf.format(new Date());
								String path = DeviceUtils.getPicturesPath() + File.separator + "图库";
								File target = new File(path + File.separator + time + ".jpg");
								DeviceUtils.copyFile(file, target, true);
								// The success text is set once the copy call has returned.
								text = "图片已保存至:" + path + " 文件夹";
							}
						}
					}
					Toast.makeText(ViewMessagePhotosActivity.this, text, Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			titleBar.setTitle("浏览视频", Color.rgb(255, 255, 255));
		}
		RelativeLayout imageContainer = (RelativeLayout) findViewById(R.id.image_container);
		viewContainer = (RelativeLayout) this.findViewById(R.id.view_container);
		viewPager = new ViewPages(this);
		// Index 0 puts the pager beneath the container's other children.
		imageContainer.addView(viewPager, 0);
		infoText = (TextView) this.findViewById(R.id.text_info);
		// Keeps the counter text drawn above the rest of the view container.
		viewContainer.bringChildToFront(infoText);	
		setupPager();
	}

	/**
	 * Returns false for a null or empty path as well as for a path with no file.
	 */
	private boolean isFileExists(String path)
	{
		if (TextUtils.isEmpty(path))
			return false;
		File file = new File(path);
		if (!file.exists())
			return false;
		return true;
	}

	/**
	 * Sleeps in 500 ms steps while loadState is -1; an interrupt is only printed and the loop
	 * continues. The arguments are then packed into a LoadRequest and posted as message 1, so
	 * attachLoader runs on the handler's thread and not this one.
	 */
	private void loadPhotoAsync(final LinearLayout layout, final String sessionId, final String remoteUrl,final PhotoView photoView, final int index)
	{
		// Waits on a background thread, then hands the request to the UI thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (loadState == -1)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				LoadRequest request = new LoadRequest();
				request.layout = layout;
				request.photoKey = sessionId;
				request.photoUrl = remoteUrl;
				request.photoView = photoView;
				request.index = index;
				Message msg = messageHandler.obtainMessage();
				msg.what = 1;
				msg.obj = request;
				messageHandler.sendMessage(msg);
			}
		}).start();
	}

	private void showPageIndex(int index)
	{
		// Index is zero-based, so index 0 of 5 photos shows "1/5".
		String info = (index + 1) + "/" + photoCount;
		infoText.setText(info);
	}

	private void setupPager()
	{
		pagerAdapter = new PhotoPagerAdapter();
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(pagerAdapter);
		if (currentIndex == -1)
			currentIndex = getIntent().getIntExtra("photos_select_index", 0);
		viewPager.setCurrentItem(currentIndex);
		showPageIndex(currentIndex);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int index)
		{
			// Reads the index back from the pager rather than using the callback argument, then
			// refreshes the counter.
			currentIndex = viewPager.getCurrentItem();
			LogUtil.infoWithTag("ViewPhotosActivity", "pageListener:onPageSelected:" + index + "|" + currentIndex);
			showPageIndex(currentIndex);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		viewPager.clearAnimation();
		viewPager.destroyDrawingCache();
		viewPager.removeAllViews();
		if (loadingDialog != null)
		{
			if (loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
		// Resets the shared static flag so loaders in a later instance do not wait.
		loadState = 0;
		context = null;
	}
	
	/**
	 * Holds the loading layout only weakly, so this listener, kept in loaderMap and passed to the
	 * download manager, does not keep a removed page view reachable.
	 */
	private class PhotoLoadListener implements UploadListener
	{
		private WeakReference<LinearLayout> layoutRef;
		private int position = -1;

		public PhotoLoadListener(LinearLayout layout)
		{
			layoutRef = new WeakReference<LinearLayout>(layout);
		}

		/**
		 * Called when a page is rebuilt, so progress goes to the new layout.
		 */
		public void setLayout(LinearLayout layout)
		{
			layoutRef = new WeakReference<LinearLayout>(layout);
		}

		@Override
		public void onStart(UploadTask task)
		{
			// Hides the progress layout at start; for a type 3 task it opens the local video and
			// closes the activity.
			LinearLayout layout = layoutRef.get();
			if (layout != null)
				layout.setVisibility(View.GONE);
			if (context != null && task.getType() == 3)
			{
				MediaUtils.openVideoFile(context, task.getLocalPath());
				ViewMessagePhotosActivity.this.finish();
			}
		}

		@Override
		public void onProgress(UploadTask task, long current, long total)
		{
			LogUtil.infoWithTag("ViewPhotosActivity", "onProcessing:" + position + "|" + current + "/" + total);
			// Skips updates with a negative current or a total of zero or less, which also avoids
			// dividing by zero.
			if (current >= 0 && total > 0){
				// For example, 512 of 2048 bytes gives 0.25.
				float progress = (float) (current / (1.0f * total));
				LinearLayout layout = layoutRef.get();
				if (layout != null)
				{
					if (layout.getVisibility() != View.VISIBLE)
						layout.setVisibility(View.VISIBLE);
					ProgressBar bar = (ProgressBar) layout.findViewById(R.id.loading_progressbar);
					TextView text = (TextView) layout.findViewById(R.id.loading_txt);
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(2);
					// The label keeps up to two decimals while the bar gets a whole number: 1 of 3
					// gives "33.33%" and a bar value of 33.
					String result = numberFormat.format(progress * 100);
					numberFormat.setMaximumFractionDigits(0);
					bar.setProgress(Integer.parseInt(numberFormat.format(progress * 100)));
					text.setText(result + "%");
				}
			}else{
				LogUtil.infoWithTag("ViewPhotosActivity", "onProcessing:数据不合法，不做更新");
			}
		}

		@Override
		public void onComplete(UploadTask task, String path)
		{
			
		}

		@Override
		public void onError(UploadTask task, Throwable t, String strMsg)
		{
			LogUtil.infoWithTag("ViewPhotosActivity", "onFailure:" + position + "|" + strMsg);
			// Shows a short failure toast and hides the progress layout.
			Toast.makeText(ViewMessagePhotosActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			LinearLayout layout = layoutRef.get();
			if (layout != null)
				layout.setVisibility(View.GONE);
		}

		/**
		 * Only the position is stored, and it is used in the log lines.
		 */
		public void bind(String sessionId, String photoUrl, int position)
		{
			this.position = position;
		}
	}
	
	/**
	 * Each page inflates the downloading layout, places a PhotoView inside its frame and returns
	 * the inflated root as the page key.
	 */
	public class PhotoPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			if (photoList != null)
				return photoList.size();
			else
				return 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			LogUtil.logWithTag("ViewPhotosActivity", "SamplePagerAdapter instantiateItem:" + position);
			final PhotoView photoView = new PhotoView(container.getContext());
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
			{
				@Override
				public void onViewTap(View view, float x, float y)
				{
					// A single tap toggles the title bar.
					if (titleBar.isShowing())
						titleBar.hide();
					else
						titleBar.show();
				}
			});
			photoView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (titleBar.isShowing())
						titleBar.hide();
					else
						titleBar.show();
					// Returning false leaves the long click unconsumed after toggling the title
					// bar.
					return false;
				}
			});
			View layout = inflater.inflate(R.layout.view_photo_downloading, container, false);
			final LinearLayout loadingLine = (LinearLayout) layout.findViewById(R.id.loading_line);
			FrameLayout frame = (FrameLayout) layout.findViewById(R.id.container);
			container.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			final ImMessage message = photoList.get(position);
			frame.addView(photoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Direction 0 loads from the network: the display URL, or the full remote URL for type 1.
			// Any other direction loads the local file.
			if (message.getDirection() == 0)
			{
				String remoteUrl = message.getDisplayUrl();
				if (message.getType() == 1)
					remoteUrl = message.getRemoteUrl();
				ImageLoader.getInstance().displayImage(remoteUrl, photoView,
						XunXinBizApplication.getInstance().goodsImageOptions,
						new SimpleImageLoadingListener()
						{
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
							{
								// Only type 3 messages act once the image is shown: an existing
								// local file is opened as a video and the activity closes.
								// Otherwise, when there is a remote URL, the title bar is hidden
								// and a download is queued for this page's loading line.
								if (message.getType() == 3)
								{
									if (isFileExists(message.getLocalPath()))
									{
										MediaUtils.openVideoFile(context, message.getLocalPath());
										ViewMessagePhotosActivity.this.finish();
									}
									else if (!TextUtils.isEmpty(message.getRemoteUrl()))
									{
										if (titleBar.isShowing())
											titleBar.hide();
										loadPhotoAsync(loadingLine, message.getSessionId(), message.getRemoteUrl(), photoView,
												position);
									}
								}
							}
						});
			}
			else
			{
				// Local images are passed to ImageLoader as a file URI built from the stored path.
				ImageLoader.getInstance().displayImage("file:///" + message.getLocalPath(), photoView,
						XunXinBizApplication.getInstance().goodsImageOptions, null);
			}
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the root view that instantiateItem returned, which is also why
			// isViewFromObject can compare by identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o)
		{
			return view == o;
		}
	}

	/**
	 * Carries loadPhotoAsync's arguments from the background thread to the handler.
	 */
	private class LoadRequest
	{
		public LinearLayout layout;
		public String photoKey;
		public String photoUrl;
		public PhotoView photoView;
		public int index;
	}

	/**
	 * Created with the activity, so its messages are handled on the thread that built the
	 * activity.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// 1 is the only message kind posted here.
			if (msg.what == 1)
			{
				LoadRequest request = (LoadRequest) msg.obj;
				attachLoader(request.layout, request.photoKey, request.photoUrl, request.photoView, request.index);
			}
		}
	};

	private void attachLoader(LinearLayout layout, String photoKey, String photoUrl, PhotoView photoView, int index)
	{
		// For a position already in the map, only the layout is swapped and no second download
		// starts. Otherwise a new listener is stored and the download begins.
		PhotoLoadListener listener = loaderMap.get(index);
		if (listener != null)
			listener.setLayout(layout);
		else
		{
			listener = new PhotoLoadListener(layout);
			listener.bind(photoKey, photoUrl, index);
			loaderMap.put(index, listener);
			ChatFileManager.getInstance().downloadFile(photoKey, listener);
		}
	}

}
