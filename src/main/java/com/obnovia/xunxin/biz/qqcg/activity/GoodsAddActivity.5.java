package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.db.dao.GoodsHouseDao;
import app.model2.Goods2;
import app.net.GoodsHouseHandler;
import lib.common.app.file.AppFileHelper;
import app.util.ImageCompressor;
import lib.common.barcode.qr.encoder.QrCodeEncoder;

import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 宝贝入库
 */
public class GoodsAddActivity extends BaseActivity2 implements
		OnClickListener, OnFocusChangeListener {

	private LinearLayout mainLayout;

	private RelativeLayout categoryPickerLayout;
	private EditText nameEdit2;
	private LinearLayout linkLayout;
	private EditText linkEdit;
	private EditText extraEdit;
	private DynamicGridView attachGrid;
	private PhotoGridAdapter attachAdapter;
	private DynamicGridView imageGrid;
	private PhotoGridAdapter imageAdapter;

	/** 是否有数据修改 */
	private boolean dirty;

	private String recordFilePath = null;
	private MediaPlayer player = null;
	private Context context = null;
	private Goods2 goodsModel = null;

	/** 存放拍照 */
	private ArrayList<PhotoVedioBean> selectedPhotos;
	private ImageView qrcodeImage;
	private RelativeLayout imageLayout;
	private GoodsAddHandler handler = new GoodsAddHandler(this);
	private EditText barcodeInput;

	private View loadingView;

	private ImageView coverImage;

	private ImageView coverImage2;

	private ImageView detailImage;

	private boolean flag;

	private Goods2 goodsCopy;
	private EditText codeEdit;
	private RelativeLayout coverDeleteLayout;
	private RelativeLayout detailDeleteLayout;
	private EditText descEdit;
	private Chronometer recordTimer;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any OK result marks the form as modified, even when the payload turns out empty.
		if (resultCode == RESULT_OK) {
			dirty = true;
			// Declared outside the switch because several cases reuse it as an index.
			int i = 0;
			switch (requestCode) {
			case 8:
				selectedPhotos = (ArrayList<PhotoVedioBean>) intent
						.getSerializableExtra("result");
				if (selectedPhotos != null && selectedPhotos.size() > 0) {
					List<String> fileList = new ArrayList<String>();
					List<String> texts = new ArrayList<String>();
					for (i = 0; i < selectedPhotos.size(); i++) {
						// Assumes getRemoteUrl never returns null. An empty remote URL falls back
						// to the local path.
						fileList.add(selectedPhotos.get(i).getRemoteUrl()
								.equalsIgnoreCase("") ? selectedPhotos.get(i)
								.getLocalPath() : selectedPhotos.get(i)
								.getRemoteUrl());
						texts.add(selectedPhotos.get(i).getFailReason());
					}
					goodsModel.goodsImageUrls.clear();
					goodsModel.goodsImageUrls.addAll(fileList);
					imageAdapter.setPhotos(goodsModel.goodsImageUrls);
					imageAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// Replaces the figure at the adapter's current index. The new picture goes back in
				// at the same position, so [a, b, c] with index 1 becomes [a, new, c].
				i = attachAdapter.getIndex();
				ArrayList<String> temp = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (temp != null && temp.size() > 0
						&& goodsModel.getFigureUrls() != null
						&& goodsModel.getFigureUrls().size() > i) {
					// With a single figure the whole list is cleared, so the empty-list branch
					// below appends the new one.
					if (goodsModel.getFigureUrls().size() == 1) {
						// 只有一张图片时，替换
						if (goodsModel.getFigureUrls().get(0).length() > 0
								&& goodsModel.getFigureUrls().get(0).charAt(0) != 'h'
								&& goodsModel.getFigureUrls().get(0).charAt(0) != 'H') {
							// 更换图片时并删除旧图片
							ImageCompressor.deleteFile(goodsModel
									.getFigureUrls().get(0));
						}
						goodsModel.clearFigures();
					} else {
						// Paths starting with 'h' or 'H', such as http URLs, are left alone. Any
						// other non-empty path is treated as a local file and deleted before it is
						// replaced.
						if (goodsModel.getFigureUrls().get(i).length() > 0
								&& goodsModel.getFigureUrls().get(i).charAt(0) != 'h'
								&& goodsModel.getFigureUrls().get(i).charAt(0) != 'H') {
							// 更换图片时并删除旧图片

							ImageCompressor.deleteFile(goodsModel
									.getFigureUrls().get(i));
						}
						// goodsFigureUrls and figureTexts are parallel lists. Remove and insert at
						// the same index in both, or captions shift onto the wrong pictures.
						goodsModel.goodsFigureUrls.remove(i);
						goodsModel.figureTexts.remove(i);
					}
					if (goodsModel.goodsFigureUrls.size() == 0) {
						goodsModel.goodsFigureUrls.add(temp.get(0));
						goodsModel.figureTexts.add(" ");
						attachAdapter.setPhotos(goodsModel.goodsFigureUrls);
						attachAdapter.addItems(goodsModel.figureTexts);
						attachAdapter.notifyDataSetChanged();
					} else {
						goodsModel.goodsFigureUrls.add(i, temp.get(0));
						goodsModel.figureTexts.add(i, " ");
						attachAdapter.setPhotos(goodsModel.goodsFigureUrls);
						attachAdapter.addItems(goodsModel.figureTexts);
						attachAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 2:
				String result2 = intent.getStringExtra("result");
				if (!TextUtils.isEmpty(result2)) {
					goodsModel.goodsQrcode = result2;
					try {
						qrcodeImage
								.setImageBitmap(QrCodeEncoder.encode(result2, 66));
					} catch (WriterException e) {
						e.printStackTrace();
					}
				} else {
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(context, "扫描失败", 0).show();
				}
				break;
			case 0:
				ArrayList<String> result3 = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (result3 != null) {
					for (String string : result3) {
						if (!TextUtils.isEmpty(string)) {
							// Empty paths and paths already present are skipped, so repeated picks
							// add no duplicates.
							if (!goodsModel.containsFigure(string))
								goodsModel.goodsFigureUrls.add(string);
						}
					}
					attachAdapter.setPhotos(goodsModel.goodsFigureUrls);
					attachAdapter.addItems(goodsModel.getFigureTexts());
					// The grid is resized after the list grows so the added rows are visible.
					adjustGridHeight(attachGrid);
					attachAdapter.notifyDataSetChanged();
				}
				break;
			case 7:
				ArrayList<String> result4 = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (result4 != null) {
					for (String string : result4) {
						if (!TextUtils.isEmpty(string)) {
							if (!goodsModel.containsImage(string))
								goodsModel.goodsImageUrls.add(string);
						}
					}
					imageAdapter.setPhotos(goodsModel.goodsImageUrls);
					adjustGridHeight(imageGrid);
					imageAdapter.notifyDataSetChanged();
				}
				break;
			case 5:
				selectedPhotos = (ArrayList<PhotoVedioBean>) intent
						.getSerializableExtra("result");
				if (selectedPhotos != null && selectedPhotos.size() > 0) {
					List<String> fileList = new ArrayList<String>();
					List<String> texts = new ArrayList<String>();
					for (i = 0; i < selectedPhotos.size(); i++) {
						fileList.add(selectedPhotos.get(i).getRemoteUrl()
								.equalsIgnoreCase("") ? selectedPhotos.get(i)
								.getLocalPath() : selectedPhotos.get(i)
								.getRemoteUrl());
						texts.add(selectedPhotos.get(i).getFailReason());
					}
					// Both lists are replaced together from the picker result so they stay the
					// same length.
					goodsModel.goodsFigureUrls.clear();
					goodsModel.figureTexts.clear();
					goodsModel.goodsFigureUrls.addAll(fileList);
					goodsModel.figureTexts.addAll(texts);
					attachAdapter.setPhotos(goodsModel.goodsFigureUrls);
					attachAdapter.addItems(goodsModel.figureTexts);
					attachAdapter.notifyDataSetChanged();
				}
				break;
			case 6:
				startSubmit();
				break;
			case 10:
				String result = intent.getStringExtra("result");
				if (!TextUtils.isEmpty(result)) {
					codeEdit.setText(result);
					// flag selects which of the two spec collectors handles the scanned code.
					if (flag) {
						collectSpecs(true);
					} else {
						collectSpecData();
					}
				} else {
					Toast.makeText(context, "扫描失败", 0).show();
				}
				break;
			case 3:
				result = intent.getStringExtra("result");
				if (!TextUtils.isEmpty(result)) {
					loadingView.setVisibility(View.VISIBLE);
					extraEdit.setText(result);
					Goods2 wareinfo = GoodsHouseDao.getInstance().findByBarcode(
							result);
					// A local record is used only when goodsFlag is not 1 and state is -1.
					// Otherwise the barcode is looked up over the network, and the loading view is
					// not hidden in that branch.
					if (wareinfo != null && wareinfo.goodsFlag != 1
							&& wareinfo.state == -1) {
						goodsModel.goodsDesc = wareinfo.goodsDesc;
						// The goods name is used as the description only when the stored
						// description is empty, and only then is the name field filled.
						if (TextUtils.isEmpty(goodsModel.goodsDesc)) {
							goodsModel.goodsDesc = wareinfo.goodsName;
							nameEdit2.setText(goodsModel.goodsDesc);
						}
						// The stored figures are appended to the images already chosen, not
						// swapped in for them.
						goodsModel.goodsImageUrls.addAll(wareinfo
								.getFigureUrls());
						if (goodsModel.goodsImageUrls.size() > 0) {
							imageAdapter.setPhotos(goodsModel.goodsImageUrls);
							adjustGridHeight(imageGrid);
							imageAdapter.notifyDataSetChanged();
						}
						loadingView.setVisibility(View.GONE);
					} else {
						// 商品库里没有
						GoodsHouseHandler handler = new GoodsHouseHandler(
								context, this.handler, 2);
						handler.requestGoodsByBarcode(result);
					}
				} else {
					Toast.makeText(context, "扫描失败", 0).show();
				}
				break;
			case 9:
				ArrayList<String> photoPath = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				// Every non-empty path overwrites the cover, so the last one wins.
				if (photoPath != null) {
					for (String string : photoPath) {
						if (!TextUtils.isEmpty(string)) {
							coverImage.setTag(string);
							final String uri = ImageDownloader.Scheme.FILE
									.wrap(string);
							ImageLoader.getInstance().displayImage(uri,
									coverImage,
									XunXinBizApplication.getInstance().goodsImageOptions);
						}
					}
				}
				break;
			case 11:
				final ArrayList<String> videoPath = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (videoPath != null && videoPath.size() > 0) {
					// Only the first returned video is used.
					goodsModel.goodsVideo = videoPath.get(0);
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
							goodsModel.goodsVideo,
							MediaStore.Video.Thumbnails.MINI_KIND);
					// OPTIONS_RECYCLE_INPUT recycles the full-size thumbnail, so only the returned
					// 100x100 bitmap may be used after this.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

					detailImage.setImageBitmap(bitmap);
					detailDeleteLayout.setVisibility(View.VISIBLE);

					// 没有封面时用视频缩略图作封面
					final String tmp = System.currentTimeMillis() + ".jpg";
					final File file = AppFileHelper.createFile(context, tmp);

					// The video frame becomes the cover only when no cover exists yet. It is saved
					// as a JPEG at quality 100, so the cover is kept as a file path rather than a
					// bitmap.
					if (TextUtils.isEmpty(goodsModel.goodsVideoCover)) {
						try {
							FileOutputStream out = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
									out);
							out.flush();
							out.close();
							goodsModel.goodsVideoCover = file.getPath();
							coverImage2.setImageBitmap(bitmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					coverDeleteLayout.setVisibility(View.VISIBLE);
					coverDeleteLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							coverDeleteLayout.setVisibility(View.GONE);
							coverImage2.setImageBitmap(null);
							// Clearing sets "" rather than null, so later TextUtils.isEmpty checks
							// treat the cover as absent.
							goodsModel.goodsVideoCover = "";
						}
					});
					detailDeleteLayout.setVisibility(View.VISIBLE);
					detailDeleteLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							detailDeleteLayout.setVisibility(View.GONE);
							detailImage.setImageBitmap(null);
							goodsModel.goodsVideo = "";
						}
					});

				}
				break;
			case 12:
				ArrayList<String> photoPath2 = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (photoPath2 != null) {
					// As with the cover image, the last non-empty path becomes the video cover.
					for (String string : photoPath2) {
						if (!TextUtils.isEmpty(string)) {
							goodsModel.goodsVideoCover = string;
							final String uri = ImageDownloader.Scheme.FILE
									.wrap(string);
							ImageLoader.getInstance().displayImage(uri,
									coverImage2,
									XunXinBizApplication.getInstance().goodsImageOptions);
							coverDeleteLayout.setVisibility(View.VISIBLE);
							coverDeleteLayout
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											goodsModel.goodsVideoCover = "";
											coverDeleteLayout
													.setVisibility(View.GONE);
											coverImage2.setImageBitmap(null);
										}
									});
						}
					}
				}
				break;
			}
		}
	}
}
