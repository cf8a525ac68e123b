/*
 * Screen for creating or editing one area: an image, a name and up to six labels. onCreate picks a
 * layout and color theme from the "pos" extra and, when "open_type" is 1, fills the views from the
 * Area passed in the intent; otherwise it starts from a new Area. Pickers opened for the image and
 * for each label report back through onActivityResult, which updates areaBean and the labels array
 * and marks the form as changed. The 完成 button hands off to SaveClickListener, whose AreaHttp
 * request reports to ResultHandler, which stores the area in AreaDao, broadcasts a refresh and
 * closes the screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.model2.Area;
import app.db.dao.AreaDao;
import app.net.AreaHttp;
import app.net.result.HttpResult;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are package-private because SaveClickListener, ImageUploadListener and
 * ImageUploadCallback read and write them directly: areaBean, labels, handler, loadingLayout,
 * context and pendingPath.
 */
public class GoodsZhuanquAddActivity extends BaseActivity2 {

	private TitleBar2 titleBar;
	private TextView label1View;
	private TextView label2View;
	private TextView label3View;
	private TextView label4View;
	private TextView label5View;
	private TextView label6View;
	private TextView areaNameView;
	private RelativeLayout labelButton;
	private RelativeLayout deleteButton;

	private RelativeLayout titleArea;
	private ImageView imageView;
	/**
	 * Set to true by any picker result that comes back with RESULT_OK, even if nothing actually
	 * changed; while true, leaving by the back button or the back key asks for confirmation first.
	 */
	private boolean isChecked;
	/**
	 * 0 when adding and 1 when editing, read from the "open_type" extra. Only 1 loads an existing
	 * Area, and ResultHandler takes the server's new area_id only when this is 0.
	 */
	private int openType;
	View loadingLayout;
	Context context = null;
	/**
	 * The area being built or edited; replaced by the intent's Area when editing. Its areaFigure
	 * holds either a local file path or an http URL, and the code tells the two apart by looking
	 * for "http".
	 */
	Area areaBean = null;
	/**
	 * Image path recorded by SaveClickListener just before any upload. The upload callback
	 * overwrites areaFigure with the remote URL for the request, and ResultHandler puts this value
	 * back before saving to AreaDao, so the local record keeps the path held when saving began.
	 */
	String pendingPath = null;
	/**
	 * UPDATED_ICON is the image picker's request code; the other three are the Message.what values
	 * that AreaHttp results arrive under in ResultHandler.
	 */
	final static int UPDATED_ICON = 0;
	final static int ADD_RESULT = 1;
	final static int EDIT_RESULT = 2;
	final static int DEL_RESULT = 3;
	/**
	 * One slot per label button; a set slot is a JSON string with type, word and murl, and null
	 * means no label. SaveClickListener.saveArea copies the array into the Area.
	 */
	String[] labels = new String[6];
	/**
	 * Passed to every AreaHttp call as the target for its result.
	 */
	ResultHandler handler = new ResultHandler(this);

	/**
	 * 处理专区创建、修改和删除请求的结果
	 */
	static class ResultHandler extends Handler {
		/**
		 * Weak, so a result arriving after the activity has been collected is dropped instead of
		 * keeping the activity alive.
		 */
		WeakReference<GoodsZhuanquAddActivity> activityRef;

		ResultHandler(GoodsZhuanquAddActivity activity) {
			activityRef = new WeakReference<GoodsZhuanquAddActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			GoodsZhuanquAddActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case ADD_RESULT: {
				Bundle b = msg.getData();
				// The response is read as a serializable HttpResult from the "result" entry of the
				// message data.
				HttpResult httpResult = (HttpResult) b.getSerializable("result");
				if (httpResult.isSuccess()) {
					JSONObject jsonObject = httpResult.getJson();
					JSONObject json = null;
					try {
						json = jsonObject.getJSONObject("datas");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// Only a new area takes its id from the response's datas.area_id; an
						// edited area keeps the id it came with. A non-numeric id is logged and
						// the id is left unchanged.
						if (activity.openType == 0)
							activity.areaBean.areaId = Integer.valueOf(json.getString("area_id"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Undo the upload's swap to the remote URL so the local record keeps the path
					// held when saving began.
					activity.areaBean.areaFigure = activity.pendingPath;

					// After storing, the refresh broadcast lets listeners reload the area list,
					// the screen closes, and a broadcast bean with code 200 and "专区" goes out for
					// the current store id to all roles.
					AreaDao.getInstance().updateArea(activity.areaBean);
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu");
					activity.sendBroadcast(intent);
					activity.loadingLayout.setVisibility(View.GONE);
					activity.finish();
					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 200, "专区");
				} else {
					// A failed create keeps the screen open with the user's input; failed edits
					// and deletes close it instead.
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "创建专区失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case EDIT_RESULT: {
				Bundle b = msg.getData();
				HttpResult httpResult = (HttpResult) b.getSerializable("result");
				if (httpResult.isSuccess()) {
					activity.areaBean.areaFigure = activity.pendingPath;
					AreaDao.getInstance().updateArea(activity.areaBean);
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu");
					activity.sendBroadcast(intent);
					activity.loadingLayout.setVisibility(View.GONE);
					activity.finish();
					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 200, "专区");
				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "修改专区失败，网络连接或服务器出错", Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				break;
			}
			case DEL_RESULT: {
				Bundle b = msg.getData();
				HttpResult httpResult = (HttpResult) b.getSerializable("result");
				if (httpResult.isSuccess()) {
					// The local record is removed by the same id that was sent to the server.
					AreaDao.getInstance().deleteArea(String.valueOf(activity.areaBean.areaId));
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu");
					activity.sendBroadcast(intent);
					activity.loadingLayout.setVisibility(View.GONE);
					activity.finish();
					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 200, "专区");
				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "删除专区失败，网络连接或服务器出错", Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Nine themes indexed by "pos", repeating from the tenth area on; colorIds uses the same index.
	 */
	private int[] backgroundIds = { R.drawable.store_zhuanqu1, R.drawable.store_zhuanqu2, R.drawable.store_zhuanqu3,
			R.drawable.store_zhuanqu4, R.drawable.store_zhuanqu5, R.drawable.store_zhuanqu6, R.drawable.store_zhuanqu7,
			R.drawable.store_zhuanqu8, R.drawable.store_zhuanqu9, };

	/**
	 * Color resources, resolved to actual colors with getResources().getColor in onCreate.
	 */
	private int[] colorIds = { R.color.storearea_color1, R.color.storearea_color2, R.color.storearea_color3,
			R.color.storearea_color4, R.color.storearea_color5, R.color.storearea_color6, R.color.storearea_color7,
			R.color.storearea_color8, R.color.storearea_color9, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pos only chooses the look: even values use the first layout, odd values the second, and
		// pos % 9 picks the background and the name color. For pos 10 that gives the first layout
		// with store_zhuanqu2 and storearea_color2.
		int pos = getIntent().getIntExtra("pos", 0);
		context = this;
		if (pos % 2 == 0) {
			setContentView(R.layout.goods_zhuanqu_add_activity);
		} else {
			setContentView(R.layout.goods_zhuanqu_add2_activity);
		}

		titleBar = getTitleBar();
		areaBean = new Area();
		isChecked = false;
		titleArea = (RelativeLayout) findViewById(R.id.area_title);
		titleArea.setBackgroundResource(backgroundIds[pos % backgroundIds.length]);
		loadingLayout = findViewById(R.id.loading_layout);
		imageView = (ImageView) findViewById(R.id.img);
		areaNameView = (TextView) findViewById(R.id.area_name);
		areaNameView.setTextColor(getResources().getColor(colorIds[pos % colorIds.length]));
		label1View = (TextView) findViewById(R.id.label_1);
		label2View = (TextView) findViewById(R.id.label_2);
		label3View = (TextView) findViewById(R.id.label_3);
		label4View = (TextView) findViewById(R.id.label_4);
		label5View = (TextView) findViewById(R.id.label_5);
		label6View = (TextView) findViewById(R.id.label_6);

		deleteButton = (RelativeLayout) findViewById(R.id.area_delete);
		// Hidden by default; only edit mode shows it.
		deleteButton.setVisibility(View.GONE);

		Intent intent = getIntent();
		openType = intent.getIntExtra("open_type", 0);
		if (openType == 1) {
			areaBean = (Area) intent.getSerializableExtra("areaBean");
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete result arrives in ResultHandler as DEL_RESULT.
					new AreaHttp(context, handler, DEL_RESULT).deleteArea(String.valueOf(areaBean.areaId));
				}
			});
			List<String> labelList = new ArrayList<String>();
			// If the stored labels can't be parsed, labelList stays an empty list and every label
			// view keeps its layout text.
			try {
				labelList = areaBean.getLabelList();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A figure containing "http" is loaded as a URL; anything else is treated as a local
			// path and wrapped as a file URI for ImageLoader.
			if (areaBean.areaFigure.contains("http")) {
				ImageLoader.getInstance().displayImage(areaBean.areaFigure, imageView,
						XunXinBizApplication.getInstance().goodsImageOptions);
			} else {
				String imageUri = ImageDownloader.Scheme.FILE.wrap(areaBean.areaFigure);
				ImageLoader.getInstance().displayImage(imageUri, imageView,
						XunXinBizApplication.getInstance().goodsImageOptions);
			}
			areaNameView.setText(areaBean.areaName);
			// When the name view holds spannable text, the cursor moves to its end so typing
			// continues after the existing name.
			CharSequence spanText = areaNameView.getText();
			if (spanText instanceof Spannable) {
				Selection.setSelection((Spannable) spanText, spanText.length());
			}
			// Each of the six positions shows its label's word and keeps the label's JSON in
			// labels; a missing or "null" entry shows 未定义 and leaves the slot null. All positions
			// share one catch, so one malformed entry leaves the positions after it unfilled.
			if (labelList != null && labelList.size() > 0) {
				try {
					if (labelList.size() > 0 && labelList.get(0).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(0).toString());
						String word = jsonObject.get("word").toString();
						label1View.setText(word);
						labels[0] = labelList.get(0).toString();
					} else {
						label1View.setText("未定义");
					}
					if (labelList.size() > 1 && labelList.get(1).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(1).toString());
						String word = jsonObject.get("word").toString();
						label2View.setText(word);
						labels[1] = labelList.get(1).toString();
					} else {
						label2View.setText("未定义");
					}
					if (labelList.size() > 2 && labelList.get(2).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(2).toString());
						String word = jsonObject.get("word").toString();
						label3View.setText(word);
						labels[2] = labelList.get(2).toString();
					} else {
						label3View.setText("未定义");
					}
					if (labelList.size() > 3 && labelList.get(3).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(3).toString());
						String word = jsonObject.get("word").toString();
						label4View.setText(word);
						labels[3] = labelList.get(3).toString();
					} else {
						label4View.setText("未定义");
					}
					if (labelList.size() > 4 && labelList.get(4).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(4).toString());
						String word = jsonObject.get("word").toString();
						label5View.setText(word);
						labels[4] = labelList.get(4).toString();
					} else {
						label5View.setText("未定义");
					}
					if (labelList.size() > 5 && labelList.get(5).toString() != "null") {
						JSONObject jsonObject = new JSONObject(labelList.get(5).toString());
						String word = jsonObject.get("word").toString();
						label6View.setText(word);
						labels[5] = labelList.get(5).toString();
					} else {
						label6View.setText("未定义");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		int[] ids = { R.id.label_1_bt, R.id.label_2_bt, R.id.label_3_bt, R.id.label_4_bt, R.id.label_5_bt,
				R.id.label_6_bt, };

		for (int i = 0; i < ids.length; i++) {
			labelButton = (RelativeLayout) findViewById(ids[i]);
			// The tag holds the button's index, and the request code is index + 2: button 0
			// reports as 2 and button 5 as 7, which onActivityResult maps back to labels[0]
			// through labels[5].
			labelButton.setTag(i);
			labelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SelectZhuanquActivity.class);
					// The slot's current JSON is sent as "label_obj" only when that slot is set.
					if (!TextUtils.isEmpty(labels[(int) v.getTag()]))
						intent.putExtra("label_obj", labels[(int) v.getTag()]);
					((Activity) context).startActivityForResult(intent, (int) v.getTag() + 2);
				}
			});
		}
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no image yet, a tap opens the single-image picker; otherwise it opens the
				// viewer on the current image, whose result comes back as request code 8.
				if (TextUtils.isEmpty(areaBean.areaFigure)) {
					Intent intent = new Intent(context, MultiBucketChooserActivity.class);
					intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
					intent.putExtra("key_activity_type", "activity_start_for_result");
					intent.putExtra("MaxPic", 1);
					intent.putExtra("PhotoZoom", true);
					intent.putExtra("title", "专区图片");
					((Activity) context).startActivityForResult(intent, UPDATED_ICON);
				} else {
					List<PhotoVedioBean> photoVedios = new ArrayList<PhotoVedioBean>();
					PhotoVedioBean photoVedioBean;
					if (areaBean.areaFigure.startsWith("http")) {
						photoVedioBean = new PhotoVedioBean();
						photoVedioBean.setRemoteUrl(areaBean.areaFigure);
					} else {
						photoVedioBean = new PhotoVedioBean();
						photoVedioBean.setLocalPath(areaBean.areaFigure);
					}
					photoVedioBean.setThumbUrl("编辑图片");
					photoVedios.add(photoVedioBean);
					Intent intent = new Intent(context, ViewPhotosActivity.class);
					intent.putExtra("photos_select_index", 0);
					Bundle bundle = new Bundle();
					bundle.putSerializable("photos_list", (Serializable) photoVedios);
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 8);
				}
			}
		});
		// A long press always opens the picker. Returning true consumes the press, so the click
		// listener does not also run when the finger lifts.
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(context, MultiBucketChooserActivity.class);
				intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
				intent.putExtra("key_activity_type", "activity_start_for_result");
				intent.putExtra("MaxPic", 1);
				intent.putExtra("PhotoZoom", true);
				intent.putExtra("title", "专区图片");
				((Activity) context).startActivityForResult(intent, UPDATED_ICON);
				return true;
			}
		});
		// Both modes give the back button the same behavior; only the title differs.
		if (openType == 0) {
			titleBar.setTitle("新增专区", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
				public void onClick(View v) {
					if (isChecked)
						showDiscardDialog();
					else
						finish();
				}
			});
		} else {
			titleBar.setTitle("编辑专区", Color.rgb(255, 255, 255));
			titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
				public void onClick(View v) {
					if (isChecked)
						showDiscardDialog();
					else
						finish();
				}
			});
		}
		// Saving runs through SaveClickListener, which validates, uploads the image when needed
		// and sends the create or edit request.
		titleBar.setRightButton(" 完成   ", new SaveClickListener(this));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results change nothing; any successful one marks the form as changed before
		// its request code is examined.
		if (resultCode == RESULT_OK) {
			isChecked = true;
			TextView labelViewNow = null;
			switch (requestCode) {
			case 0: {
				ArrayList<String> pathList = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (pathList != null) {
					// Only the first returned path is used, matching the MaxPic of 1 the picker
					// was opened with.
					String path = pathList.get(0);

					if (!TextUtils.isEmpty(path)) {
						ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView,
								XunXinBizApplication.getInstance().goodsImageOptions);

						areaBean.areaFigure = path;
					}
				}
				return;
			}
			case 2: {
				int type = data.getIntExtra("type", -1);
				// A type of -1, which is also the default when the extra is missing, clears the
				// label: the slot becomes null and the break leads to 未定义 on the view. Any other
				// type stores a new JSON label and returns early.
				if (type == -1) {
					labels[0] = null;
					labelViewNow = label1View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label1View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[0] = labelObj.toString();
					return;
				}
				break;
			}
			// Cases 3 to 7 repeat case 2 for labels[1] to labels[5] and label2View to label6View.
			case 3: {
				int type = data.getIntExtra("type", -1);
				if (type == -1) {
					labels[1] = null;
					labelViewNow = label2View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label2View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[1] = labelObj.toString();

					return;
				}
				break;
			}
			case 4: {
				int type = data.getIntExtra("type", -1);
				if (type == -1) {
					labels[2] = null;
					labelViewNow = label3View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label3View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[2] = labelObj.toString();

					return;
				}
				break;
			}
			case 5: {
				int type = data.getIntExtra("type", -1);
				if (type == -1) {
					labels[3] = null;
					labelViewNow = label4View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label4View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[3] = labelObj.toString();

					return;
				}
				break;
			}
			case 6: {
				int type = data.getIntExtra("type", -1);
				if (type == -1) {
					labels[4] = null;
					labelViewNow = label5View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label5View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[4] = labelObj.toString();

					return;
				}
				break;
			}
			case 7: {
				int type = data.getIntExtra("type", -1);
				if (type == -1) {
					labels[5] = null;
					labelViewNow = label6View;
				} else {
					String word = data.getStringExtra("word");
					String murl = data.getStringExtra("murl");
					label6View.setText(word);
					JSONObject labelObj = new JSONObject();
					try {
						labelObj.put("type", String.valueOf(type));
						labelObj.put("word", word);
						labelObj.put("murl", murl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labels[5] = labelObj.toString();
					return;
				}
				break;
			}
			case 8: {
				ArrayList<PhotoVedioBean> pvList = (ArrayList<PhotoVedioBean>) data.getSerializableExtra("result");
				if (pvList != null && pvList.size() > 0) {
					// The viewer's first result decides the figure: its remote URL when non-empty,
					// otherwise its local path; it is then shown the same way as in onCreate.
					areaBean.areaFigure = pvList.get(0).getRemoteUrl().equalsIgnoreCase("") ? pvList.get(0)
							.getLocalPath() : pvList.get(0).getRemoteUrl();
					if (areaBean.areaFigure.contains("http")) {
						ImageLoader.getInstance().displayImage(areaBean.areaFigure, imageView,
								XunXinBizApplication.getInstance().goodsImageOptions);
					} else {
						String imageUri = ImageDownloader.Scheme.FILE.wrap(areaBean.areaFigure);
						ImageLoader.getInstance().displayImage(imageUri, imageView,
								XunXinBizApplication.getInstance().goodsImageOptions);
					}
				}
				return;
			}
			default:
				return;
			}
			// Reached only from a label case whose type was -1; every other path has already
			// returned.
			labelViewNow.setText("未定义");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here and asks for confirmation only after a picker result; other
		// keys return false without calling super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isChecked)
				showDiscardDialog();
			else
				finish();
			return true;
		}
		return false;
	}

	private void showDiscardDialog() {
		// Confirming dismisses the dialog and closes the screen, dropping unsaved changes; the
		// cancel listener does nothing itself.
		final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsZhuanquAddActivity", 1);
		dialog.setTitle("确定要放弃修改？");
		dialog.setMessage("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			public void onClick() {
			}
		}, "取消");
		dialog.show();
	}

	/**
	 * Called before each save: it requires an image, a non-empty name and at least one label.
	 * Passing also copies the name into areaBean; each failure shows its own toast and returns
	 * false.
	 */
	protected boolean checkInput() {
		if (TextUtils.isEmpty(areaBean.areaFigure)) {
			Toast.makeText(context, "您没有添加图片", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if (!TextUtils.isEmpty(areaNameView.getText().toString())) {
				areaBean.areaName = areaNameView.getText().toString();
			} else {
				Toast.makeText(context, "专区名称不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
			// Counts empty slots; all six empty (a count of 6, equal to labels.length) means no
			// label was chosen.
			int null_count = 0;
			for (int i = 0; i < labels.length; i++) {
				if (TextUtils.isEmpty(labels[i]))
					null_count++;
			}
			if (null_count == labels.length) {
				Toast.makeText(context, "请至少设置一个标签", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pending results are dropped so none is handled after the screen is gone.
		handler.removeMessages(ADD_RESULT);
		handler.removeMessages(DEL_RESULT);
		handler.removeMessages(EDIT_RESULT);
		super.onDestroy();
	}
}
