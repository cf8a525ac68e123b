package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.ItemGroup;
import app.model2.KeyValuePair;
import app.net.result.TransferClient;
import app.base.common.net.callback.UploadCallback;
import app.base.common.net.callback.UploadCallback2;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.popup.OptionItem;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAddActivity extends BaseActivity2 implements
		View.OnClickListener, View.OnFocusChangeListener {

	private MediaPlayer player = null;
	private Context context = null;
	private Goods2 goodsModel = null;
	private Goods2 goodsCopy;
	private KeyValuePair selectedCategory = new KeyValuePair();

	private List<ItemGroup> specGroups = new ArrayList<ItemGroup>();
	private List<Goods> goodsSpecs = new ArrayList<Goods>();

	// region views
	private TextView categoryNameText;
	private TextView priceText;
	private TextView saleTypeText;
	private TextView specSummaryText;
	private TextView editSpecBatchText;
	private TextView moreText;
	// endregion

	private View loadingView;

	private EditText descEdit;
	private EditText barcodeInput;
	private EditText linkEdit;

	private ImageView specToggleIcon;
	private ImageView audioIcon;
	private ImageView coverImage2;

	private LinearLayout singleSpecLayout; // spec section
	private LinearLayout mainLayout;
	private LinearLayout mediaLayout;

	private RelativeLayout categoryListPanel;
	private RelativeLayout specDetailLayout2;
	private RelativeLayout imageLayout;
	private RelativeLayout initialStockLayout;
	private RelativeLayout barcodeLayout;

	private ListView categoryListView;

	private boolean dirty;

	private boolean flag;
	private int curState;
	private Hashtable<String, String> uploadedUrlCache = new Hashtable<String, String>();


	/**
	 * Sends figure and image paths in a single batch. extraTexts is rebuilt from scratch each
	 * time, figures first, then images.
	 */
	private void uploadImages() {
		this.goodsModel.extraTexts.clear();
		this.goodsModel.extraTexts.addAll(goodsModel.getFigureUrls());
		this.goodsModel.extraTexts.addAll(goodsModel.getImageUrls());

		if (this.goodsModel.hasNonHttpFigure() || this.goodsModel.hasNonHttpImage()) {
			TransferClient.ensureDir().uploadFiles(
					this.goodsModel.extraTexts, new UploadCallback() {

						@Override
						public void onSuccess(List<String> urls) {
							// Splits the results by position. This relies on the returned list
							// keeping the input order and count. With 2 figures and 3 images,
							// urls[0..1] become figures and urls[2..4] become images.
							int n = goodsModel.getFigureUrls().size();
							goodsModel.clearFigures();
							goodsModel.clearImages();
							for (int i = 0; i < urls.size(); i++) {
								if (i < n) {
									goodsModel.goodsFigureUrls.add(urls.get(i));
								} else {
									goodsModel.goodsImageUrls.add(urls.get(i));
								}
							}

							// A second check after the upload: any result that still does not
							// start with 'h' stops the chain here instead of publishing a local
							// path.
							if (goodsModel.hasNonHttpFigure() || goodsModel.hasNonHttpImage()) {
								loadingView.setVisibility(View.GONE);
								Toast.makeText(context, "上传图片失败，返回的不是网络路径!",
										Toast.LENGTH_SHORT).show();
							}else{
								uploadDetailImages();
							}
						}

						@Override
						public void onFailure(List<String> urls, String msg) {
							loadingView.setVisibility(View.GONE);
							Toast.makeText(context, "上传图片失败: " + msg + " urls:" + urls.toString(),
									Toast.LENGTH_LONG).show();
						}
					});
		} else {
			uploadDetailImages();
		}
	}

	// Uploads local spec thumbnails one at a time; once all are remote URLs, continues with the goods pictures.
	private void uploadSpecImages() {
		boolean bNeed = false;
		for(int i = 0; i < goodsSpecs.size(); i++) {
			final Goods spec = goodsSpecs.get(i);
			// isEmpty is checked first so charAt(0) never runs on an empty string. A thumb
			// starting with 'h' or 'H' counts as already remote and is skipped.
			if(!TextUtils.isEmpty(spec.thumb) && spec.thumb.charAt(0) != 'h' && spec.thumb.charAt(0) != 'H') {
				// uploadedUrlCache maps a local path to its uploaded URL. Specs that share one
				// local file upload it only once; the others take the cached URL in the else
				// branch.
				if(!uploadedUrlCache.containsKey(spec.thumb)) {
					TransferClient.ensureDir().uploadImage(spec.thumb, new UploadCallback2() {

						@Override
						public void onSuccess(Object obj) {
							handleResponse((String) obj);
						}
						
						@Override
						public void onFailure(Throwable error, String msg) {
							loadingView.setVisibility(View.GONE);
							Toast.makeText(context,
									msg + "上传图片失败 " + error.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
						
						public void handleResponse(String response) {
							super.onSuccess(response);
			                try {
			                	JSONObject jsonObject = new JSONObject(response);
			                   	if (!jsonObject.isNull("result")) {
			                   		if(jsonObject.getString("result").equals("0")){
			                   			if (!jsonObject.isNull("datas")) {
			                   				JSONObject datasObject = jsonObject.getJSONObject("datas");
			                   				if(!datasObject.isNull("ori_url")) {
			                   					// The cache entry must be stored before spec.thumb
			                   					// is overwritten, because the key is the old local
			                   					// path.
			                   					uploadedUrlCache.put(spec.thumb, datasObject.getString("ori_url"));
			                 					spec.thumb = datasObject.getString("ori_url");
			                 					// Re-entering rescans the whole list. Specs already
			                 					// converted now start with 'h' and are skipped, so
			                 					// each pass uploads at most one file.
			                 					uploadSpecImages();
			                  				} else {
			                  					loadingView.setVisibility(View.GONE);
			                   					Toast.makeText(context,
			                   							"上传图片失败 isNull ori_url",
			                   							Toast.LENGTH_SHORT).show();
			                   				}
			                  			} else {
			                  				loadingView.setVisibility(View.GONE);
			               					Toast toast=Toast.makeText(context,
			               							"上传图片失败 isNull datas",
			               							Toast.LENGTH_SHORT);
			               					toast.show();
			                   			}
			                  		} else { 
			                  			loadingView.setVisibility(View.GONE);
		           						Toast toast=Toast.makeText(context,
		           								"上传图片失败 result != 0",
		           								Toast.LENGTH_SHORT);
		           						toast.show();
			                  		}
			                   	} else { 
			                   		loadingView.setVisibility(View.GONE);
			  						Toast toast=Toast.makeText(context,
			  								"上传图片失败 isNull result",
			  								Toast.LENGTH_SHORT);
			  						toast.show();
			                   	}
			                } catch (JSONException e) {
								e.printStackTrace();
								loadingView.setVisibility(View.GONE);
								Toast.makeText(context,
										"上传图片失败 " + e.getMessage(),
										Toast.LENGTH_SHORT).show();
			                }
						}
					});
					// Only one upload is in flight at a time. The break stops the scan, and bNeed
					// keeps uploadImages() from running until the callback chain finishes.
					bNeed = true;
					break;
				} else {
					spec.thumb = uploadedUrlCache.get(spec.thumb);
				}
			}
		}
		
		if(!bNeed) {
			uploadImages();
		}
	}

	/**
	 * Publishes at once when there is no video or it is already remote. Otherwise it uploads the
	 * video file and, if needed, a generated cover before publishing.
	 */
	private void uploadVideo(){
		if (TextUtils.isEmpty(goodsModel.goodsVideo) ||
				goodsModel.goodsVideo.charAt(0) == 'h' ||
				goodsModel.goodsVideo.charAt(0) == 'H')
		{
			publishGoods();
		}else{
			// The local path is kept because goodsVideo is replaced by the remote URL before the
			// thumbnail is taken from the file.
			final String videoPath = this.goodsModel.goodsVideo;
			TransferClient.ensureDir().uploadImage(goodsModel.goodsVideo, new UploadCallback2() {
				@Override
				public void onSuccess(Object obj) {
					handleResponse((String) obj);
				}

				@Override
				public void onFailure(Throwable error, String msg){
					Toast.makeText(context,
							"上传视频文件失败！" + msg,
							Toast.LENGTH_LONG).show();
				}

				public void handleResponse(String response) {
					String url =  parseUrl(response);
					if(TextUtils.isEmpty(url)) {
						Toast.makeText(context,
								"上传视频文件失败！",
								Toast.LENGTH_LONG).show();
					}else{
						goodsModel.goodsVideo = url;

						// Only reached when no cover was chosen. uploadVideoCover() has already
						// turned any chosen local cover into a URL.
						if(TextUtils.isEmpty(goodsModel.goodsVideoCover)){
							// No cover chosen: upload a thumbnail taken from the video, then delete it locally
							final String coverPath = ImageCompressor.getVideoThumbnail(videoPath);
							TransferClient.ensureDir().uploadImage(coverPath, new UploadCallback2() {
								@Override
								public void onSuccess(Object obj) {
									handleResponse((String)obj);
								}

								@Override
								public void onFailure(Throwable throwable, String s) {
									ImageCompressor.deleteFile(coverPath);
									publishGoods();
								}

								public void handleResponse(String response) {
									ImageCompressor.deleteFile(coverPath);
									goodsModel.goodsVideoCover =  parseUrl(response);
									publishGoods();
								}
							});
						}else{
							publishGoods();
						}
					}
				}
			});
		}
	}

    /**
     * Runs before uploadVideo() so a chosen local cover is already a URL by then. uploadVideo()
     * then sees a non-empty cover and skips making a thumbnail.
     */
    private void uploadVideoCover() {
        if (!(TextUtils.isEmpty(goodsModel.goodsVideoCover) ||
                goodsModel.goodsVideoCover.charAt(0) == 'h' ||
                goodsModel.goodsVideoCover.charAt(0) == 'H'))
        {
            TransferClient.ensureDir().uploadImage(goodsModel.goodsVideoCover,
                    new UploadCallback2() {

                        @Override
                        public void onSuccess(Object obj) {
                            handleResponse((String) obj);
                        }

                        @Override
                        public void onFailure(Throwable error, String msg) {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(context,
                                    msg + "上传图片失败 " + error.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        public void handleResponse(
                                String response) {
                            super.onSuccess(response);
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        response);
                                if (!jsonObject.isNull("result")) {
                                    if (jsonObject
                                            .getString("result")
                                            .equals("0")) {
                                        if (!jsonObject
                                                .isNull("datas")) {
                                            JSONObject datasObject = jsonObject
                                                    .getJSONObject("datas");
                                            if (!datasObject
                                                    .isNull("ori_url")) {
                                                goodsModel.goodsVideoCover = datasObject
                                                        .getString("ori_url");
                                                // goodsVideoCover now starts with 'h', so
                                                // uploadVideo() will not try to upload it again.
                                                uploadVideo();
                                            } else {
                                                loadingView.setVisibility(View.GONE);
                                                Toast.makeText(
                                                        context,
                                                        "上传图片失败 isNull ori_url",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } else {
                                            loadingView.setVisibility(View.GONE);
                                            Toast toast = Toast
                                                    .makeText(
                                                            context,
                                                            "上传图片失败 isNull datas",
                                                            Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    } else {
                                        loadingView.setVisibility(View.GONE);
                                        Toast toast = Toast
                                                .makeText(
                                                        context,
                                                        "上传图片失败 result != 0",
                                                        Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                } else {
                                    loadingView.setVisibility(View.GONE);
                                    Toast toast = Toast
                                            .makeText(
                                                    context,
                                                    "上传图片失败 isNull result",
                                                    Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(context,
                                        "上传图片失败 " + e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            uploadVideo();
        }
    }

	/**
	 * If even one share picture is local, the whole share list is uploaded, and the returned list
	 * replaces it as a whole.
	 */
	private void uploadDetailImages(){
		boolean flag = false;
		for (int i = 0; i < goodsModel.getShareFigureUrls().size(); i++) {
			String shareUrl = (String) goodsModel.getShareFigureUrls().get(i);
			if(!(TextUtils.isEmpty(shareUrl) || shareUrl.charAt(0) == 'h'
					|| shareUrl.charAt(0) == 'H')) {
				flag = true;
			}
		}

		if(flag){
			TransferClient.ensureDir().uploadFiles(
					goodsModel.getShareFigureUrls(), new UploadCallback() {
						@Override
						public void onSuccess(List<String> urls) {
							goodsModel.shareFigureUrls = urls;
							uploadVideoCover();
						}

						@Override
						public void onFailure(List<String> urls, String msg) {
							loadingView.setVisibility(View.GONE);
							Toast.makeText(context, "上传图片失败: " + msg + " urls:" + urls.toString(),
									Toast.LENGTH_LONG).show();
						}
					});
		}else{
			uploadVideoCover();
		}
	}

	//分类树
	private void  loadCategoryTree(GoodsCategory goodsClass){
		goodsClass.children = ClassDao
				.getInstance().getClassesByParentId(
						goodsClass.memberId);
		if (goodsClass.children == null) {
			return;
		}

		for(int d=0; d< goodsClass.children.size();d++) {
			if (goodsClass.children.get(d).childCount == 0) {
				loadCategoryTree(goodsClass.children.get(d));
			}
		}
	}

	/**
	 * Copies one spec row's inputs into spec. Every price, cost, number and barcode field is
	 * overwritten, even with an empty string. specsName is kept when its input is empty.
	 */
	private void readSpecFromView(Goods spec, View specView) {
		//region images
		ImageView thumbImage = (ImageView) specView.findViewById(R.id.thumb);
		if (!StringUtils2.isEmpty(thumbImage.getTag())) {
			spec.thumb = (String) thumbImage.getTag();
		} else if (goodsModel.getImageUrls().size() > 0){
			spec.thumb = (String) goodsModel.getImageUrls().get(0);
		}
		//endregion

		EditText goods_spec_et = (EditText) specView
				.findViewById(R.id.goods_spec_et);
		if (!StringUtils2.isNullOrEmptyOrNull(goods_spec_et.getText()
				.toString()))
			spec.specsName = goods_spec_et.getText().toString();

		EditText goods_price_et = (EditText) specView
				.findViewById(R.id.goods_price_et);
		spec.price = goods_price_et.getText().toString();
		
		goods_price_et = (EditText) specView
				.findViewById(R.id.goods_price_et1);
		spec.price1 = goods_price_et.getText().toString();
		
		goods_price_et = (EditText) specView
				.findViewById(R.id.goods_price_et2);
		spec.price2 = goods_price_et.getText().toString();
		
		goods_price_et = (EditText) specView
				.findViewById(R.id.goods_price_et3);
		spec.price3 = goods_price_et.getText().toString();
		
		EditText cost_or_pv_et = (EditText) specView
				.findViewById(R.id.cost_or_pv_et);

			// pv is stored as price minus the entered value, never below zero. Price 10 and input
			// 3 give formatMoney(7.0); input 12 gives "0". Non-numeric text makes Double.valueOf
			// throw NumberFormatException.
			if(hasRemainingQuota()){
				double price = 0.0;
				double pv = 0.0;
				if(!StringUtils2.isNullOrEmptyOrNull(spec.price)){
					price = Double.valueOf(spec.price);
				}
				if(!StringUtils2.isNullOrEmptyOrNull(cost_or_pv_et.getText().toString())){
					pv = Double.valueOf(cost_or_pv_et.getText().toString());
					if(Double.valueOf(price)>=Double.valueOf(pv)){
						spec.pv = StringUtils2.formatMoney(Double.valueOf(price - pv));
					}else{
						spec.pv = "0";
					}
				}else{
					spec.pv = "0";
				}
			}
			
			cost_or_pv_et = (EditText) specView
					.findViewById(R.id.cost_or_pv_et1);
			spec.cost1 = cost_or_pv_et.getText().toString();
			
			cost_or_pv_et = (EditText) specView
					.findViewById(R.id.cost_or_pv_et2);
			spec.cost2 = cost_or_pv_et.getText().toString();
			
			cost_or_pv_et = (EditText) specView
					.findViewById(R.id.cost_or_pv_et3);
			spec.cost3 = cost_or_pv_et.getText().toString();
		
		EditText goods_promoteprice_et = (EditText) specView
				.findViewById(R.id.goods_promoteprice_et);
		spec.promotePrice = goods_promoteprice_et.getText().toString();
		
		goods_promoteprice_et = (EditText) specView
				.findViewById(R.id.goods_promoteprice_et1);
		spec.promotePrice1 = goods_promoteprice_et.getText().toString();
		
		goods_promoteprice_et = (EditText) specView
				.findViewById(R.id.goods_promoteprice_et2);
		spec.promotePrice2 = goods_promoteprice_et.getText().toString();
		
		goods_promoteprice_et = (EditText) specView
				.findViewById(R.id.goods_promoteprice_et3);
		spec.promotePrice3 = goods_promoteprice_et.getText().toString();

		EditText stock_et = (EditText) specView.findViewById(R.id.stock_et);
		spec.stock = stock_et.getText().toString();

		EditText hz_stock_et = (EditText) specView.findViewById(R.id.hz_stock_et);
		spec.hzStock = hz_stock_et.getText().toString();

		EditText sales_base_et = (EditText) specView
				.findViewById(R.id.sales_base_et);
		spec.salesBase = sales_base_et.getText().toString();

		EditText goods_number_et = (EditText) specView
				.findViewById(R.id.goods_number_et);
		spec.goodsNumber = goods_number_et.getText().toString();
		
		goods_number_et = (EditText) specView
				.findViewById(R.id.goods_number_et1);
		spec.goodsNumber1 = goods_number_et.getText().toString();
		
		goods_number_et = (EditText) specView
				.findViewById(R.id.goods_number_et2);
		spec.goodsNumber2 = goods_number_et.getText().toString();
		
		goods_number_et = (EditText) specView
				.findViewById(R.id.goods_number_et3);
		spec.goodsNumber3 = goods_number_et.getText().toString();
		
		EditText barcode_et = (EditText) specView
				.findViewById(R.id.goods_barcode_et);
		spec.barcode = barcode_et.getText().toString();
		
		barcode_et = (EditText) specView
				.findViewById(R.id.goods_barcode_et1);
		spec.barcode1 = barcode_et.getText().toString();
		
		barcode_et = (EditText) specView
				.findViewById(R.id.goods_barcode_et2);
		spec.barcode2 = barcode_et.getText().toString();
		
		barcode_et = (EditText) specView
				.findViewById(R.id.goods_barcode_et3);
		spec.barcode3 = barcode_et.getText().toString();
	}

	/**
	 * Scale factor applied to the fixed gaps in adjustGridHeight. While it is 0, the gaps add
	 * nothing.
	 */
	private static float sizeScale;

	/**
	 * Sets the grid's height so all rows are shown without scrolling inside it. A grid with no
	 * adapter is left unchanged.
	 */
	public static void adjustGridHeight(final DynamicGridView gridView) {
		SortableGridAdapter adapter = (SortableGridAdapter) gridView
				.getAdapter();
		if (adapter == null) {
			return;
		}

		int totalHeight = 0;
		int rw = 3;

		// Measure one item per row of three
		for (int i = 0; i < adapter.getCount(); i += rw) {
			View listItem = adapter.getView(i, null, gridView);
			listItem.measure(0, 0);
			if (adapter instanceof SpecGridAdapter) {
				totalHeight += (listItem.getMeasuredHeight() + (int) (10 * sizeScale + 0.5f));
			} else {
				if (adapter instanceof SpecItemGridAdapter) {
					totalHeight += listItem.getMeasuredHeight() + (int) (1 * sizeScale + 0.5f);
				} else {
					totalHeight += (listItem.getMeasuredHeight() + (int) (8 * sizeScale + 0.5f));
				}
			}
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		float offset = 12;
		if (adapter instanceof SpecGridAdapter) {
			offset = 20;
		} else if (adapter instanceof SpecItemGridAdapter) {
			offset = 30;
		}
		// +0.5f rounds to the nearest pixel. With sizeScale 2, a SpecGridAdapter gets a 20 px gap
		// per row plus 40 px in total.
		totalHeight += (int) (offset * sizeScale + 0.5f);
		params.height = totalHeight;
		gridView.setLayoutParams(params);
	}

	/**
	 * flag true means multi-spec mode. Switching back to a single spec is refused with multi-unit
	 * on or more than one spec group, since the single layout holds one spec.
	 */
	private void toggleSpecMode(OptionItem item){
		if (flag) {
			if (goodsModel.isMoreUnit == 1) {
				Toast.makeText(this, "目前开启了多单位\n无法切换为通用规格模式", Toast.LENGTH_SHORT).show();
				return;
			}

			if (specGroups.size() > 1) {
				Toast.makeText(this, "目前有两种以上规格组合\n无法切换为通用规格模式", Toast.LENGTH_SHORT).show();
				return;
			}

			if (singleSpecLayout.getVisibility() == View.GONE) {
				singleSpecLayout.setVisibility(View.VISIBLE);
				collectSpecs(true);
				resetSpecViews();
				specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_y);
				editSpecBatchText.setVisibility(View.GONE);
				specDetailLayout2.setVisibility(View.GONE);
			}
			// flag flips even when the layout was already in the target visibility.
			flag = false;
		} else {
			flag = true;
			if (singleSpecLayout.getVisibility() == View.VISIBLE) {
				singleSpecLayout.setVisibility(View.GONE);
				collectSpecData();
				if(specGroups.size()>0) {
					specGroups.get(0).expanded = true;
				}
				showSpecOptions();

				specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_x);
				StringBuilder spec=new StringBuilder();
				for(int i=0;i<specGroups.size();i++){
					if( i==0 ){}else{
						spec.append("; ");
					}
					spec.append(specGroups.get(i).title);
				}
				// This matches only when there is exactly one group titled 默认. The "; " separator
				// means a longer list can never equal it.
				if(spec.toString().equalsIgnoreCase("默认")){
					specSummaryText.setText("请设置规格管理");
				}else{
					specSummaryText.setText(spec.toString());
				}
				editSpecBatchText.setVisibility(View.VISIBLE);
				specDetailLayout2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each call creates a new player that loops until stopped elsewhere. prepare() is synchronous
	 * and runs on the calling thread.
	 */
	private void playAudio(String url){
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.prepare();
			player.setLooping(true);
			player.start();
		} catch (IOException e) {

		}
	}
}
