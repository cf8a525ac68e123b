/*
 * Lets the user add a new goods item or edit an existing one: name and keywords, figure and image
 * pictures, a video with its cover, a recorded voice note, a category, shelf-life settings and the
 * price rows of its specs. Spec groups in specGroups, each holding GroupItems, are expanded by
 * buildCombinations into one Goods row per combination in goodsSpecs. optionMap keeps each row
 * under its "_"-joined path, so typed values survive regrouping; rows are drawn in specListLayout
 * as a plain list or in specOptionLayout as combinations, as chosen by multiSpecMode. On submit,
 * checkAndFillGoods fills goodsModel, then a callback chain uploads spec thumbnails, pictures,
 * share pictures, the video cover and the video, and publishGoods uploads the audio and calls
 * GoodsApi. Replies return through GoodsAddHandler by message code, and picker and scanner screens
 * return through onActivityResult by request code.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import app.model2.GoodsCategory;
import app.model2.ItemGroup;
import app.model2.Goods;
import app.broadcast.StorePrefs;
import app.util.StringUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.popup.SaleModeSettingPopup;
import com.obnovia.xunxin.capture.camera.CaptureActivity;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import android.os.Environment;
import app.model2.Language;
import app.model2.GroupItem;
import app.model2.Goods2;
import java.io.IOException;
import android.view.ViewGroup;
import app.db.dao.ClassDao;
import app.model2.KeyValuePair;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.util.ImageCompressor;
import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.popup.OptionItem;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import app.net.GoodsApi;
import java.io.File;
import java.util.HashMap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import app.db.dao.GoodsHouseDao;
import app.net.GoodsHouseHandler;
import com.google.zxing.WriterException;
import java.io.FileOutputStream;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.core.content.ContextCompat;
import app.db.dao.GoodsDao;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import app.model2.GoodsSpec2;
import app.util.DateUtil;
import app.util.DeviceUtils;
import lib.qrcode.QrCodeEncoder;
import com.obnovia.lib.view.dragsortgrid.DragViewUtils;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.InputSpecNamePopup;
import com.obnovia.xunxin.biz.qqcg.view.popup.ToastPopup;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;
import android.view.KeyEvent;
import android.os.Handler;
import app.broadcast.ClassRefreshBroadcaster;
import app.net.result.HttpResult;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.BroadcastBean;
import java.lang.ref.WeakReference;
import org.json.JSONArray;
import app.net.result.http.UploadCallback2;

/**
 * 商品编辑的主要Activity
 * 宝贝入库 / 商城编辑页面
 * Screen for adding or editing a goods item: form fields, spec groups and their combinations,
 * shelf-life control, cover image, video frame and a recorded voice clip.
 */
public class GoodsAddActivity extends BaseActivity2 implements
		View.OnClickListener,View.OnFocusChangeListener{
	/**
	 * Screen density, stored in onCreate and read by the static adjustGridHeight to turn dp gaps
	 * into pixels. Being static, it holds the value set by the most recent onCreate.
	 */
	private static float density;
	/**
	 * 商品是否已经保存
	 */
	private static boolean goodsSaved = false;
	private LinearLayout addCategoryLayout;
	private TextView selectSpecNameText;
	private LinearLayout moreLayout;
	private TextView addSpecItemText;
	private Goods2 originalGoods;
	// 上下文对象
	private EditText goodsStorageEdit;
	private TextView addSpecText;
	private TextView emptyStateText;
	private LinearLayout specOptionLayout;
	private EditText goodsSalesBaseEdit;
	/**
	 * Set when the opening-stock screen is opened after a save. It makes the add-mode back button
	 * ask before leaving, and in add mode the discard dialog then deletes the goods through the
	 * API instead of just closing.
	 */
	private boolean isSubmitPending;
	private RelativeLayout specBatchLayout;
	private TextView specSummaryText;
	/**
	 * Thumbnail view of the spec row whose picture button was pressed last. Request 9 puts the
	 * chosen file there and stores its path in the view's tag, which readSpecFromView later reads
	 * as the spec thumb.
	 */
	private ImageView coverImage;
	/**
	 * Barcode field of the row whose scan button was pressed last; onActivityResult request 10
	 * writes the scanned code into it.
	 */
	private EditText codeEdit;
	private LinearLayout mediaLayout;
	private EditText goodsNumberEdit;
	private RelativeLayout specBatchCloseLayout;
	// 加载视图
	private ListView categoryListView;
	private LinearLayout specBatchContainer;
	private GoodsTypeAdapter categoryAdapter;
	private LinearLayout addLayout;
	private RelativeLayout specDetailLayout;
	private RelativeLayout specDetailLayout2;
	private Button saveButton;
	private TextView unitText;
	private LinearLayout singleSpecLayout;
	/**
	 * True when the screen was opened on an existing goods. The save result (message 1) then only
	 * updates the edit time, rather than taking a new goods id and add time from the reply.
	 */
	private boolean isEditing;
	private ImageView extraImage;
	/** 是否有数据修改 */
	private boolean dirty = false;
	private ScrollView toastScrollView;
	private TextView categoryText;
	private EditText goodsPriceEdit;
	private LinearLayout addLayout2;
	private ImageView recordImage;
	private ImageView playImage;
	private TextView recordTimeText;
	private SimpleDateFormat dateFormat;
	private TextView playTimeText;
	private SimpleDateFormat timeFormat;
	private String lastFilterValue;
	private RelativeLayout specNamePanel;
	private String scanType;
	private RelativeLayout chooseUnitLayout;
	private ImageView expandIcon;
	/**
	 * True while spec rows are drawn in specOptionLayout as combinations, false while they are
	 * edited as a plain list in specListLayout. toggleSpecMode flips it, and refreshSpecView
	 * forces it on when there is more than one spec group.
	 */
	private boolean multiSpecMode;
	/**
	 * Id of the goods' category, the last segment of its "|"-joined id path. 0 means none, and
	 * onResume looks it up in the tree only when it is above 0.
	 */
	private int goodsCategoryId = 0;
	private ImageView extraImage2;
	private EditText goodsKeywordsEdit;
	private ImageView addCategoryImage;
	private RelativeLayout saleTypeLayout;
	/** 存放拍照 */
	private ArrayList<PhotoVedioBean> selectedPhotos;
	private RelativeLayout returnPolicyLayout;
	/**
	 * Position where a grid drag began. The drop listeners walk it toward dragEndPosition one swap
	 * at a time. Both picture grids share this pair of fields.
	 */
	private int dragStartPosition;
	private RelativeLayout categoryLayout;
	/**
	 * Last position reported while dragging; equals dragStartPosition when the item never moved,
	 * in which case the drop swaps nothing.
	 */
	private int dragEndPosition;
	private View recordPanel;
	private String categoryName;
	private TextView shelfStatusText;
	private View specDivider;
	private EditText remarkEdit;
	// spec section
	private LinearLayout specListLayout;
	private EditText keywordEdit;
	private DynamicGridView imageGrid;
	private RelativeLayout addCategoryPanel;
	private RelativeLayout stayLayout;
	private PhotoGridAdapter imageAdapter;
	private EditText goodsNameEdit;
	private TextView stockModeText;
	private TextView moreText;
	/**
	 * Set by showOpeningStock for one save. The save result and the detail result check it, and
	 * open the opening-stock screen instead of finishing.
	 */
	private boolean stockDeleteRequested;
	private RelativeLayout unitPanel;
	private boolean isManySpecs;
	private RelativeLayout saleTypePanel;
	private EditText goodsCostEdit;
	private ImageView promoteArrowImage;
	private RelativeLayout returnPolicyPanel;
	private DynamicGridView attachGrid;
	private View maskView;
	private EditText goodsServeEdit;
	private PhotoGridAdapter attachAdapter;
	private TextView deliveryText;
	private int recordSeconds;
	private DynamicGridView specGrid;
	private DynamicGridView specItemGrid;
	private TextView unitNameText;
	// 当前商品对象
	private ImageView deleteRecordImage;
	private ImageView audioImage;
	private LinearLayout saleRatioLayout;
	private LinearLayout wholeSaleLayout;
	/**
	 * 0 idle, 1 recording. The record button toggles it, and handleSpecAction starts or stops the
	 * MediaRecorder from it.
	 */
	private int recordState = 0;
	/**
	 * 0 idle, 1 playing. Play is refused while recording, and recording is refused while playing.
	 */
	private int playState = 0;
	/**
	 * Local file of the voice note: the staging file for a new recording, or the cached copy of an
	 * uploaded one chosen by loadVoiceFile.
	 */
	private String recordFilePath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private Context context = null;
	/**
	 * The goods being edited. Form fields and watchers write into it, and the upload chain
	 * replaces its local paths with server URLs before it is sent.
	 */
	private Goods2 goodsModel = null;
	private RelativeLayout activePanel = null;
	private Goods2 goodsDetail = new Goods2();
	/**
	 * key holds the chosen category's names joined by ">", value its ids joined by "|"; value
	 * becomes goodsModel.categoryId when the form is saved.
	 */
	private KeyValuePair selectedCategory = new KeyValuePair();
	private int categoryIndex = 0;
	/**
	 * Discard-confirmation dialog, kept in a field so onPause can dismiss it.
	 */
	private ConfirmDialog dialog = null;
	/**
	 * Receives GoodsApi replies and the video-frame message on the main thread; GoodsAddHandler
	 * lists the message codes.
	 */
	private GoodsAddHandler handler = new GoodsAddHandler(this);
	/**
	 * Two decimals for priceRange, e.g. 8 becomes "8.00".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	/**
	 * Spec groups with their items; the expanded flag marks the group shown in the item grid.
	 * Passed to SpecGridAdapter and to SpecManageActivity.
	 */
	private List<ItemGroup> specGroups = new ArrayList<>();
	/**
	 * One Goods per combination of group items, in buildCombinations order; publishGoods sends
	 * this list as goodsModel.options.
	 */
	private List<Goods> goodsSpecs = new ArrayList<>();
	private Hashtable<String, Goods> specMap = new Hashtable<>();
	private Hashtable<String, String> specNameMap = new Hashtable<>();
	/**
	 * Copy of goodsSpecs as last confirmed. RemoveSpecActivity receives it next to the new
	 * combinations, and it becomes the new baseline when that screen reports success.
	 */
	private List<Goods> allSpecPrices = new ArrayList<>();
	/**
	 * Top-level categories of the tree built in onResume.
	 */
	private List<GoodsCategory> categoryItems;
	/**
	 * Spec rows keyed by their specs path, the item ids joined by "_". Regenerating combinations
	 * looks rows up here first, so values typed for "12_7" are kept as long as that path still
	 * exists.
	 */
	private Hashtable<String, Goods> optionMap = new Hashtable<String, Goods>();
	private RelativeLayout categoryPickerLayout;
	private RelativeLayout barcodeLayout;
	private RelativeLayout imageLayout;
	private RelativeLayout actionLayout;
	private RelativeLayout optionLayout;
	private RelativeLayout footerLayout = null;
	private LinearLayout detailLayout;
	private LinearLayout extraLayout;
	private View headerView;
	private TextView tipText;
	private ImageView arrowIcon;
	private EditText noteEdit;
	private EditText unitEdit;
	private Chronometer recordTimer;
	private int selectedPosition = 0;
	private int currentIndex = 0;
	private Goods2 goodsCopy;
	// region views
	private TextView categoryNameText;
	private TextView weighedGoodsText;
	// endregion
	private View loadingView;
	private ImageView specToggleIcon;
	private ImageView videoCoverImage;
	private RelativeLayout categoryListPanel;
	private RelativeLayout initialStockLayout;
	/**
	 * 1 while the extra section (QR code, link, service) is collapsed, 2 while it is expanded.
	 */
	private int curState;
	/**
	 * Maps a local spec thumbnail path to its uploaded URL, so specs that share one picture upload
	 * it once.
	 */
	private Hashtable<String, String> uploadedUrlCache = new Hashtable<String, String>();
	private Goods2 sourceGoods;
	private TextView delSpecText;
	private EditText priceEdit;
	private TextView stockUnit;
	private RelativeLayout selectSpecLayout;
	/**
	 * Set once the user uses record or delete (record only after permission is granted). Only then
	 * do checkAndFillGoods and publishGoods touch the audio; otherwise goodsAudio is sent as
	 * loaded.
	 */
	private boolean audioReady;
	/**
	 * Cached copy of the previously uploaded voice note; publishGoods deletes it after a new
	 * recording is uploaded.
	 */
	private String audioPath;
	private TextView shareDescText;
	private EditText keywordsEdit;
	private ImageView shelfLifeToggle;
	private TextView payPrice;
	private int categoryId = 0;
	private EditText goodsBarcodeEdit;
	private ImageView qrcodeImage;
	private ImageView videoThumbImage;
	private View categoryMask;
	private RelativeLayout moreLayoutB;
	private boolean openingStockRequested;
	private View permissionHintView;
	private View rootView;
	private RelativeLayout playButton;
	private RelativeLayout deleteButton;
	/**
	 * Created on first use and reused for later clicks.
	 */
	private SaleModeSettingPopup salesModePopup;
	private LinearLayout linkLayout;
	private LinearLayout serveLayout;
	private TextView specAddText;
	private EditText linkDisplayEdit;
	private ImageView batchThumbImage;
	private LinearLayout storeLayout;
	private RelativeLayout operationBarLayout;
	private TextView s_sale_ratio2;
	private LinearLayout specBatchSectionLayout;
	private LinearLayout spec_batch_ll;
	private RelativeLayout specBatchSectionLayoutRoot;
	private RelativeLayout spec_batch_sure_tv;
	private Button previewButton;
	private TextView specBatchEditBtn;
	/**
	 * True when opened to add a goods, that is when now_gc_id is neither -1 nor -2.
	 */
	private boolean isAddMode;
	private ImageView toastCloseIcon;
	private ScrollView showMoreTipsToastScrollView;
	private TextView lastEditTimeText2;
	private LinearLayout salesModeLayout;
	private ImageView typeImage;
	private TextView salesModeText;
	private TextView emptyHintText;
	/**
	 * QR code text passed in by the caller. When adding, it is drawn as a QR image and the extra
	 * section is opened.
	 */
	private String fromQuickGoodsAdd;
	/**
	 * Intent extra now_gc_id: -1 and -2 open an existing goods from goodsBean, -3 adds without a
	 * category, and any other value adds in that category.
	 */
	private int nowGcId;
	private RelativeLayout zspFMDeletBT;
	private RelativeLayout zspxzDelegeBT;
	private RelativeLayout unitLayout;
	private View goods_rl_bg;
	private RelativeLayout spec_add;
	private TextView businessModeText;
	private TextView s_sale_ratio;
	private RelativeLayout voiceLayoutA;
	/**
	 * Per-store preferences holding the sale_ratio and cost percentages.
	 */
	private SharedPreferences sp;
	private SpecGridAdapter specGroupAdapter;
	private ImageView collapseIcon;
	private SpecItemGridAdapter optionItemAdapter;
	private LinearLayout qrcodeLayout;
	private LinearLayout selectSpecNameLayout;
	/**
	 * Synthetic root (memberId 0) of the category tree, rebuilt on every onResume.
	 */
	private GoodsCategory rootCategory = null;
	private DecimalFormat df = new DecimalFormat("0.00");
	// 输入框获得焦点后置为 true，返回时提示
	private int loadCount = 0;
	private LinearLayout records;
	private LinearLayout leixingLayout;
	private RelativeLayout guanliLayout;
	private RelativeLayout shelfLifeLayout;
	private ImageView toastCloseImage;
	private boolean switchFlag;
	private TextView saleRatioText2;
	private TextView saleAreaLabelText;
	private int pendingCount = 0;
	private SimpleDateFormat dateTimeFormat;


	/**
	 * Shows the promotion mode from goodsModel.qianggouType on salesModeText, and hides or shows
	 * the promotion-price field of every spec row. The modes are "-1" off, "0" on, "1" a fixed
	 * period, "2" daily, "3" weekly and "4" monthly. Stored times are seconds, hence the * 1000L.
	 * Runs at startup and again when the sale-mode popup returns.
	 */
	private void refreshPromoteStatus()
	{
		LinearLayout layout = null;
		// Spec rows may live in specOptionLayout or in specListLayout. When both are empty, a fresh
		// LinearLayout with no children is used, so the loop below runs zero times.
		if (specOptionLayout.getChildCount() > 0)
		{
			layout = specOptionLayout;
		}else if(specListLayout.getChildCount()>0)
		{
			layout = specListLayout;
		}else{
			layout = new LinearLayout(this);
		}

		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View v = layout.getChildAt(i);
			if (v == null) continue;
			// qianggouType must not be null here; "-1" hides the row's promotion price.
			if (goodsModel.qianggouType.equalsIgnoreCase("-1"))//关闭促销
			{
				v.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}
			else
			{
				v.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}

		}
		if (goodsModel.qianggouType.equalsIgnoreCase("-1"))
		{
			salesModeText.setText("已关闭");
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("0"))
		{
			salesModeText.setText("已开启");
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("1"))
		{
			// A start still in the future shows 未开始, an end already past shows 已结束, and otherwise
			// the end is shown as yyyy/MM/dd HH:mm.
			if(goodsModel.qianggouStartTime*1000L>System.currentTimeMillis()){
				salesModeText.setText("未开始");
			}else if(goodsModel.qianggouEndTime*1000L<System.currentTimeMillis()){
				salesModeText.setText("已结束");
			}else{
				salesModeText.setText("到" + dateFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)) + "结束");
			}
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("2"))
		{
			// Only the time of day of the stored seconds is shown: a start of 09:00 and an end of
			// 18:00 read 每天09:00到18:00.
			salesModeText.setText("每天" + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到"
					+ timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));

		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("3"))
		{
			String start = "";
			// startDw and endDw hold "1" to "7", mapped to 周一 through 周日; any other value leaves
			// that day empty.
			switch (goodsModel.startDw)
			{
				case "1":
					start = "周一";
					break;
				case "2":
					start = "周二";
					break;
				case "3":
					start = "周三";
					break;
				case "4":
					start = "周四";
					break;
				case "5":
					start = "周五";
					break;
				case "6":
					start = "周六";
					break;
				case "7":
					start = "周日";
					break;
			}
			String end = "";
			switch (goodsModel.endDw)
			{
				case "1":
					end = "周一";
					break;
				case "2":
					end = "周二";
					break;
				case "3":
					end = "周三";
					break;
				case "4":
					end = "周四";
					break;
				case "5":
					end = "周五";
					break;
				case "6":
					end = "周六";
					break;
				case "7":
					end = "周日";
					break;
			}
			salesModeText.setText("每周" + start + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到" + end
					+ timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("4"))
		{
			// Here startDw and endDw are used as days of the month: "1" and "15" read
			// 每月1号09:00到15号18:00.
			salesModeText.setText("每月" + goodsModel.startDw + "号" + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到"
					+ goodsModel.endDw + "号" + timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));
		}
	}

	/**
	 * Resizes the spec-group grid to its rows and redraws it after a group is added, renamed or
	 * removed.
	 */
	private void refreshSpecGrid() {
		GoodsAddActivity.adjustGridHeight(specGrid);
		specGroupAdapter.notifyDataSetChanged();
	}

	
	/**
	 * This rebuilds one editable row per entry in goodsSpecs. Both containers are cleared first,
	 * specOptionLayout stays hidden, and the new rows go into specListLayout. Calling it again
	 * therefore replaces the rows rather than adding to them.
	 */
	private void rebuildSpecListViews() {
		// specOptionLayout is emptied as well, so collectSpecs, which reads its children, no
		// longer sees the combination rows after the switch.
		final LinearLayout container = specOptionLayout;
		container.removeAllViews();
		container.setVisibility(View.GONE);
		specListLayout.removeAllViews();
		for (int i = 0; i < goodsSpecs.size(); i++)
		{
			Goods info = goodsSpecs.get(i);
			final View optionView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item,null);
			// The tag is the spec path. collectSpecData matches it against group item ids and
			// optionMap keys.
			optionView .setTag(info.specs);
			EditText editText = (EditText) optionView.findViewById(R.id.goods_spec_et);
			editText.setVisibility(View.VISIBLE);
			// A real name is shown. A "默认" or empty name leaves the field blank, and a lone row of
			// that kind also hides its title, so the form reads as a plain price form.
			if(!info.specsName.equals("默认")&&(!"".equals(info.specsName))){
				editText.setText(info.specsName);
			}else{
				if(i==0&&goodsSpecs.size()==1)
				{
					optionView.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
				}
			}
			//上线规格判断
			if(goodsModel.hzSaleCtrl==1&& StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1"))
			{
				// The second stock field appears only when the goods has hzSaleCtrl 1 and the
				// store's pickup sale type is "1".
				optionView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
			}else{
				optionView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
			}
			if(goodsModel.qianggouType.equalsIgnoreCase("-1")){
				optionView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}else{
				optionView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}
			//规格图片
			if (!StringUtils2.isNullOrEmptyOrNull(info.thumb))
			{
				ImageView thumb = (ImageView) optionView.findViewById(R.id.thumb);
				thumb.setTag(info.thumb);
				if (info.thumb.contains("http"))
				{
					ImageLoader.getInstance().displayImage(info.thumb, thumb,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}
				else
				{
					String imageUri = ImageDownloader.Scheme.FILE.wrap(info.thumb);
					ImageLoader.getInstance().displayImage(imageUri, thumb,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}

			}
			RelativeLayout thumbLayout = (RelativeLayout) optionView.findViewById(R.id.thumb_bt_rl);
			thumbLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent selectIntent = new Intent(GoodsAddActivity.this.context,MultiBucketChooserActivity.class);
                    selectIntent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                    selectIntent.putExtra("key_activity_type", "activity_start_for_result");
                    selectIntent.putExtra("MaxPic", 1);
                    selectIntent.putExtra("title", "规格图片");
                    selectIntent.putExtra("PhotoZoom",true);
                    // coverImage is pointed at this row's thumb before the chooser opens, so the
                    // request-9 result lands in this row.
                    coverImage = (ImageView) optionView.findViewById(R.id.thumb);
                    ((Activity) context).startActivityForResult(selectIntent, 9);
                }
            });
			//商品价格
			final EditText priceEdit = (EditText) optionView.findViewById(R.id.goods_price_et);
			// The price is shown exactly as stored, as a string.
			priceEdit.setText(info.price);
			EditText promotePrice = (EditText) optionView.findViewById(R.id.goods_promoteprice_et);
			// A zero or negative promotion price is left blank.
			if(!StringUtils2.isNullOrEmptyOrNull(info.promotePrice)&&Double.valueOf(info.promotePrice)>0)
				promotePrice.setText(info.promotePrice);
			final EditText costEditText = (EditText) optionView.findViewById(R.id.cost_or_pv_et);
			// The cost is required (hint 必填) when getCostPms() is above 1, and optional otherwise.
			if (StorePrefs.getInstance().getCostPms() > 1)
			{
				costEditText.setHint("必填");
			} else
				costEditText.setHint("选填");
			// Cost fields exist only when hasRemainingQuota() holds; otherwise the cost row is
			// hidden in the else branch.
			if(hasRemainingQuota())
			{
				double pv2 = 0;
				if(!StringUtils2.isNullOrEmptyOrNull(info.pv)){
					pv2 = Double.valueOf(info.pv);
				}
				double p1 = 0;
				if(!StringUtils2.isNullOrEmptyOrNull(info.price))
				{
					p1 = Double.valueOf(info.price);
				}
				// pv holds the margin, so the cost shown is price minus pv: price 10 and pv 3 show
				// formatMoney(7.0). When the price is not above pv, the field stays empty.
				if(p1>pv2)
				{
					//成本
					if(!StringUtils2.isNullOrEmptyOrNull(info.price)){
						costEditText.setText(StringUtils2.formatMoney(Double.valueOf(p1 - pv2)));
					}
				}
				else{
					costEditText.setText("");
				}
				priceEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {

					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				// When the price field loses focus with a value below a filled cost, a toast is
				// shown and the price is raised to the cost, e.g. price 5 with cost 7 becomes 7.
				priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus)
						{
							if (!TextUtils.isEmpty(priceEdit.getText().toString()))
							{
								double price = Double.valueOf(priceEdit.getText().toString());
								if (!StringUtils2.isNullOrEmptyOrNull(costEditText.getText().toString()))
								{
									if (price < Double.valueOf((costEditText.getText().toString())))
									{
										Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
										priceEdit.setText(costEditText.getText().toString());
									}
								}
							}
						}
					}
				});
			}else{
				RelativeLayout relativeLayout = (RelativeLayout) optionView.findViewById(R.id.cost_or_pv_rl);
				relativeLayout.setVisibility(View.GONE);
			}
			//商品库存
			EditText stock = (EditText) optionView.findViewById(R.id.stock_et);
			//上线规格
			if(StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				// With pickup sale type "1", the ordinary stock field is hidden.
				optionView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
			}
			// Stock is shown as a double, so "5" reads "5.0"; a negative stock leaves the field
			// empty.
			if(!StringUtils2.isNullOrEmptyOrNull(info.stock)){
				double temp = Double.valueOf(info.stock);
				if(temp>=0){
					stock.setText(temp+"");
				}

			}

			//线上库存
			EditText hzStockView = (EditText) optionView.findViewById(R.id.hz_stock_et);
			if(!StringUtils2.isNullOrEmptyOrNull(info.hzStock)){
				double temp = Double.valueOf(info.hzStock);
				if(temp>=0){
					hzStockView.setText(temp+"");
				}

			}
			//销量基数
			EditText salesBase = (EditText) optionView.findViewById(R.id.sales_base_et);
			// A sales base of 0 is left blank.
			if(!StringUtils2.isNullOrEmptyOrNull(info.salesBase)){
				double temp = Double.valueOf(info.salesBase);
				if(temp>0){
					salesBase.setText(temp+"");
				}

			}

			//条形码
			EditText barcode = (EditText) optionView.findViewById(R.id.goods_barcode_et);
			barcode.setText(info.barcode);
			//商品编码
			EditText goodsNumber = (EditText) optionView.findViewById(R.id.goods_number_et);
			goodsNumber.setText(info.goodsNumber);
			RelativeLayout barcodeLayout = (RelativeLayout) optionView.findViewById(R.id.barcode_bt_rl);
			// The scan button records this row's barcode field in codeEdit and opens the scanner
			// with request 10.
			barcodeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    codeEdit = (EditText) optionView.findViewById(R.id.goods_barcode_et);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
			//删除规格按钮
			ImageView remove = (ImageView) optionView.findViewById(R.id.goods_spec_remove);
			// At least one row is kept. With several rows this one is removed; with one row left,
			// its custom name is cleared and its title hidden instead. Removed rows drop out at
			// the next collectSpecData, which rebuilds goodsSpecs from the remaining rows.
			remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(specListLayout.getChildCount()>1){
                        specListLayout.removeView(optionView);
                    }else if(specListLayout.getChildCount()==1){
                        View view = specListLayout.getChildAt(0);
                        if(view.findViewById(R.id.spec_title_rl).getVisibility()==View.VISIBLE)
                        {
                            EditText editText = (EditText) view.findViewById(R.id.goods_spec_et);
                            if(!TextUtils.isEmpty(editText.getText().toString())&&!editText.getText().toString().equals("默认")){
                                editText.setText("");
                            }
                            view.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
                        }
                    }

                }
            });
			specListLayout.addView(optionView);
		}
		// The single-spec area is shown; refreshSpecView and toggleSpecMode hide it again for the
		// combination view.
		singleSpecLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Clears specListLayout and hides the single-spec layout, then adds one row per entry of
     * goodsSpecs to specOptionLayout and shows that layout.
     */
    private void showSpecOptions() {
        // specListLayout is cleared, so collectSpecData can't read stale list rows while the
        // combination rows are shown.
        specListLayout.removeAllViews();
        singleSpecLayout.setVisibility(View.GONE);
        specOptionLayout.removeAllViews();

        int i=0;
        while (i<goodsSpecs.size()) {
            final Goods goods = goodsSpecs.get(i);
            final View itemView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item, null);

            // The tag is the combination path, the key that collectSpecs uses to write this row
            // back to optionMap.
            itemView.setTag(goods.specs);

            // Combination rows have no remove button; they change only when group items change.
            itemView.findViewById(R.id.goods_spec_remove).setVisibility(View.GONE);

            ((TextView)itemView.findViewById(R.id.spec_title_tv)).setText(goods.specsName);
            // With multi-unit on, up to three auxiliary units get their own price, cost,
            // promotion, number and barcode fields (suffixes 1 to 3). These are labelled with the
            // base unit and each auxiliary unit's name.
            if(goodsModel.isMoreUnit==1){
                if(goodsModel.getAuxiliaryUnits().size()>0){
                    itemView.findViewById(R.id.unit_name_rl).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.fuzhudanwei_ll1).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv)).setText(goodsModel.baseUnitName);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv1)).setText(((Language) goodsModel.getAuxiliaryUnits().get(0)).name);
                }if(goodsModel.getAuxiliaryUnits().size()>1){
                    itemView.findViewById(R.id.fuzhudanwei_ll2).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv2)).setText(((Language) goodsModel.getAuxiliaryUnits().get(1)).name);
                }if(goodsModel.getAuxiliaryUnits().size()>2){
                    itemView.findViewById(R.id.fuzhudanwei_ll3).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv3)).setText(((Language) goodsModel.getAuxiliaryUnits().get(2)).name);
                }
            }

            // The hz stock field follows the same rule as in the list rows: hzSaleCtrl 1 and
            // pickup sale type "1".
            if(goodsModel.hzSaleCtrl==1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
                itemView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
            }
            // The promotion fields of the base unit and of every auxiliary unit follow
            // qianggouType together.
            if(goodsModel.qianggouType.equalsIgnoreCase("-1")){
                itemView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl1).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl2).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl3).setVisibility(View.GONE);
            }else{
                itemView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl1).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl2).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl3).setVisibility(View.VISIBLE);
            }

            if (!StringUtils2.isNullOrEmptyOrNull(goods.thumb)) {
                ImageView iv = (ImageView) itemView.findViewById(R.id.thumb);
                iv.setTag(goods.thumb);
                if (goods.thumb.contains("http")) {
                    ImageLoader.getInstance().displayImage(goods.thumb, iv, XunXinBizApplication.getInstance().goodsImageOptions);
                } else {
                    String imageUriValue = ImageDownloader.Scheme.FILE.wrap(goods.thumb);
                    ImageLoader.getInstance().displayImage(imageUriValue, iv, XunXinBizApplication.getInstance().goodsImageOptions);
                }
            }

            ((RelativeLayout)itemView.findViewById(R.id.thumb_bt_rl)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "规格图片");
                    intent.putExtra("PhotoZoom", true);
                    // The chooser result for request 9 will fill this row's thumb.
                    coverImage=(ImageView)itemView.findViewById(R.id.thumb);
                    ((Activity) context).startActivityForResult(intent, 9);
                }
            });

            final EditText priceE=(EditText)itemView.findViewById(R.id.goods_price_et);
            priceE.setText(goods.price);

            EditText priceE1=(EditText)itemView.findViewById(R.id.goods_price_et1);
            priceE1.setText(goods.price1);

            EditText priceE2=(EditText)itemView.findViewById(R.id.goods_price_et2);
            priceE2.setText(goods.price2);

            EditText priceE3=(EditText)itemView.findViewById(R.id.goods_price_et3);
            priceE3.setText(goods.price3);

            final EditText pvE=(EditText)itemView.findViewById(R.id.cost_or_pv_et);

            // Auxiliary-unit costs are shown and stored as typed in cost1 to cost3, unlike the
            // base cost, which is derived from pv.
            final EditText pvE1=(EditText)itemView.findViewById(R.id.cost_or_pv_et1);
            pvE1.setText(goods.cost1);
            final EditText pvE2=(EditText)itemView.findViewById(R.id.cost_or_pv_et2);
            pvE2.setText(goods.cost2);
            final EditText pvE3=(EditText)itemView.findViewById(R.id.cost_or_pv_et3);
            pvE3.setText(goods.cost3);
            String pvHint="选填";
            if(StorePrefs.getInstance().getCostPms()>1){
                pvHint="必填";
            }
            pvE.setHint(pvHint);
            pvE1.setHint(pvHint);
            pvE2.setHint(pvHint);
            pvE3.setHint(pvHint);


            // The base cost is derived as price minus pv, the margin, in the same way as in the
            // list rows.
            if (hasRemainingQuota()) {
                double pv=0.0;
                if( !StringUtils2.isNullOrEmptyOrNull(goods.pv) ){
                    pv=Double.valueOf(goods.pv);
                }
                double price=0.0;
                if( !StringUtils2.isNullOrEmptyOrNull(goods.price) ){
                    price=Double.valueOf(goods.price);
                }
                if(price>pv){
                    if( !StringUtils2.isNullOrEmptyOrNull(goods.price) )
                        pvE.setText(StringUtils2.formatMoney(Double.valueOf(price-pv)));
                }else{
                    pvE.setText("");
                }

                priceE.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // A price below a filled cost is raised to the cost when the field loses focus.
                priceE.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            if(!TextUtils.isEmpty(priceE.getText().toString())){
                                double price= Double.valueOf(priceE.getText().toString());
                                if(!StringUtils2.isNullOrEmptyOrNull(pvE.getText().toString()) && price<Double.valueOf(pvE.getText().toString())){
                                    Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
                                    priceE.setText(pvE.getText().toString());
                                }
                            }
                        }
                    }
                });
            }else{
                itemView.findViewById(R.id.cost_or_pv_rl).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl1).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl2).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl3).setVisibility(View.GONE);
            }


            EditText promotePriceE=(EditText)itemView.findViewById(R.id.goods_promoteprice_et);
            // Each promotion price is shown only when it is above 0.
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice) && Double.valueOf(goods.promotePrice)>0){
                promotePriceE.setText(goods.promotePrice);
            }

            EditText promotePriceE1=(EditText)itemView.findViewById(R.id.goods_promoteprice_et1);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice1) && Double.valueOf(goods.promotePrice1)>0){
                promotePriceE1.setText(goods.promotePrice1);
            }
            EditText promotePriceE2=(EditText)itemView.findViewById(R.id.goods_promoteprice_et2);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice2) && Double.valueOf(goods.promotePrice2)>0){
                promotePriceE2.setText(goods.promotePrice2);
            }
            EditText promotePriceE3=(EditText)itemView.findViewById(R.id.goods_promoteprice_et3);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice3) && Double.valueOf(goods.promotePrice3)>0){
                promotePriceE3.setText(goods.promotePrice3);
            }


            EditText stockE=(EditText)itemView.findViewById(R.id.stock_et);
            // With pickup sale type "1", the ordinary stock field is hidden.
            if(StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
                itemView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
            }
            // A stock, hz stock or sales base that fails to parse throws and skips the rest of
            // this block, leaving those fields blank; the row is still added.
            try {
                if(!StringUtils2.isNullOrEmptyOrNull(goods.stock)){
                    double stock=Double.valueOf(goods.stock);
                    if(stock>=0) {
                        stockE.setText(stock + "");
                    }
                }
                EditText hzStockE=(EditText)itemView.findViewById(R.id.hz_stock_et);
                if(!StringUtils2.isNullOrEmptyOrNull(goods.hzStock)) {
                    double hzStock = Double.valueOf(goods.hzStock);
                    if(hzStock>=0) {
                        hzStockE.setText(hzStock + "");
                    }
                }
                EditText salesBaseE=(EditText)itemView.findViewById(R.id.sales_base_et);
                if(!StringUtils2.isNullOrEmptyOrNull(goods.salesBase)) {
                    double salesBase = Double.valueOf(goods.salesBase);
                    if (salesBase > 0) {
                        salesBaseE.setText(salesBase + "");
                    }
                }

            }catch (Exception e){

            }
            ((EditText)itemView.findViewById(R.id.goods_number_et)).setText(goods.goodsNumber);
            ((EditText)itemView.findViewById(R.id.goods_number_et1)).setText(goods.goodsNumber1);
            ((EditText)itemView.findViewById(R.id.goods_number_et2)).setText(goods.goodsNumber2);
            ((EditText)itemView.findViewById(R.id.goods_number_et3)).setText(goods.goodsNumber3);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et)).setText(goods.barcode);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et1)).setText(goods.barcode1);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et2)).setText(goods.barcode2);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et3)).setText(goods.barcode3);

            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Each of the four scan buttons points codeEdit at its own barcode field
                    // before opening the scanner with request 10.
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et1);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et2);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et3);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });

             // Rows are added in goodsSpecs order.
             specOptionLayout.addView(itemView);
             i++;
         }
         specOptionLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Rebuilds goodsSpecs from the rows of specListLayout. Only the first spec group is read, and when
     * there are no groups a group and item both titled "默认" are made first, so specGroups.get(0)
     * below always exists.
     */
    private void collectSpecData() {
        // A goods with no groups gets a default group and item here, so the group 0 read below
        // always exists.
        if(specGroups.size()==0){
            ItemGroup group = new ItemGroup("默认");
            GroupItem item = new GroupItem("默认");
            group.items.add(item);
            group.expanded = true;
            specGroups.add(group);
        }
        List<List<GroupItem>> combinations = new ArrayList<List<GroupItem>>();
        List<GroupItem> items = specGroups.get(0).items;
        //第一个规格组
        List<GroupItem> defaultItems = new ArrayList<GroupItem>();

        for (int j = 0; j < specListLayout.getChildCount(); j++) {
            View twoLevelView =  specListLayout.getChildAt(j);

            //每一个规格项
            String id = (String) twoLevelView.getTag();
            // The first untagged row ends the scan, and the rows after it are ignored.
            if (id == null) {
                break;
            }

            Goods modifiedItem = null;
            // The stored row is reused, so Goods fields that readSpecFromView doesn't set keep
            // their values. A null entry or an unknown path gets a fresh Goods keyed by the tag.
            if (optionMap.containsKey(id)) {
                modifiedItem = optionMap.get(id);
                if (modifiedItem == null) {
                    modifiedItem = new Goods();
                    modifiedItem.specs = id;
                }
            } else {
                modifiedItem = new Goods();
                modifiedItem.specs = id;
            }
            readSpecFromView(modifiedItem, twoLevelView);
            optionMap.put(id, modifiedItem);

            //规格名称
            boolean isFound = false;
            // A row whose tag equals a group item id keeps that item, renamed from the row's name
            // field. A lone row with an empty name is titled "默认".
            for(int i=0; i<items.size(); i++){
                if(items.get(i).id.equals(id)){
                    EditText specNameE=(EditText)twoLevelView.findViewById(R.id.goods_spec_et);
                    if(items.size()==1 && specListLayout.getChildCount()==1 && TextUtils.isEmpty(specNameE.getText().toString()))
                        items.get(i).title="默认";
                    else
                        items.get(i).title=specNameE.getText().toString();
                    defaultItems.add(items.get(i));
                    isFound = true;
                    break;
                }
            }

            // A row added with the add button matches no item. It gets a new item whose id and
            // title come from its optionMap entry, stored just above, so the row's tag becomes the
            // item id.
            if(!isFound){
                GroupItem item = new GroupItem("默认");
                if (optionMap.containsKey(id)) {
                    Goods item2 = optionMap.get(id);
                    if(item2!=null){
                        item.id=item2.specs;
                        item.title=item2.specsName;
                    }
                }
                defaultItems.add(item);
            }
        }
        // The old item list is emptied and replaced by the items in row order, so rows that were
        // removed drop their items and the group matches the visible list.
        items.clear();
        specGroups.get(0).items = defaultItems;
        combinations.add(defaultItems);

        // With a single group, buildCombinations yields one Goods per item, reusing the optionMap
        // entries just written, so goodsSpecs follows the row order.
        goodsSpecs.clear();
        buildCombinations(combinations, 0, new ArrayList<GroupItem>());
    }

    /**
     * Starts an AMR narrow-band recording into the staging file in the app's music directory,
     * first releasing any earlier recorder. The same path string is built in loadVoiceFile and
     * onDestroy.
     */
    private void startRecording() {
        try {
            recordTimer.setText("00:00");
            recordFilePath = getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "goodsstaging.amr";
            releaseRecorder();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFilePath);
            // prepare() must come after the source, format, encoder and output settings. An
            // IOException is only printed, and no recording is made.
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback but keeps the player; playAudio releases it before creating the next one.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, as when
     * stop follows start too closely. Catching it lets reset and release still free the recorder.
     */
    private void stopRecording() {
        if (recorder != null) {
            try{
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

	/**
	 * Second upload step: sends all local figures and images in one batch, puts the returned URLs
	 * back, then continues with uploadDetailImages. If none are local, it goes straight on.
	 */
	private void uploadImages() {
		// extraTexts is reused as the upload list, with figures first and images after them.
		this.goodsModel.extraTexts.clear();
		this.goodsModel.extraTexts.addAll(goodsModel.getFigureUrls());
		this.goodsModel.extraTexts.addAll(goodsModel.getImageUrls());

		if (this.goodsModel.hasNonHttpFigure() || this.goodsModel.hasNonHttpImage()) {
			TransferClient.getInstance().uploadFiles(
					this.goodsModel.extraTexts, new UploadCallback() {

						@Override
						public void onSuccess(List<String> urls) {
							// The reply is split by the original figure count n: with 2 figures
							// and 3 images, urls 0 and 1 become figures and urls 2 to 4 become
							// images. This relies on the URLs coming back in the order they were
							// sent.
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

							// A path that is still not http after the upload stops the chain with
							// a toast.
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
							// A failed batch hides the loading view, and the goods is not
							// published.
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
			// A thumb that doesn't start with h or H is a local file; an empty thumb needs no
			// upload.
			if(!TextUtils.isEmpty(spec.thumb) && spec.thumb.charAt(0) != 'h' && spec.thumb.charAt(0) != 'H') {
				// Only the first uncached local thumb is uploaded: break ends the scan, and the
				// success handler calls this method again, which scans from the start. Example:
				// specs A and B share local a.jpg. The first pass uploads it for A; the next pass
				// skips A as remote, rewrites B from the cache without uploading, and moves on to
				// uploadImages.
				if(!uploadedUrlCache.containsKey(spec.thumb)) {
					TransferClient.getInstance().uploadImage(spec.thumb, new UploadCallback2() {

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
			                   	// The expected reply is result "0" with datas.ori_url. Any other
			                   	// shape hides the loading view and stops the chain.
			                   	if (!jsonObject.isNull("result")) {
			                   		if(jsonObject.getString("result").equals("0")){
			                   			if (!jsonObject.isNull("datas")) {
			                   				JSONObject datasObject = jsonObject.getJSONObject("datas");
			                   				if(!datasObject.isNull("ori_url")) {
			                   					uploadedUrlCache.put(spec.thumb, datasObject.getString("ori_url"));
			                 					spec.thumb = datasObject.getString("ori_url");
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
					bNeed = true;
					break;
				} else {
					// A cached thumb is swapped for its URL without another request.
					spec.thumb = uploadedUrlCache.get(spec.thumb);
				}
			}
		}
		
		// Reached only when no spec thumb needed an upload in this pass.
		if(!bNeed) {
			uploadImages();
		}
	}

	/**
	 * Last upload step before publishGoods: a local video is uploaded and its URL stored. An empty
	 * or remote video goes straight to publishing.
	 */
	private void uploadVideo(){
		if (TextUtils.isEmpty(goodsModel.goodsVideo) ||
				goodsModel.goodsVideo.charAt(0) == 'h' ||
				goodsModel.goodsVideo.charAt(0) == 'H')
		{
			publishGoods();
		}else{
			// The local path is kept because goodsVideo is overwritten with the URL before the
			// cover thumbnail is taken from the file.
			final String videoPath = this.goodsModel.goodsVideo;
			TransferClient.getInstance().uploadImage(goodsModel.goodsVideo, new UploadCallback2() {
				@Override
				public void onSuccess(Object obj) {
					handleResponse((String) obj);
				}

				@Override
				public void onFailure(Throwable error, String msg){
					// A failed video upload shows a toast and does not publish.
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

						if(TextUtils.isEmpty(goodsModel.goodsVideoCover)){
							// No cover chosen: upload a thumbnail taken from the video, then delete it locally
							final String coverPath = ImageCompressor.getVideoThumbnail(videoPath);
							// The temporary thumbnail is deleted whether its upload succeeds or
							// fails. On failure the goods is still published, without a cover.
							TransferClient.getInstance().uploadImage(coverPath, new UploadCallback2() {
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
									// parseUrl returns "" for a bad reply, which leaves the cover
									// empty.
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
     * Fourth step: uploads a local video cover, then calls uploadVideo. With the cover already
     * set, uploadVideo skips making a cover from the video frame.
     */
    private void uploadVideoCover() {
        if (!(TextUtils.isEmpty(goodsModel.goodsVideoCover) ||
                goodsModel.goodsVideoCover.charAt(0) == 'h' ||
                goodsModel.goodsVideoCover.charAt(0) == 'H'))
        {
            TransferClient.getInstance().uploadImage(goodsModel.goodsVideoCover,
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
                                                // The remote cover replaces the local path, and the
                                                // chain moves on to the video.
                                                goodsModel.goodsVideoCover = datasObject
                                                        .getString("ori_url");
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
	 * Third step: if any share picture is a local path, the whole shareFigureUrls list is uploaded
	 * and replaced by the returned URLs; uploadVideoCover runs next.
	 */
	private void uploadDetailImages(){
		boolean hasLocalImage = false;
		// One local path is enough to send the full list; remote entries go along with it.
		for (int i = 0; i < goodsModel.getShareFigureUrls().size(); i++) {
			String shareUrl = (String) goodsModel.getShareFigureUrls().get(i);
			if(!(TextUtils.isEmpty(shareUrl) || shareUrl.charAt(0) == 'h'
					|| shareUrl.charAt(0) == 'H')) {
				hasLocalImage = true;
			}
		}

		if(hasLocalImage){
			TransferClient.getInstance().uploadFiles(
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
		// Fills the node's children from ClassDao by its memberId and recurses only into children
		// whose childCount is 0. A null result leaves the node's children null and stops there.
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
	 * Copies one spec row into spec: thumb, name, prices, margin, auxiliary-unit costs, promotion
	 * prices, stocks, sales base, numbers and barcodes. Values are stored as the raw text typed.
	 */
	private void readSpecFromView(Goods spec, View specView) {
		//region images
		ImageView thumbImage = (ImageView) specView.findViewById(R.id.thumb);
		// The row's thumb tag wins; without one, the spec takes the first image, if there is one.
		if (!StringUtils2.isEmpty(thumbImage.getTag())) {
			spec.thumb = (String) thumbImage.getTag();
		} else if (goodsModel.getImageUrls().size() > 0){
			spec.thumb = (String) goodsModel.getImageUrls().get(0);
		}
		//endregion

		EditText goods_spec_et = (EditText) specView
				.findViewById(R.id.goods_spec_et);
		// An empty name field leaves specsName as it was.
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

			// The base cost is stored as a margin: price 12 and cost 8 give pv formatMoney(4.0),
			// and a cost above the price or an empty cost gives "0". Without hasRemainingQuota(),
			// pv is left unchanged.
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
			
			// Auxiliary-unit costs are copied as typed, not turned into margins.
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

		// The stock fields are stored as raw text; an empty field gives "".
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
	 * Sets a grid's layout height to the measured height of its rows plus fixed gaps, with three
	 * columns assumed.
	 */
	public static void adjustGridHeight(final DynamicGridView gridView) {
		SortableGridAdapter adapter = (SortableGridAdapter) gridView
				.getAdapter();
		// A grid without an adapter is left unchanged.
		if (adapter == null) {
			return;
		}

		int totalHeight = 0;
		// Three columns are assumed for every grid passed in.
		int rw = 3;

		// Measure one item per row of three
		for (int i = 0; i < adapter.getCount(); i += rw) {
			View listItem = adapter.getView(i, null, gridView);
			// measure(0, 0) passes UNSPECIFIED for both sides, which gives the item's natural
			// height.
			listItem.measure(0, 0);
			// The gap per row is 10dp for spec groups, 1dp for spec items and 8dp for the picture
			// grids, each rounded to pixels.
			if (adapter instanceof SpecGridAdapter) {
				totalHeight += (listItem.getMeasuredHeight() + (int) (10 * density + 0.5f));
			} else {
				if (adapter instanceof SpecItemGridAdapter) {
					totalHeight += listItem.getMeasuredHeight() + (int) (1 * density + 0.5f);
				} else {
					totalHeight += (listItem.getMeasuredHeight() + (int) (8 * density + 0.5f));
				}
			}
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// Example: a picture grid of 7 cells at density 3 with 100 px cells has rows at 0, 3 and
		// 6, giving 3 * (100 + 24) = 372 px, plus 12dp = 36 px, for 408 px in total.
		float offset = 12;
		if (adapter instanceof SpecGridAdapter) {
			offset = 20;
		} else if (adapter instanceof SpecItemGridAdapter) {
			offset = 30;
		}
		// +0.5f rounds to the nearest pixel. With density 2, a SpecGridAdapter gets a 20 px gap
		// per row plus 40 px in total.
		totalHeight += (int) (offset * density + 0.5f);
		params.height = totalHeight;
		gridView.setLayoutParams(params);
	}

	/**
	 * multiSpecMode true means multi-spec mode. Switching back to a single spec is refused with multi-unit
	 * on or more than one spec group, since the single layout holds one spec.
	 */
	private void toggleSpecMode(OptionItem item){
		if (multiSpecMode) {
			// Each refusal returns before multiSpecMode changes.
			if (goodsModel.isMoreUnit == 1) {
				Toast.makeText(this, "目前开启了多单位\n无法切换为通用规格模式", Toast.LENGTH_SHORT).show();
				return;
			}

			if (specGroups.size() > 1) {
				Toast.makeText(this, "目前有两种以上规格组合\n无法切换为通用规格模式", Toast.LENGTH_SHORT).show();
				return;
			}

			// Back to single-spec: collectSpecs(true) saves the combination rows into optionMap
			// and rebuilds goodsSpecs, and the list rows are then drawn from it.
			if (singleSpecLayout.getVisibility() == View.GONE) {
				singleSpecLayout.setVisibility(View.VISIBLE);
				collectSpecs(true);
				rebuildSpecListViews();
				specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_y);
				specBatchEditBtn.setVisibility(View.GONE);
				specDetailLayout2.setVisibility(View.GONE);
			}
			// multiSpecMode flips even when the layout was already in the target visibility.
			multiSpecMode = false;
		} else {
			// To multi-spec: the list rows are read first by collectSpecData, which also makes
			// group 0's items match them. They are then drawn as combination rows.
			multiSpecMode = true;
			if (singleSpecLayout.getVisibility() == View.VISIBLE) {
				singleSpecLayout.setVisibility(View.GONE);
				collectSpecData();
				if(specGroups.size()>0) {
					specGroups.get(0).expanded = true;
				}
				showSpecOptions();

				specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_x);
				// Group titles are joined by "; ". Only a lone 默认 group shows the prompt to set
				// specs up.
				StringBuilder spec=new StringBuilder();
				for(int i=0;i<specGroups.size();i++){
					if( i==0 ){}else{
						spec.append("; ");
					}
					spec.append(specGroups.get(i).title);
				}
				if(spec.toString().equalsIgnoreCase("默认")){
					specSummaryText.setText("请设置规格管理");
				}else{
					specSummaryText.setText(spec.toString());
				}
				specBatchEditBtn.setVisibility(View.VISIBLE);
				specDetailLayout2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Plays the file or URL in a loop until stopPlayback, after releasing any earlier player. A
	 * failed load resets playState and the play button.
	 */
	private void playAudio(String url){
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.prepare();
			player.setLooping(true);
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
			playState = 0;
			playButton.setSelected(false);
			Toast.makeText(context, "播放录音失败", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Turns one combination row into a Goods: the ids joined by "_" form the specs path, and the
     * titles joined by "+" form the name. Items 12 (红) and 7 (L) give "12_7" and "红+L". An
     * existing optionMap entry for the path is reused with only its name updated, and the Goods is
     * appended to goodsSpecs.
     */
    private void addSpecCombination(List<GroupItem> row) {

        StringBuilder path = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                path.append("_" + row.get(i).id);
                names.append("+" + row.get(i).title);
            } else {
                path.append(row.get(i).id);
                names.append(row.get(i).title);
            }
        }

        Goods node;
        if (optionMap.containsKey(path.toString())) {
            node = optionMap.get(path.toString());

            if (node == null) {
                node = new Goods();
                node.specs = path.toString();
            }
        } else {
            node = new Goods();
            node.specs = path.toString();
        }

        node.specsName = names.toString();
        optionMap.put(path.toString(), node);
        goodsSpecs.add(node);
    }

    /**
     * Depth-first Cartesian product of the groups from pos onward. row holds the items picked so
     * far and is copied for each branch, so siblings never share a list. Colours [红, 蓝] and sizes
     * [S, M, L] give six rows: 红S, 红M, 红L, 蓝S, 蓝M, 蓝L.
     */
    private void buildCombinations(List<List<GroupItem>> groups, int pos, List<GroupItem> row) {
        if (pos < groups.size() - 1) {
            // An empty group is skipped rather than producing no combinations.
            if (groups.get(pos).size() == 0) {
                buildCombinations(groups, pos + 1, row);
            } else {
                for (int i = 0; i < groups.get(pos).size(); i++) {
                    List<GroupItem> rowcpy = new ArrayList<GroupItem>(row);
                    rowcpy.add(groups.get(pos).get(i));
                    buildCombinations(groups, pos + 1, rowcpy);
                }
            }
        } else if (pos == groups.size() - 1) {
            // An empty last group still emits the row built so far, so [红, 蓝] and [] give two
            // rows. With no groups at all, nothing is emitted.
            if (groups.get(pos).size() == 0) {
                addSpecCombination(row);
            } else {
                for (int i = 0; i < groups.get(pos).size(); i++) {
                    List<GroupItem> rowcpy = new ArrayList<GroupItem>(row);
                    rowcpy.add(groups.get(pos).get(i));
                    addSpecCombination(rowcpy);
                }
            }
        }
    }

    /**
     * 1 starts looping playback of recordFilePath; any other value stops it.
     */
    private void handleAudioAction(int mode) {
        if (mode == 1) {
            playAudio(recordFilePath);
        } else {
            stopPlayback();
        }
    }

    /**
     * Rebuilds goodsSpecs from the groups. With multi false, it then opens RemoveSpecActivity with
     * the old (allSpecPrices) and new combinations; on success it redraws the combination rows and
     * makes the new list the baseline. With multi true, only the rebuild runs, and callers redraw.
     */
    private void checkAndSaveSpecs(boolean multi) {
        if (!collectSpecs(multi))
            return;
        if (!multi) {
            RemoveSpecActivity.start(this, allSpecPrices, goodsSpecs, new RemoveSpecActivity.OnFinishListener() {
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        showSpecOptions();
                        if (!multi) {
                            allSpecPrices.clear();
                            allSpecPrices.addAll(goodsSpecs);
                        }
                    }
                }
            });
        }
    }

    /**
     * Saves the visible combination rows into optionMap by path, then rebuilds goodsSpecs as the
     * product of all group items. Returns false, leaving goodsSpecs unchanged, when there is no
     * group, or when multi is false and a group has no items (a toast names that group).
     */
    private boolean collectSpecs(boolean multi) {
        // Rows are read before regenerating, so typed values sit in optionMap and
        // addSpecCombination picks them up again.
        for (int idx = 0; idx < specOptionLayout.getChildCount(); idx++) {
            View childview = specOptionLayout.getChildAt(idx);
            String path = (String) childview.getTag();
            if (path == null)
                break;
            Goods node;
            if (optionMap.containsKey(path)) {
                node = optionMap.get(path);
                if (node == null) {
                    node = new Goods();
                    node.specs = path;
                }
            } else {
                node = new Goods();
                node.specs = path;
            }
            readSpecFromView(node, childview);
            optionMap.put(path, node);
        }

        // without any spec group, or with an empty one in single mode, nothing is collected
        boolean ok = false;
        List<List<GroupItem>> itemBlocks = new ArrayList<List<GroupItem>>();
        for (int i = 0; i < specGroups.size(); i++) {
            List<GroupItem> specRow = specGroups.get(i).items;
            // multi true lets empty groups through; buildCombinations skips them.
            if (specRow.size() > 0 || multi) {
                itemBlocks.add(specRow);
                ok = true;
            } else {
                Toast.makeText(this, "请添加“" + specGroups.get(i).title + "”的规格项", Toast.LENGTH_SHORT).show();
                ok = false;
                break;
            }
        }

        if (!ok) {
            return false;
        }

        // A new list is assigned rather than clearing the old one.
        goodsSpecs = new ArrayList<Goods>();
        buildCombinations(itemBlocks, 0, new ArrayList<GroupItem>());
        return true;
    }

    /**
     * 1 starts recording to the staging file; any other value stops and releases the recorder.
     */
    private void handleSpecAction(int whichButton) {
        if (whichButton == 1) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Shows group pos in the item grid, with its title on the add-item label and its items in the
     * adapter. Delete-group is offered only when more than one group exists.
     */
    private void showSpecGroup(int pos) {
        if (this.specGroups.size() <= 1) {
            delSpecText.setVisibility(View.GONE);
        } else {
            delSpecText.setVisibility(View.VISIBLE);
        }

        addSpecItemText.setText(specGroups.get(pos).title);
        optionItemAdapter.addItems(specGroups.get(pos).items);

        adjustGridHeight(specItemGrid);
        optionItemAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the spec mode in use (multiSpecMode, switched by toggleSpecMode); several spec groups need the
     * multi-spec view. (specOpen, which onCreate sets to 1 for every goods, does not tell the mode.)
     */
    private void refreshSpecView() {
        if (specGroups.size() > 1) {
            multiSpecMode = true;
        }

        if (multiSpecMode) {
            specToggleIcon.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_x);
            specBatchEditBtn.setVisibility(View.VISIBLE);
            specDetailLayout2.setVisibility(View.VISIBLE);
            StringBuilder specNames = new StringBuilder();
            for (int i = 0; i < specGroups.size(); i++) {
                if (i != 0) {
                    specNames.append("; ");
                }
                specNames.append(specGroups.get(i).title);
            }

            if (specNames.toString().equalsIgnoreCase("默认")) {
                specSummaryText.setText("请设置规格管理");
            } else {
                specSummaryText.setText(specNames.toString());
            }

            specOptionLayout.setVisibility(View.VISIBLE);
            singleSpecLayout.setVisibility(View.GONE);

            // The rows on screen are saved before the combination rows are redrawn from
            // goodsSpecs.
            checkAndSaveSpecs(true);
            showSpecOptions();
        } else {
            specToggleIcon.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_y);
            specBatchEditBtn.setVisibility(View.GONE);

            specDetailLayout2.setVisibility(View.GONE);
            specOptionLayout.setVisibility(View.GONE);
            singleSpecLayout.setVisibility(View.VISIBLE);
            if (specGroups.size() > 0) {
                // Group 0's item titles are copied onto the specs by index before the list rows
                // are redrawn.
                List<GroupItem> newList = specGroups.get(0).items;
                for (int i = 0; i < newList.size(); i++) {
                    if (goodsSpecs.size() > i) {
                        goodsSpecs.get(i).specsName = newList.get(i).title;
                    }
                }
            }
            rebuildSpecListViews();
        }
    }

    /**
     * Asks before discarding edits; cancel just closes the dialog.
     */
    private void confirmDiscard() {
        dialog = new ConfirmDialog(context, "GoodsAddActivity", 1);
        dialog.setTitle("确定要放弃修改？");
        dialog.setMessage("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                // A new goods already submitted from this screen is deleted through the API (what
                // code 7) rather than by simply closing the screen.
                if (isSubmitPending && isAddMode) {
                    GoodsApi api = new GoodsApi(context, handler, 7);
                    api.deleteGoods(String.valueOf(goodsModel.goodsId));
                } else {
                    finish();
                }
            }
        }, "确定");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
            }
        }, "取消");
        dialog.show();
    }

    /**
     * Deletes the voice file at recordFilePath if it exists. The delete button calls it only while
     * neither recording nor playing.
     */
    private void deleteTempFile() {
        File file = new File(recordFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * True when getCostPms() is at least 1; only then are cost fields shown and margins (pv)
     * derived from them.
     */
    private boolean hasRemainingQuota() {
        return StorePrefs.getInstance().getCostPms() >= 1;
    }

    /**
     * True if camera, write storage or read storage is not granted. It only decides whether to
     * show the hint banner while AndPermission asks.
     */
    private boolean lacksMediaPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Releases the recorder without stopping it. Called before a new recorder is made and in
     * onDestroy.
     */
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

    /**
     * Puts goodsModel values on the views that other screens may change (unit, share text,
     * business mode, shelf life), and shows the remote video cover and a frame of a remote video.
     * Called from onResume and after the goods detail arrives (message 5).
     */
    private void fillFormFromGoods() {
        if (weighedGoodsText != null) {
            // Weighed goods: goodsUnit 1 shows 斤 when weightUnit is 1 and 公斤 otherwise; any other
            // goodsUnit shows 否.
            weighedGoodsText.setText(goodsModel.goodsUnit == 1 ? goodsModel.weightUnit == 1 ? "斤" : "公斤" : "否");
        }
        // setText fires the text watchers, which set dirty. The saved value is restored, so
        // loading doesn't count as an edit.
        boolean wasDirty = dirty;
        goodsNameEdit.setText(goodsModel.goodsDesc);
        goodsKeywordsEdit.setText(goodsModel.keywords);
        dirty = wasDirty;
        if (!TextUtils.isEmpty(goodsModel.baseUnitName)) {
            if (unitText != null) {
                unitText.setText(getUnitSummary());
            }
        }
        StorePrefs.getInstance().setBaseUnitName(goodsModel.baseUnitName);

        if (!TextUtils.isEmpty(goodsModel.wxShareText)) {
            if (shareDescText != null)
                shareDescText.setText(goodsModel.wxShareText);
        }
        // Only a remote cover is loaded here; a cover chosen on this screen is set on the view in
        // onActivityResult.
        if (!TextUtils.isEmpty(goodsModel.goodsVideoCover) && (goodsModel.goodsVideoCover.startsWith("h") || goodsModel.goodsVideoCover.startsWith("H"))) {
            ImageLoader.getInstance().displayImage(
                    goodsModel.goodsVideoCover, videoCoverImage,
                    XunXinBizApplication.getInstance().goodsImageOptions);
            zspFMDeletBT.setVisibility(View.VISIBLE);
            zspFMDeletBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    goodsModel.goodsVideoCover = "";
                    zspFMDeletBT.setVisibility(View.GONE);
                    videoCoverImage.setImageBitmap(null);
                }
            });
        }

        if (!TextUtils.isEmpty(goodsModel.goodsVideo) && (goodsModel.goodsVideo.startsWith("h") || goodsModel.goodsVideo.startsWith("H"))) {
            // A frame of a remote video is fetched on a new thread and handed to the handler as
            // message 6, which sets it on the view on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    Bitmap result = null;

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(goodsModel.goodsVideo, new HashMap<String, String>());
                        result = mmr.getFrameAtTime();
                    } catch (java.lang.IllegalArgumentException ex) {
                        Log.e("devlog", ex.toString());
                    } finally {
                        try {
                            mmr.release();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    if (result != null) {
                        Message message = new Message();
                        message.what = 6;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("msg", result);
                        message.setData(bundle);
                        handler.sendMessage(message);  //通知主线程更新图片
                    }
                }
            }).start();
        }

        // The opening-stock row is shown only for pickup sale type "1" with purchaseSaleCtrl 1.
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            if (goodsModel.purchaseSaleCtrl == 1) {
                initialStockLayout.setVisibility(View.VISIBLE);
            } else {
                initialStockLayout.setVisibility(View.GONE);
            }
        } else {
            initialStockLayout.setVisibility(View.GONE);
        }
        if (businessModeText != null) {

            // The label joins the modes: purchaseSaleCtrl 1 with type 1, plus hz sale, reads
            // 进货销售>代销;合作销售.
            String shoplabel = "";
            if (goodsModel.purchaseSaleCtrl == 1) {
                shoplabel = shoplabel + "进货销售";
                if (goodsModel.purchaseSaleType == 0) {
                    shoplabel = shoplabel + ">购销";
                } else {
                    shoplabel = shoplabel + ">代销";
                }
            }

            if ((goodsModel.hzSaleCtrl == 1) && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
                if (TextUtils.isEmpty(shoplabel)) {
                    shoplabel = shoplabel + "合作销售";
                } else {
                    shoplabel = shoplabel + ";合作销售";
                }


            }
            businessModeText.setText(shoplabel);
        }

        LinearLayout l_layoutsot = (LinearLayout) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.baozhiqi_ll);
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            l_layoutsot.setVisibility(View.VISIBLE);
        }
        // 商品是否变质控制
        shelfLifeToggle = (ImageView) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.shelf_life_ctrl);
        final LinearLayout shelfLifeDetail = (LinearLayout) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.bzqpc_ll);

        if (goodsModel.shelfLifeCtrl == 1) {
            shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_x);
            shelfLifeDetail.setVisibility(View.VISIBLE);
        } else {
            shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_y);
            shelfLifeDetail.setVisibility(View.GONE);
        }

        EditText shelfLifeDays = (EditText) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.shelf_life_days);
        // Zero or fewer days shows an empty field.
        if (goodsModel.shelfLifeDays > 0) {
            // shelf life days
            shelfLifeDays.setText(goodsModel.shelfLifeDays + "");
        } else {
            shelfLifeDays.setText("");
        }

        shelfLifeDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The watchers write the typed days straight into goodsModel, and an empty field
                // stores 0. Integer.parseInt needs the field to hold digits only.
                if (!TextUtils.isEmpty(s.toString())) {
                    int day = Integer.parseInt(s.toString());
                    goodsModel.shelfLifeDays = day;
                } else {
                    goodsModel.shelfLifeDays = 0;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        EditText shelfLifeWarningDays = (EditText) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.shelf_life_warning_days);
        if (goodsModel.shelfLifeWarningDays > 0) {
            shelfLifeWarningDays.setText(goodsModel.shelfLifeWarningDays + "");
        } else {
            shelfLifeWarningDays.setText("");
        }
        shelfLifeWarningDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    int day = Integer.parseInt(s.toString());
                    goodsModel.shelfLifeWarningDays = day;
                } else {
                    goodsModel.shelfLifeWarningDays = 0;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        RelativeLayout rl = (RelativeLayout) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.bzqpc_rl);
        // The row toggles shelfLifeCtrl between 0 and 1, and shows or hides the days fields with
        // it.
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (goodsModel.shelfLifeCtrl == 1) {
                    // 关闭变质控制
                    goodsModel.shelfLifeCtrl = 0;
                    shelfLifeDetail.setVisibility(View.GONE);
                    shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_y);
                } else {
                    // 开启变质控制
                    goodsModel.shelfLifeCtrl = 1;
                    shelfLifeDetail.setVisibility(View.VISIBLE);
                    shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_x);
                }

            }
        });
    }

    /**
     * Searches the category tree for goodsCategoryId and stores its name path in
     * selectedCategory.key (joined by ">") and its id path in value (joined by "|"); path and
     * catID carry the ancestors' prefix. Example: top-level 3 饮料 with child 8 果汁 and
     * goodsCategoryId 8. The first level recurses with ("饮料", "3"), and the match gives key 饮料>果汁
     * and value 3|8.
     */
    public void buildSpecPaths(List<GoodsCategory> list, String path,
                               String catID) {
        for (int i = 0; i < list.size(); i++) {
            // A match doesn't recurse into its own children, and the loop over its siblings
            // continues.
            if (list.get(i).id == this.goodsCategoryId) {
                if (path.equals("")) {
                    selectedCategory.value = catID + list.get(i).id;
                    selectedCategory.key = path + list.get(i).name;
                } else {
                    selectedCategory.value = catID + "|" + list.get(i).id;
                    selectedCategory.key = path + ">" + list.get(i).name;
                }
            } else {
                if (path.equals("")) {
                    if (!catID.equals("")) {
                        buildSpecPaths(list.get(i).children,
                                path + list.get(i).name,
                                catID + "|" + list.get(i).id);
                    } else {
                        buildSpecPaths(list.get(i).children,
                                path + list.get(i).name,
                                catID + list.get(i).id);
                    }
                } else {
                    if (!catID.equals("")) {
                        buildSpecPaths(list.get(i).children,
                                path + ">" + list.get(i).name,
                                catID + "|" + list.get(i).id);
                    } else {
                        buildSpecPaths(list.get(i).children,
                                path + ">" + list.get(i).name,
                                catID + list.get(i).id);
                    }
                }
            }
        }
    }

    /**
     * Sets recordFilePath for the voice note. A goods with goodsAudio gets the local copy named
     * after the URL's last segment plus ".temp", the name publishGoods gives a recording after
     * upload, and its length is shown. Otherwise the path is the staging file and 00:00 is shown.
     */
    public void loadVoiceFile() {
        File musicFile = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!musicFile.exists() && !musicFile.isDirectory()) {
            musicFile.mkdir();
        }
        audioReady = false;
        if (!TextUtils.isEmpty(goodsModel.goodsAudio)) {
            // A URL ending in abc.amr gives the music directory path followed by abc.amr.temp.
            String param[] = goodsModel.goodsAudio.split("/");
            recordFilePath = getExternalFilesDir(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath()
                    + param[param.length - 1] + ".temp";
            audioPath = recordFilePath;
            // The player is prepared but not started; playAudio releases it before playing.
            player = new MediaPlayer();
            try {
                player.setDataSource(recordFilePath);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                player = null;
            }

            if (player != null) {
                // The length is shown as mm:ss with leading zeros: 75 s gives "01:15", and 605 s
                // gives "10:05".
                int mediaDur = player.getDuration() / 1000;
                int minute = mediaDur / 60;
                int second = mediaDur - minute * 60;
                String timeStr;
                if (minute < 10 && second < 10) {
                    timeStr = "0" + minute + ":" + "0" + second;
                } else if (minute < 10 && second >= 10) {
                    timeStr = "0" + minute + ":" + second;
                } else if (minute >= 10 && second < 10) {
                    timeStr = "" + minute + ":" + "0" + second;
                } else {
                    timeStr = "" + minute + ":" + second;
                }
                recordTimer.setText(timeStr);
            } else {
                // A missing or unreadable copy shows a failure toast, and recordFilePath keeps
                // that path.
                Toast.makeText(context, "加载声音失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            recordTimer.setText("00:00");
            recordFilePath = getExternalFilesDir(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath()
                    + "goodsstaging.amr";
        }

    }

	/**
	 * Handles results from pickers, viewers and scanners by request code; any RESULT_OK marks the
	 * form dirty. 0 and 1 add or replace figures, 2 binds a QR code, 3 takes a goods barcode, 5
	 * and 8 return edited figure and image lists, 6 confirms a preview, 7 adds images, 9 sets a
	 * spec thumb, 10 sets a spec barcode, 11 sets the video, and 12 sets the video cover.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			dirty = true;
			int i = 0;
			switch (requestCode) {
			case 8:
				// 8: the image viewer returns the edited list. Each entry uses its remote URL when
				// set and its local path otherwise, and the whole image list is replaced.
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
					goodsModel.goodsImageUrls.clear();
					goodsModel.goodsImageUrls.addAll(fileList);
					imageAdapter.setPhotos(goodsModel.goodsImageUrls);
					imageAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// 1: the figure at the adapter's current index is replaced by the first returned
				// path, and a replaced local file is deleted first. A lone figure clears the list,
				// and the new one becomes the only entry.
				i = attachAdapter.getIndex();
				ArrayList<String> temp = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (temp != null && temp.size() > 0
						&& goodsModel.getFigureUrls() != null
						&& goodsModel.getFigureUrls().size() > i) {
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
						if (goodsModel.getFigureUrls().get(i).length() > 0
								&& goodsModel.getFigureUrls().get(i).charAt(0) != 'h'
								&& goodsModel.getFigureUrls().get(i).charAt(0) != 'H') {
							// 更换图片时并删除旧图片

							ImageCompressor.deleteFile(goodsModel
									.getFigureUrls().get(i));
						}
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
				// 2: the scanned text is bound as goodsQrcode and drawn as a 66 px QR code.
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
					Toast.makeText(context, "扫描失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 0:
				// 0: new figure paths are appended, skipping empty strings and ones already
				// present.
				ArrayList<String> result3 = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (result3 != null) {
					for (String string : result3) {
						if (!TextUtils.isEmpty(string)) {
							if (!goodsModel.containsFigure(string))
								goodsModel.goodsFigureUrls.add(string);
						}
					}
					attachAdapter.setPhotos(goodsModel.goodsFigureUrls);
					attachAdapter.addItems(goodsModel.getFigureTexts());
					adjustGridHeight(attachGrid);
					attachAdapter.notifyDataSetChanged();
				}
				break;
			case 7:
				// 7: new image paths are appended, skipping empty strings and duplicates.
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
				// 5: like 8, but for figures. The bean's fail-reason field carries each figure's
				// text both ways, as set by the figure grid's click listener.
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
				// 6: the preview screen returned OK, so the goods is submitted.
				startSubmit();
				break;
			case 10:
				// 10: the scanned code goes into the barcode field last recorded in codeEdit, and
				// the rows are read back into optionMap at once, so the next redraw keeps it.
				String result = intent.getStringExtra("result");
				if (!TextUtils.isEmpty(result)) {
					codeEdit.setText(result);
					// multiSpecMode selects which of the two spec collectors handles the scanned code.
					if (multiSpecMode) {
						collectSpecs(true);
					} else {
						collectSpecData();
					}
				} else {
					Toast.makeText(context, "扫描失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// 3: the scanned barcode is looked up in the local goods house. A hit with state
				// -1 and goodsFlag other than 1 fills the description and images; otherwise the
				// server is queried and the reply comes back as message 2.
				result = intent.getStringExtra("result");
				if (!TextUtils.isEmpty(result)) {
					loadingView.setVisibility(View.VISIBLE);
					goodsBarcodeEdit.setText(result);
					Goods2 wareinfo = GoodsHouseDao.getInstance().findByBarcode(
							result);
					if (wareinfo != null && wareinfo.goodsFlag != 1
							&& wareinfo.state == -1) {
						goodsModel.goodsDesc = wareinfo.goodsDesc;
						// goodsDesc is taken from the match either way; the name field is set only
						// when falling back to goodsName.
						if (TextUtils.isEmpty(goodsModel.goodsDesc)) {
							goodsModel.goodsDesc = wareinfo.goodsName;
							goodsNameEdit.setText(goodsModel.goodsDesc);
						}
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
						handler.queryBarcode(result);
					}
				} else {
					Toast.makeText(context, "扫描失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 9:
				// 9: the chosen picture goes to the thumb last recorded in coverImage, and the
				// local path in its tag becomes the spec thumb at the next read.
				ArrayList<String> photoPath = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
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
					// 11: the first video is kept as goodsVideo and shown as a 100x100 thumbnail.
					// When no cover is set yet, the thumbnail is saved as a JPEG named by the
					// current time in the pictures directory and used as the cover.
					goodsModel.goodsVideo = videoPath.get(0);
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
							goodsModel.goodsVideo,
							MediaStore.Video.Thumbnails.MINI_KIND);
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

					videoThumbImage.setImageBitmap(bitmap);
					zspxzDelegeBT.setVisibility(View.VISIBLE);

					// 没有封面时用视频缩略图作封面
					final String tmp = System.currentTimeMillis() + ".jpg";
					final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tmp);

					if (TextUtils.isEmpty(goodsModel.goodsVideoCover)) {
						try {
							try (FileOutputStream out = new FileOutputStream(file)) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
										out);
								out.flush();
							}
							goodsModel.goodsVideoCover = file.getPath();
							videoCoverImage.setImageBitmap(bitmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					zspFMDeletBT.setVisibility(View.VISIBLE);
					zspFMDeletBT.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							zspFMDeletBT.setVisibility(View.GONE);
							videoCoverImage.setImageBitmap(null);
							goodsModel.goodsVideoCover = "";
						}
					});
					zspxzDelegeBT.setVisibility(View.VISIBLE);
					zspxzDelegeBT.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							zspxzDelegeBT.setVisibility(View.GONE);
							videoThumbImage.setImageBitmap(null);
							goodsModel.goodsVideo = "";
						}
					});

				}
				break;
			case 12:
				ArrayList<String> photoPath2 = intent
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (photoPath2 != null) {
					for (String string : photoPath2) {
						if (!TextUtils.isEmpty(string)) {
							// 12: a chosen cover replaces goodsVideoCover, and its delete button
							// clears it again.
							goodsModel.goodsVideoCover = string;
							final String uri = ImageDownloader.Scheme.FILE
									.wrap(string);
							ImageLoader.getInstance().displayImage(uri,
									videoCoverImage,
									XunXinBizApplication.getInstance().goodsImageOptions);
							zspFMDeletBT.setVisibility(View.VISIBLE);
							zspFMDeletBT
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											goodsModel.goodsVideoCover = "";
											zspFMDeletBT
													.setVisibility(View.GONE);
											videoCoverImage.setImageBitmap(null);
										}
									});
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles clicks on the views registered with this activity, switching on the view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
		
		// 折叠标签
		case R.id.more:
			// Toggles the extra section between collapsed (1) and expanded (2); store grade 4
			// never shows the QR code row.
			if (curState == 1) {
				curState = 2;
				moreText.setText("收起更多");
				collapseIcon.setVisibility(View.VISIBLE);
				expandIcon.setVisibility(View.GONE);
				if (StorePrefs.getInstance().getStoreLevels().storeGrade==4){
				qrcodeLayout.setVisibility(View.GONE);
				}else {
					qrcodeLayout.setVisibility(View.VISIBLE);
				}
				linkLayout.setVisibility(View.VISIBLE);
				serveLayout.setVisibility(View.VISIBLE);
			} else {
				curState = 1;
				moreText.setText("展开更多");
				collapseIcon.setVisibility(View.GONE);
				expandIcon.setVisibility(View.VISIBLE);
				qrcodeLayout.setVisibility(View.GONE);
				linkLayout.setVisibility(View.GONE);
				serveLayout.setVisibility(View.GONE);
			}
			break;
		// 期初库存
			case R.id.qichukucun_rl:
			// The flag is passed on to showOpeningStock, which saves the goods first.
			openingStockRequested = true;
			showOpeningStock();
			break;

		case R.id.sales_mode_ll:
			//商品编辑页的销售方式设置
			if (salesModePopup == null) {
				// The popup edits goodsModel directly; its callback redraws the promotion label
				// and the promotion fields.
				salesModePopup = new SaleModeSettingPopup(GoodsAddActivity.this, goodsModel,
						new SaleModeSettingPopup.ResultCallback() {
					@Override
					public void onResult(String result) {
						refreshPromoteStatus();
					}
				});
			}
			salesModePopup.show();
			break;
			
		case R.id.type_image:
			hideLayout();
			break;
			
		// This row only closes an open category list; otherwise the click does nothing.
		case R.id.goods_store_ll:
			// 商品归属的店里分类
			if (categoryListPanel.getVisibility() == View.VISIBLE) {
				hideLayout();
				return;
			}

			break;
			
		case R.id.choose_danwei:// 选择商品单位
			GoodsDanWeiActivity.start(context, goodsModel);
			break;
			
		case R.id.gaojishezhi_rl:// 高级设置
			GoodsGjSetActivity.start(context, goodsModel);
			break;
			
		case R.id.fenxiangmiaoshu_rl:// 微信分享描述
			GoodsWXShareActivity.start(context, goodsModel);
			break;
			
		case R.id.choose_class:// 选择商品分类
			Animation myAnim = null;
			Animation.AnimationListener animListener = null;
			// When shown, the panel and mask appear and slide in. When hidden, the mask goes as
			// the animation starts and the panel when it ends.
			if (categoryListPanel.getVisibility() == View.GONE) {// 显示分类选择控件
				categoryListPanel.setVisibility(View.VISIBLE);
				categoryMask.setVisibility(View.VISIBLE);

				myAnim = AnimationUtils.loadAnimation(this, R.anim.catslist_show);
				animListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				};
			} else { // 隐藏分类选择控件
				myAnim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
				animListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						categoryMask.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						categoryListPanel.setVisibility(View.GONE);
					}
				};
			}
			myAnim.setAnimationListener(animListener);
			categoryListPanel.startAnimation(myAnim);
			break;
		case R.id.choose_label:// 选择商品标签
			Toast.makeText(context, "未实现", Toast.LENGTH_SHORT).show();
			break;


		case R.id.goods_qrcode_bind:// 是否绑定商品二维码
			// A bound code can be viewed at 340 px and unbound; unbinding clears goodsQrcode and
			// the small image.
			if (goodsModel.goodsQrcode != null && !TextUtils.isEmpty(goodsModel.goodsQrcode)) {// 解绑商品二维码
				try {
					View dialogView = LayoutInflater.from(context).inflate(R.layout.goods_add_bingqr_dialog, null);
					ImageView dialogQrImage = ((ImageView) dialogView.findViewById(R.id.qrcode_image));
					dialogQrImage.setImageBitmap(QrCodeEncoder.encode(goodsModel.goodsQrcode, 340));

					final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsAddActivity", 1);
					dialog.setView(dialogView);
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							dialog.dismiss();
							goodsModel.goodsQrcode = "";
							qrcodeImage.setImageBitmap(null);
						}
					}, "取消绑定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
						}
					}, "返回");
					dialog.show();
				} catch (WriterException e) {
					e.printStackTrace();
				}
				break;
			}

			// 绑定二维码
			if (StorePrefs.getInstance().getGoodsCodeTotal() <= GoodsDao.getInstance().countQrcodeGoods()) {
				// Binding is refused once the store's QR allowance is used up: a total of 0 shows
				// the version message, otherwise the capacity-full one. A total of 50 with 50
				// bound goods is refused.
				String msg;
				if (StorePrefs.getInstance().getGoodsCodeTotal() == 0) {
					msg = "您当前版本无法绑定二维码";
				} else {
					msg = "您当前版本二维码容量已满";
				}
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(context, CaptureActivity.class);
				intent.putExtra("type", "bing_qrcode");
				startActivityForResult(intent, 2);
			}
			break;

		case R.id.preview:// 预览
			// Preview runs the same checks and filling as saving, and an OK result from request 6
			// submits.
			if (!checkAndFillGoods()) {
				break;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("goodsBean", goodsModel); // 传递商品对象
			bundle.putInt("pre_view", 1);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(context, GoodsDetailActivity.class);
			startActivityForResult(intent, 6);
			break;
		// 商品规格添加按钮
		case R.id.goods_spec_add:

			// 只有一个商品规格且规格标题隐藏时,只显示规格标题
			if (specListLayout.getChildCount() == 1) {
				// With one row whose title is hidden, the button only reveals that title so the
				// lone spec can be named.
				View firstChild = specListLayout.getChildAt(0);
				if (firstChild.findViewById(R.id.spec_title_rl).getVisibility() == View.GONE) {
					firstChild.findViewById(R.id.spec_title_rl).setVisibility(View.VISIBLE);
					break;
				}
			}

			Goods spec = new Goods();
			// 生成一个新的规格
			final View specView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item, null);
			// A time-based tag matches no group item id, so collectSpecData gives this row a new
			// item whose id is the tag.
			specView.setTag("moren" + System.currentTimeMillis() + "x");

			// 规格名输入框
			final EditText goods_spec_et = (EditText) specView.findViewById(R.id.goods_spec_et);
			goods_spec_et.setVisibility(View.VISIBLE);
			goods_spec_et.setText(spec.specsName);

			if (goodsModel.qianggouType.equalsIgnoreCase("-1")){
				//如果是普通商品 隐藏活动价格
				specView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}else {
				specView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}

			if (goodsModel.hzSaleCtrl==1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				specView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
			}else {
				specView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
			}


			if (goodsModel.getImageUrls().size() > 0) {
				// 设置活动规格商品的图片
				ImageView thumb = (ImageView) specView.findViewById(R.id.thumb);
				// The thumb tag is set to the first image, which readSpecFromView takes as this
				// spec's thumb.
				thumb.setTag(goodsModel.getImageUrls().get(0));
				String imgUrl = spec.thumb;
				if (imgUrl.contains("http")) {
					ImageLoader.getInstance().displayImage(imgUrl, thumb, XunXinBizApplication.getInstance().goodsImageOptions);
				} else {
					String localImgUrl = ImageDownloader.Scheme.FILE.wrap(imgUrl);
					ImageLoader.getInstance().displayImage(localImgUrl, thumb, XunXinBizApplication.getInstance().goodsImageOptions);
				}
			}
			// 设置规格商品的图片修改添加按钮的点击事件
			RelativeLayout thumb_bt_rl = (RelativeLayout) specView.findViewById(R.id.thumb_bt_rl);
			thumb_bt_rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MultiBucketChooserActivity.class);
					intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
					intent.putExtra("key_activity_type",
							"activity_start_for_result");
					intent.putExtra("MaxPic", 1);
					intent.putExtra("title", "规格图片");
					intent.putExtra("PhotoZoom", true);
					coverImage = (ImageView) specView.findViewById(R.id.thumb);
					((Activity) context).startActivityForResult(intent, 9);// 跳转到图片选择器
				}
			});

			// 设置活动规格商品的商品零售价格
			final EditText goods_spec_price_et = (EditText) specView.findViewById(R.id.goods_price_et);
			final EditText cost_or_pv_et = (EditText) specView.findViewById(R.id.cost_or_pv_et);
			// The cost hint follows the same getCostPms() rule as the other rows.
			cost_or_pv_et.setHint(StorePrefs.getInstance().getCostPms() > 1 ? "必填" : "选填");
			if (!hasRemainingQuota()) {
				((RelativeLayout) specView.findViewById(R.id.cost_or_pv_rl)).setVisibility(View.GONE);
			} else {
				double pv, price;
				if (!StringUtils2.isNullOrEmptyOrNull(spec.pv)) {
					pv = Double.valueOf(spec.pv);
				} else {
					pv = 0;
				}
				if (!StringUtils2.isNullOrEmptyOrNull(spec.price)) {
					price = Double.valueOf(spec.price);
				} else {
					price = 0;
				}
				if (price > pv) {
					if (!StringUtils2.isNullOrEmptyOrNull(spec.price)) {
						cost_or_pv_et.setText(StringUtils2.formatMoney(price - pv));
					}
				} else {
					cost_or_pv_et.setText("");
				}

				goods_spec_price_et.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

			// 失去焦点时售价不能低于成本
				goods_spec_price_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							if(!TextUtils.isEmpty(goods_spec_price_et.getText().toString())) {
								double price = Double.valueOf(goods_spec_price_et.getText().toString());
								if (!StringUtils2.isNullOrEmptyOrNull(cost_or_pv_et.getText().toString())) {
									if (price < Double.valueOf(cost_or_pv_et.getText().toString())) {
										Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
										goods_spec_price_et.setText(cost_or_pv_et.getText().toString());
									}
								}
							}
						}
					}
				});
			}
			// 设置活动规格商品的库存
			final EditText stock_et = (EditText) specView.findViewById(R.id.stock_et);
			if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				specView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
			}
			if (!StringUtils2.isNullOrEmptyOrNull(spec.stock)) {// 库存大于等于0才显示
				double stock = Double.valueOf(spec.stock);
				if (stock >= 0) {
					stock_et.setText(stock + "");
				}
			}
			final EditText hz_stock_et = (EditText) specView.findViewById(R.id.hz_stock_et);
			if (!StringUtils2.isNullOrEmptyOrNull(spec.hzStock)) {// 库存大于等于0才显示
				double stock = Double.valueOf(spec.hzStock);
				if (stock >= 0) {
					hz_stock_et.setText(stock + "");
				}
			}

			// 设置活动规格商品的销售基准
			final EditText salesBase_et = (EditText) specView.findViewById(R.id.sales_base_et);
			if (!StringUtils2.isNullOrEmptyOrNull(spec.salesBase)) {
				double dlimitedNum = Double.valueOf(spec.salesBase);
				if (dlimitedNum > 0) {
					salesBase_et.setText("" + dlimitedNum);
				}
			}
			// Same removal rule as in the list rows: at least one row stays, and a last row only
			// loses its title.
			final ImageView moveling = (ImageView) specView.findViewById(R.id.goods_spec_remove);
			moveling.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (specListLayout.getChildCount() > 1) {
						specListLayout.removeView(specView);
					} else if (specListLayout.getChildCount() == 1) {// 只剩一个规格时只隐藏规格标题
						View firstChild = specListLayout.getChildAt(0);
						if (firstChild.findViewById(R.id.spec_title_rl).getVisibility() == View.VISIBLE) {
							EditText goods_spec_et = ((EditText) firstChild.findViewById(R.id.goods_spec_et));
							if (!TextUtils.isEmpty(goods_spec_et.getText().toString())) {
								if (!goods_spec_et.getText().toString().equals("默认")) {
									goods_spec_et.setText("");
								}
							}
							firstChild.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
						}
					}
				}
			});

			specListLayout.addView(specView);

			break;

		case R.id.voice_tape:  //录音		
			// From Android 6 (API 23), the record toggle runs inside AndPermission's granted
			// callback. The hint banner shows while permission is missing, and a permanently
			// denied permission opens PermissionDeniedDialog.
			if (Build.VERSION.SDK_INT >= 23) {  //动态获取录音权限
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED){
					permissionHintView.setVisibility(View.VISIBLE);
				}
			AndPermission.with(this).runtime()
					.permission(Manifest.permission.RECORD_AUDIO)
					.rationale(new CameraPermissionHandler())
					.onGranted(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							permissionHintView.setVisibility(View.GONE);
							audioReady = true;

							// Starting needs playState 0. The chronometer is reset to now and
							// started, then handleSpecAction starts the recorder; a second press
							// stops both.
							if (recordState == 0) {
								if (playState != 0) {
									Toast.makeText(context, "录音正在播放无法重新录制！", Toast.LENGTH_SHORT).show();
									return;
								}
								recordState = 1;
								voiceLayoutA.setSelected(true);
								recordTimer.setBase(SystemClock.elapsedRealtime());
								recordTimer.start();
							} else {
								recordState = 0;
								voiceLayoutA.setSelected(false);
								recordTimer.stop();
							}
							handleSpecAction(recordState);
						}
					})
					.onDenied(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							permissionHintView.setVisibility(View.GONE);
							if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
								PermissionDeniedDialog dialog = new PermissionDeniedDialog(GoodsAddActivity.this);
								dialog.show(permissions);
							}
						}
					}).start();
				break;
			}
			// Below API 23, permissions are granted at install time, so the same toggle runs
			// directly.
			audioReady = true;

			if (recordState == 0) {
				if (playState != 0) {
					Toast.makeText(context, "录音正在播放无法重新录制！", Toast.LENGTH_SHORT).show();
					return;
				}
				recordState = 1;
				voiceLayoutA.setSelected(true);
				recordTimer.setBase(SystemClock.elapsedRealtime());
				recordTimer.start();
			} else {
				recordState = 0;
				voiceLayoutA.setSelected(false);
				recordTimer.stop();
			}
			handleSpecAction(recordState);
			break;
		case R.id.voice_play:  //播放 
			// Playing needs no recording in progress and an existing file at recordFilePath.
			if (playState == 0) {  // 0: 空闲
				if (recordState == 1) {// 1: 录音
					Toast.makeText(context, "正在录音无法播放！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!new File(recordFilePath).exists()) {
					Toast.makeText(context, "没有录音", Toast.LENGTH_SHORT).show();
					return;
				}
				playState = 1;// 播放
				playButton.setSelected(true);
			} else {
				playState = 0;
				playButton.setSelected(false);
			}

			handleAudioAction(playState);
			break;
		case R.id.voice_del:// 删除
			// audioReady is set, so publishing with 00:00 shown clears goodsAudio and removes a
			// loaded voice note as well.
			audioReady = true;

			if (playState == 1 || recordState == 1) {
				Toast.makeText(context, "正在播放或录音暂时无法删除", Toast.LENGTH_SHORT).show();
				return;
			}
			deleteTempFile();
			recordTimer.setText("00:00");
			break;
		default:
			break;
		}

	}

    /**
     * Reads the intent to choose add or edit mode, binds every view and listener, and builds the
     * first spec group. In edit mode it also requests the full goods (message 5), whose reply
     * refills the form and specs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_add_activity);

        LayoutInflater.from(this);
        goodsModel = new Goods2();
        // The density must be set before any adjustGridHeight call below.
        density = getResources().getDisplayMetrics().density;

        int storeLevel = StorePrefs.getInstance().getStoreLevels().storeGrade;

        context = this;
        // Sale-ratio preferences are stored per store, with the store id appended to the file
        // name.
        sp = context.getSharedPreferences("sale_ratio_sp" + StorePrefs.getInstance().getStoreId(), Context.MODE_PRIVATE);
        Intent intent = getIntent();
        df.setRoundingMode(RoundingMode.HALF_UP);
        // -1 and -2 edit the goods in goodsBean, -3 adds without a category, and other values add
        // in that category.
        nowGcId = intent.getIntExtra("now_gc_id", -1);
        fromQuickGoodsAdd = intent.getStringExtra("QRCodeString");
        scanType = intent.getStringExtra("scanType");
        if (nowGcId == -1) {
            isAddMode = false;
            goodsModel = (Goods2) intent.getSerializableExtra("goodsBean");
            if (goodsModel == null) {
                goodsCategoryId = 0;
            } else {
                // categoryId is an id path joined by "|", and its last segment is the goods' own
                // category: "3|8" gives 8. A non-digit or empty segment gives 0.
                String[] strings = goodsModel.categoryId.split("\\|");
                if (!StringUtils2.isDigits(strings[strings.length - 1]) || TextUtils.isEmpty(strings[strings.length - 1])) {
                    goodsCategoryId = 0;
                } else {
                    goodsCategoryId = Integer.valueOf(strings[strings.length - 1]);
                }
            }
        } else if (nowGcId == -2) {
            isAddMode = false;
            goodsModel = (Goods2) intent.getSerializableExtra("goodsBean");
            if (goodsModel == null) {
                goodsCategoryId = 0;
            } else {
                String[] strings = goodsModel.categoryId.split("\\|");
                // For -2, only an empty last segment gives 0.
                if (TextUtils.isEmpty(strings[strings.length - 1])) {
                    goodsCategoryId = 0;
                } else {
                    goodsCategoryId = Integer.valueOf(strings[strings.length - 1]);
                }
            }
        } else {
            isAddMode = true;
            // -3 adds with no category; any other value is taken as the category id.
            if (nowGcId == -3) {
                goodsCategoryId = 0;
            } else {
                goodsCategoryId = nowGcId;
            }
        }

        // isEditing is the reverse of isAddMode.
        isEditing = !isAddMode;
        dirty = false;
        curState = 1;

        //设置该商品的售卖方式
        businessModeText = (TextView) findViewById(R.id.show_choose_jyfs);
        RelativeLayout choose_jyfs = (RelativeLayout) findViewById(R.id.choose_jyfs);
        // The business-mode row exists only for pickup sale type "1".
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            choose_jyfs.setVisibility(View.VISIBLE);
            choose_jyfs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsJYFSActivity.launch(context, goodsModel);
                }
            });
        } else {
            choose_jyfs.setVisibility(View.GONE);
        }

        loadingView = findViewById(R.id.loading_layout);

        imageGrid = (DynamicGridView) findViewById(R.id.main_picture_grid);
        attachGrid = (DynamicGridView) findViewById(R.id.img_picture_grid);
        specGrid = (DynamicGridView) findViewById(R.id.spec_grid);
        specItemGrid = (DynamicGridView) findViewById(R.id.spec_item_grid);

        //预警天数
        RelativeLayout yjts_toast_rl = (RelativeLayout) findViewById(R.id.yjts_toast_rl);
        yjts_toast_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToastPopup(context).show("填写预警天数后，当离保质期还有X天时，在首页预警消息中会提示该商品即将过期");
            }
        });

        RelativeLayout sczsp_relativerl = (RelativeLayout) findViewById(R.id.czsp_rl);
        sczsp_relativerl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsCZSelectActivity.start(context, goodsModel);
            }
        });

        weighedGoodsText = (TextView) findViewById(R.id.czsp_tv);

        //单位
        unitText = (TextView) findViewById(R.id.show_choose_danwei);
        //分享描述
        shareDescText = (TextView) findViewById(R.id.fenxiangmiaoshu_tv);

        // 输入商品名称或是描述
        goodsNameEdit = (EditText) findViewById(R.id.goods_name);
        goodsKeywordsEdit = (EditText) findViewById(R.id.keywords);

        recordTimer = (Chronometer) findViewById(R.id.voice_time);
        registerForContextMenu(recordTimer);
        recordTimer.setText("00:00");

        voiceLayoutA = (RelativeLayout) findViewById(R.id.voice_tape);
        voiceLayoutA.setOnClickListener(this);

        playButton = (RelativeLayout) findViewById(R.id.voice_play);
        playButton.setOnClickListener(this);

        deleteButton = (RelativeLayout) findViewById(R.id.voice_del);
        deleteButton.setOnClickListener(this);

        s_sale_ratio2 = (TextView) findViewById(R.id.set_sale_ratio2);

        //可以设置售价比例
        if (hasRemainingQuota()) {
            // The sale-ratio percent is kept per store in sp under sale_ratio, and both ratio
            // labels open the same editor.
            s_sale_ratio = (TextView) findViewById(R.id.set_sale_ratio);
            s_sale_ratio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, "", 0);
                    View convertView = LayoutInflater.from(context).inflate(R.layout.edit_sale_ratio_view, null);
                    final EditText et = (EditText) convertView.findViewById(R.id.percent_et);
                    et.setText(String.valueOf(sp.getInt("sale_ratio", 0)));
                    confirmDialog.setView(convertView);
                    confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            // An empty entry saves 0; Integer.valueOf needs digits only.
                            String bi = et.getText().toString();
                            if (bi.equals("")) {
                                bi = "0";
                            }
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("sale_ratio", Integer.valueOf(bi));
                            editor.commit();
                            confirmDialog.dismiss();
                            s_sale_ratio.setText("销售价比例: " + bi + "%");
                            s_sale_ratio2.setText("销售价比例: " + bi + "%");
                        }
                    }, "确定");
                    confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            InputMethodManager imm = (InputMethodManager)
                                    (et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        }
                    }, "取消");
                    confirmDialog.show();
                    et.requestFocus();
                    et.selectAll();
                    // The keyboard is shown 200 ms later from a Timer, once the dialog is up; the
                    // timer cancels itself when it runs.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            InputMethodManager imm = (InputMethodManager)
                                    (et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.showSoftInput(et, 0);
                        }
                    }, 200L);
                }
            });
            s_sale_ratio2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, "", 0);
                    View convertView = LayoutInflater.from(context).inflate(R.layout.edit_sale_ratio_view, null);
                    final EditText et = (EditText) convertView.findViewById(R.id.percent_et);
                    et.setText(String.valueOf(sp.getInt("sale_ratio", 0)));
                    confirmDialog.setView(convertView);
                    confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            String bi = et.getText().toString();
                            if (bi.equals("")) {
                                bi = "0";
                            }
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("sale_ratio", Integer.valueOf(bi));
                            editor.commit();
                            confirmDialog.dismiss();
                            s_sale_ratio.setText("销售价比例: " + bi + "%");
                            s_sale_ratio2.setText("销售价比例: " + bi + "%");
                        }
                    }, "确定");
                    confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            InputMethodManager imm = (InputMethodManager)
                                    (et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        }
                    }, "取消");
                    confirmDialog.show();
                    et.requestFocus();
                    et.selectAll();
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            InputMethodManager imm = (InputMethodManager)
                                    (et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.showSoftInput(et, 0);
                        }
                    }, 200L);
                }
            });
        }
        singleSpecLayout = (LinearLayout) findViewById(R.id.goods_old_spec_ll);
        // 规格主显示框
        specListLayout = (LinearLayout) findViewById(R.id.goods_spec_ll);
        specSummaryText = (TextView) findViewById(R.id.goods_spec_manage_tv);
        specDetailLayout2 = (RelativeLayout) findViewById(R.id.goods_spec_manage_rl);
        specDetailLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spec management edits specGroups and goodsSpecs on another screen. On return,
                // the summary is rebuilt and checkAndSaveSpecs(false) regenerates the
                // combinations, with RemoveSpecActivity confirming the ones that were dropped.
                SpecManageActivity.start(GoodsAddActivity.this, specGroups, goodsSpecs, new SpecManageActivity.SpecChangeCallback() {
                    @Override
                    public void onFinished(boolean isMultiple) {
                        //更新规格
                        StringBuilder specString = new StringBuilder();
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (i != 0) {
                                specString.append("; ");
                            }
                            specString.append(specGroups.get(i).title);
                        }
                        if (specString.toString().equalsIgnoreCase("默认")) {
                            specSummaryText.setText("请设置规格管理");
                        } else {
                            specSummaryText.setText(specString.toString());
                        }
                        checkAndSaveSpecs(false);
                    }
                });
            }
        });

        // 规格开关
        TextView specSwitchText = (TextView) findViewById(R.id.goods_spec_switch_tv);
        specDetailLayout = (RelativeLayout) findViewById(R.id.goods_spec_switch);
        // The switch row toggles between the plain list and the combination view.
        specDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpecMode((OptionItem) null);
            }
        });

        specToggleIcon = (ImageView) findViewById(R.id.add_goods_spec_img);

        spec_add = (RelativeLayout) findViewById(R.id.goods_spec_add);
        spec_add.setOnClickListener(this);
        // 商品品类
        categoryLayout = (RelativeLayout) findViewById(R.id.choose_class);
        categoryLayout.setOnClickListener(this);
        // 商品单位
        unitLayout = (RelativeLayout) findViewById(R.id.choose_danwei);
        unitLayout.setOnClickListener(this);
        // 期初库存
        initialStockLayout = (RelativeLayout) findViewById(R.id.qichukucun_rl);
        initialStockLayout.setOnClickListener(this);
        // 分享描述
        RelativeLayout briefLayout = (RelativeLayout) findViewById(R.id.fenxiangmiaoshu_rl);
        briefLayout.setOnClickListener(this);
        // 高级设置
        RelativeLayout advancedLayout = (RelativeLayout) findViewById(R.id.gaojishezhi_rl);
        advancedLayout.setOnClickListener(this);
        // 编辑当前选中的规格组合名称
        selectSpecNameLayout = (LinearLayout) findViewById(R.id.select_spec_name_ll);
        selectSpecNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first expanded group is renamed; group 0 is used when none is expanded.
                int selectedGroup = 0;
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).expanded) {
                        selectedGroup = i;
                        break;
                    }
                }
                final int a = selectedGroup;
                new InputSpecNamePopup(GoodsAddActivity.this, "编辑规格", specGroups.get(selectedGroup).title, new InputSpecNamePopup.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        specGroups.get(a).title = result;
                        refreshSpecGrid();
                        showSpecGroup(a);
                    }
                });
            }
        });
        selectSpecNameText = (TextView) findViewById(R.id.select_spec_name);
        // 添加新的规格组合
        specAddText = (TextView) findViewById(R.id.add_spec);
        specAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InputSpecNamePopup(GoodsAddActivity.this, "添加规格组合", "", new InputSpecNamePopup.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        // The first group added becomes the expanded one and turns specOpen on,
                        // and the combination rows are cleared until they are rebuilt.
                        specGroups.add(new ItemGroup(result));
                        if (specGroups.size() == 1) {
                            goodsModel.specOpen = 1;
                            specGroups.get(0).expanded = true;
                            showSpecGroup(0);
                            specOptionLayout.removeAllViews();
                            specOptionLayout.setVisibility(View.GONE);
                        }
                        refreshSpecGrid();
                        if (specGroups.size() <= 1) {
                            delSpecText.setVisibility(View.GONE);
                        } else {
                            delSpecText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        // 删除当前规格组合
        delSpecText = (TextView) findViewById(R.id.del_spec);
        delSpecText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last group can't be deleted.
                if (specGroups.size() == 1) {
                    Toast.makeText(GoodsAddActivity.this, "剩一个规格，无法删除", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For the expanded group, the stock of every combination whose path contains one
                // of its digit-only item ids is summed for the warning. Item 12 with combinations
                // 12_7 (stock 5) and 12_8 (stock 3) warns of 8.0.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).expanded) {
                        double count = 0.0;
                        for (int j = 0; j < specGroups.get(i).items.size(); j++) {
                            String option = specGroups.get(i).items.get(j).id;
                            if (TextUtils.isDigitsOnly(option)) {
                                for (int m = 0; m < goodsSpecs.size(); m++) {
                                    if (goodsSpecs.get(m).specs.contains(option)
                                            && !TextUtils.isEmpty(goodsSpecs.get(m).stock)) {
                                        double c = Double.valueOf(goodsSpecs.get(m).stock);
                                        if (c > 0.0) {
                                            count += c;
                                        }
                                    }
                                }
                            }
                        }
                        if (count > 0.0) {
                            sb.append("将有");
                            sb.append(count);
                            sb.append("个");
                            sb.append(specGroups.get(i).title);
                            sb.append("相关的库存信息会被删除！");
                        }
                    }
                }
                final ConfirmDialog confirmDialog = new ConfirmDialog(GoodsAddActivity.this, "", 1);
                confirmDialog.setTitle("确定删除该规格组合？");
                confirmDialog.setMessage(sb.toString());
                confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        // The expanded group is removed, the first remaining group becomes
                        // expanded, and the combinations are rebuilt without it.
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (specGroups.get(i).expanded) {
                                specGroups.remove(i);
                                if (specGroups.size() > 0) {
                                    specGroups.get(0).expanded = true;
                                    refreshSpecGrid();
                                    showSpecGroup(0);
                                    checkAndSaveSpecs(true);
                                }
                                break;
                            }
                        }
                        confirmDialog.dismiss();
                    }
                }, "确定");
                confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                    }
                }, "取消");
                confirmDialog.show();
            }
        });
        // 给当前规格组合添加规格项
        addSpecItemText = (TextView) findViewById(R.id.add_spec_item);
        addSpecItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InputSpecNamePopup(GoodsAddActivity.this, "添加规格", "", new InputSpecNamePopup.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        // The new item goes into the expanded group and the item grid is
                        // refreshed; the combinations are rebuilt later.
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (specGroups.get(i).expanded) {
                                specGroups.get(i).items.add(new GroupItem(result));
                                showSpecGroup(i);
                                break;
                            }
                        }
                    }
                });
            }
        });
        final LinearLayout refreshLayout = (LinearLayout) findViewById(R.id.refresh_spec);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSaveSpecs(false);
            }
        });

        specOptionLayout = (LinearLayout) findViewById(R.id.spec_option_ll);

        categoryNameText = (TextView) findViewById(R.id.show_choose_class);
        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setOnClickListener(this);
        moreLayoutB = (RelativeLayout) findViewById(R.id.more);
        moreLayoutB.setOnClickListener(this);
        moreText = (TextView) findViewById(R.id.more_tv);
        collapseIcon = (ImageView) findViewById(R.id.more_up_img);
        expandIcon = (ImageView) findViewById(R.id.more_down_img);
        storeLayout = (LinearLayout) findViewById(R.id.goods_store_ll);

        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        timeFormat = new SimpleDateFormat("HH:mm");
        qrcodeLayout = (LinearLayout) findViewById(R.id.goods_qrcode_bind);
        // Store grade 4 gets no QR code binding.
        if (StorePrefs.getInstance().getStoreLevels().storeGrade == 4) {
            qrcodeLayout.setVisibility(View.GONE);
        } else {
            qrcodeLayout.setOnClickListener(this);
        }
        salesModeLayout = (LinearLayout) findViewById(R.id.sales_mode_ll);
        salesModeLayout.setOnClickListener(this);
        salesModeText = (TextView) findViewById(R.id.sales_mode_tv);
        // The promotion label needs salesModeText and the spec containers bound above.
        refreshPromoteStatus();
        linkLayout = (LinearLayout) findViewById(R.id.layout_link);
        serveLayout = (LinearLayout) findViewById(R.id.layout_serve);
        qrcodeImage = (ImageView) findViewById(R.id.goods_qrcode_img);
        goodsServeEdit = (EditText) findViewById(R.id.goods_serve);
        linkDisplayEdit = (EditText) findViewById(R.id.goods_link);
        lastEditTimeText2 = (TextView) findViewById(R.id.last_edit_time);
        storeLayout.setOnClickListener(this);
        permissionHintView = findViewById(R.id.quan_xian_ti_shi_ll);

        int baseline = DeviceUtils.getScreenSize(context).x;

        videoCoverImage = (ImageView) findViewById(R.id.zsp_fm_img);
        RelativeLayout rlFMImg = (RelativeLayout) findViewById(R.id.zsp_fm_img_rl);
        ViewGroup.LayoutParams layoutParams_fm = rlFMImg.getLayoutParams();
        // The video cover and thumbnail cells are a fifth of the screen width plus 12dp, and the
        // picture grids use the same image size.
        int imageSize = baseline / 5;
        layoutParams_fm.width = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        layoutParams_fm.height = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        rlFMImg.setLayoutParams(layoutParams_fm);
        // A cover is picked as a single zoomable image, returned under request 12.
        videoCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (lacksMediaPermission()) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this).runtime()
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    intent.putExtra("MaxPic", 1);
                                    intent.putExtra("title", "封面图片");
                                    intent.putExtra("PhotoZoom", true);
                                    ((Activity) context).startActivityForResult(intent, 12);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(GoodsAddActivity.this).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "封面图片");
                    intent.putExtra("PhotoZoom", true);
                    ((Activity) context).startActivityForResult(intent, 12);
                }
            }
        });
        videoThumbImage = (ImageView) findViewById(R.id.zsp_xz_img);
        RelativeLayout rlXZImg = (RelativeLayout) findViewById(R.id.zsp_xz_img_rl);
        ViewGroup.LayoutParams layoutParams_xz = rlXZImg.getLayoutParams();
        layoutParams_xz.width = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        layoutParams_xz.height = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        rlXZImg.setLayoutParams(layoutParams_xz);
        // A video is picked under request 11, after the camera and storage permissions on API 23
        // and later.
        videoThumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (lacksMediaPermission()) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this).runtime()
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    // TYPE_VIDEO opens the chooser on videos, and its result comes
                                    // back under request code 11.
                                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_VIDEO);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    startActivityForResult(intent, 11);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(GoodsAddActivity.this).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_VIDEO);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    startActivityForResult(intent, 11);
                }
            }
        });

        //一、封面删除
        zspFMDeletBT = (RelativeLayout) findViewById(R.id.zsp_fm_del);
        // Deleting the cover or the video only clears the model field and the view; no file is
        // removed.
        zspFMDeletBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zspFMDeletBT.setVisibility(View.GONE);
                videoCoverImage.setImageBitmap(null);
                goodsModel.goodsVideoCover = "";
            }
        });
        //二、详细删除
        zspxzDelegeBT = (RelativeLayout) findViewById(R.id.zsp_xz_del);
        zspxzDelegeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zspxzDelegeBT.setVisibility(View.GONE);
                videoThumbImage.setImageBitmap(null);
                goodsModel.goodsVideo = "";
            }
        });

        goodsNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the name or keywords marks the form dirty and writes straight into
                // goodsModel.
                dirty = true;
                goodsModel.goodsDesc = s.toString();
            }
        });

        goodsKeywordsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dirty = true;
                goodsModel.keywords = s.toString();
            }
        });
        // Only the service and link fields use this activity's focus listener.
        goodsServeEdit.setOnFocusChangeListener(this);
        linkDisplayEdit.setOnFocusChangeListener(this);
        if (!isAddMode) {
            // In edit mode, the first figure is dropped before display (a lone figure clears the
            // list). Name and keywords are then set, and dirty is reset because the watchers
            // marked it.
            if (goodsModel.getFigureUrls().size() > 0) {
                if (goodsModel.getFigureUrls().size() == 1) {
                    goodsModel.clearFigures();
                } else {
                    goodsModel.getFigureUrls().remove(0);
                    goodsModel.getFigureTexts().remove(0);
                }
            }
            goodsNameEdit.setText(goodsModel.goodsDesc);
            goodsKeywordsEdit.setText(goodsModel.keywords);
            dirty = false;
            goodsServeEdit.setText(goodsModel.goodsServe);
            linkDisplayEdit.setText(goodsModel.goodsLink);
            if (!TextUtils.isEmpty(goodsModel.goodsQrcode)) {
                try {
                    qrcodeImage.setImageBitmap(QrCodeEncoder.encode(goodsModel.goodsQrcode, 66));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            if (goodsModel.goodsEditTime > 0) {
                lastEditTimeText2.setVisibility(View.VISIBLE);
                lastEditTimeText2.setText("上次修改时间：" + DateUtil.formatSecondsTime(goodsModel.goodsEditTime, "yyyy-MM-dd"));
            }
            // The full goods is fetched (message 5) with the loading view shown.
            new GoodsApi(context, handler, 5).requestGoodsDetail(goodsModel.goodsId);
            loadingView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(fromQuickGoodsAdd)) {
            try {
                qrcodeImage.setImageBitmap(QrCodeEncoder.encode(fromQuickGoodsAdd, 66));
            } catch (WriterException e) {
                e.printStackTrace();
            }
            curState = 2;
            moreText.setText("收起更多");
            collapseIcon.setVisibility(View.VISIBLE);
            expandIcon.setVisibility(View.GONE);
            if (StorePrefs.getInstance().getStoreLevels().storeGrade == 4) {
                qrcodeLayout.setVisibility(View.GONE);
            } else {
                qrcodeLayout.setVisibility(View.VISIBLE);
            }
            linkLayout.setVisibility(View.VISIBLE);
            serveLayout.setVisibility(View.VISIBLE);
        }

        //底部操作区域
        operationBarLayout = (RelativeLayout) findViewById(R.id.goods_rl);
        //遮罩层
        goods_rl_bg = findViewById(R.id.goods_rl_bg);
        // Tapping the mask closes the batch editor.
        goods_rl_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specBatchSectionLayout != null && specBatchSectionLayout.getVisibility() == View.VISIBLE) {
                    specBatchSectionLayout.setVisibility(View.GONE);
                    goods_rl_bg.setVisibility(View.GONE);
                }
            }
        });
        categoryListView = (ListView) findViewById(R.id.list_type);
        categoryListPanel = (RelativeLayout) findViewById(R.id.list_type_rl);
        categoryMask = findViewById(R.id.type_image);
        emptyHintText = (TextView) findViewById(R.id.start_add_class_bt);
        emptyStateText = (TextView) findViewById(R.id.start_add_class_tv);

        // 规格批量编辑
        spec_batch_ll = (LinearLayout) findViewById(R.id.spec_batch_ll);
        specBatchEditBtn = (TextView) findViewById(R.id.edit_spec_batch);
        specBatchEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specBatchSectionLayout.setVisibility(View.VISIBLE);
                goods_rl_bg.setVisibility(View.VISIBLE);
                //先清空布局
                spec_batch_ll.removeAllViews();
                // A single template row titled 所有规格 collects values to copy onto every spec; its
                // remove button is hidden.
                final View row = LayoutInflater.from(GoodsAddActivity.this).inflate(R.layout.new_spec_option_item, null);
                TextView specTitleLeft = (TextView) row.findViewById(R.id.spec_title_left_tv);
                specTitleLeft.setText("所有规格");
                row.findViewById(R.id.goods_spec_remove).setVisibility(View.GONE);

                if (goodsModel.qianggouType.equalsIgnoreCase("-1")) {
                    row.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
                } else {
                    row.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
                }

                if (goodsModel.hzSaleCtrl == 1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
                    row.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
                }
                //缩略图
                RelativeLayout specImageLayout = (RelativeLayout) row.findViewById(R.id.thumb_bt_rl);
                specImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                        intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                        intent.putExtra("key_activity_type", "activity_start_for_result");
                        intent.putExtra("MaxPic", 1);
                        intent.putExtra("title", "规格图片");
                        intent.putExtra("PhotoZoom", true);
                        // batchThumbImage and coverImage both point at the template thumb, so
                        // request 9 fills it.
                        batchThumbImage = (ImageView) row.findViewById(R.id.thumb);
                        coverImage = batchThumbImage;
                        ((Activity) context).startActivityForResult(intent, 9);
                    }
                });

                EditText stockEdit3 = (EditText) row.findViewById(R.id.stock_et);
                if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
                    row.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
                }
                // 价钱
                final EditText priceEdit3 = (EditText) row.findViewById(R.id.goods_price_et);
                priceEdit3.setText("");
                final EditText pvEdit3 = (EditText) row.findViewById(R.id.cost_or_pv_et);
                pvEdit3.setHint(StorePrefs.getInstance().getCostPms() > 1 ? "必填" : "选填");

                if (hasRemainingQuota()) {
                    priceEdit3.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    priceEdit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus && !TextUtils.isEmpty(priceEdit3.getText().toString())) {
                                double price = Double.valueOf(priceEdit3.getText().toString());
                                if (!StringUtils2.isNullOrEmptyOrNull(pvEdit3.getText().toString())
                                        && price < Double.valueOf(pvEdit3.getText().toString())) {
                                    Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
                                    priceEdit3.setText(pvEdit3.getText().toString());
                                }
                            }
                        }
                    });
                } else {
                    ((RelativeLayout) row.findViewById(R.id.cost_or_pv_rl)).setVisibility(View.GONE);
                }

                RelativeLayout ocrButton = (RelativeLayout) row.findViewById(R.id.barcode_bt_rl);
                ocrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        codeEdit = (EditText) row.findViewById(R.id.goods_barcode_et);
                        Intent intent = new Intent();
                        intent.setClass(context, CaptureActivity.class);
                        intent.putExtra("type", "add_goods");
                        intent.putExtra("goods_id", goodsModel.goodsId);
                        startActivityForResult(intent, 10);
                    }
                });
                spec_batch_ll.addView(row);
            }
        });

        specBatchSectionLayout = (LinearLayout) findViewById(R.id.spec_batch_layout_ll);

        specBatchSectionLayoutRoot = (RelativeLayout) findViewById(R.id.spec_batch_close_rl);
        specBatchSectionLayoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specBatchSectionLayout.setVisibility(View.GONE);
                goods_rl_bg.setVisibility(View.GONE);
            }
        });
        // 促销价的提示框的关闭
        toastCloseIcon = (ImageView) findViewById(R.id.toast_iv);
        toastCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreTipsToastScrollView.setVisibility(View.GONE);
            }
        });

        showMoreTipsToastScrollView = (ScrollView) findViewById(R.id.toast_sl);
        RelativeLayout ll_how_promote_global = (RelativeLayout) findViewById(R.id.toast_action_rl);
        ll_how_promote_global.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreTipsToastScrollView.setVisibility(View.VISIBLE);
            }
        });
        // 把批量编辑的值应用到所有规格
        spec_batch_sure_tv = (RelativeLayout) findViewById(R.id.spec_batch_sure);
        spec_batch_sure_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spec_batch_ll.getChildCount() > 0) {
                    final View convertView = spec_batch_ll.getChildAt(0);
                    final EditText priceEdit = (EditText) convertView.findViewById(R.id.goods_price_et);
                    // A price is required; the other fields are copied even when empty.
                    if (StringUtils2.isNullOrEmptyOrNull(priceEdit.getText().toString())) {
                        Toast.makeText(GoodsAddActivity.this, "请输入价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Goods goods = new Goods();
                    goods.price = priceEdit.getText().toString();
                    final ImageView imageView = (ImageView) convertView.findViewById(R.id.thumb);
                    if (!StringUtils2.isEmpty(imageView.getTag())) {
                        goods.thumb = (String) imageView.getTag();
                    } else if (goodsModel.getImageUrls().size() > 0) {
                        goods.thumb = (String) goodsModel.getImageUrls().get(0);
                    }
                    final EditText pvEdit = (EditText) convertView.findViewById(R.id.cost_or_pv_et);
                    // The margin is derived in the same way as in readSpecFromView.
                    if (hasRemainingQuota()) {
                        double cost;
                        if (!StringUtils2.isNullOrEmptyOrNull(pvEdit.getText().toString())) {
                            cost = Double.valueOf(pvEdit.getText().toString());
                        } else {
                            cost = 0.0;
                        }
                        double price;
                        if (!StringUtils2.isNullOrEmptyOrNull(goods.price)) {
                            price = Double.valueOf(goods.price);
                        } else {
                            price = 0.0;
                        }
                        goods.pv = price >= cost ? StringUtils2.formatMoney(Double.valueOf(price - cost)) : "0";
                    }
                    final EditText promoEdit = (EditText) convertView.findViewById(R.id.goods_promoteprice_et);
                    goods.promotePrice = promoEdit.getText().toString();
                    final EditText stockEdit = (EditText) convertView.findViewById(R.id.stock_et);
                    goods.stock = stockEdit.getText().toString();
                    final EditText salesBaseEdit = (EditText) convertView.findViewById(R.id.sales_base_et);
                    goods.salesBase = salesBaseEdit.getText().toString();
                    final EditText numberEdit = (EditText) convertView.findViewById(R.id.goods_number_et);
                    goods.goodsNumber = numberEdit.getText().toString();
                    final EditText barcodeEdit = (EditText) convertView.findViewById(R.id.goods_barcode_et);
                    goods.barcode = barcodeEdit.getText().toString();
                    // Every spec gets the same price, promotion price, margin, number, barcode,
                    // thumb, sales base and stock. Each is stored back in optionMap, so the
                    // rebuild below keeps the values.
                    for (int i = 0; i < goodsSpecs.size(); i++) {
                        Goods x = goodsSpecs.get(i);
                        x.price = goods.price;
                        x.promotePrice = goods.promotePrice;
                        x.pv = goods.pv;
                        x.goodsNumber = goods.goodsNumber;
                        x.barcode = goods.barcode;
                        x.thumb = goods.thumb;
                        x.salesBase = goods.salesBase;
                        x.stock = goods.stock;

                        // For multi-unit goods, each existing auxiliary unit gets the same values,
                        // and its cost is recovered from the margin: price 10 with cost 6 gives pv
                        // 4, then 10 - 4 = 6 as cost1 to cost3.
                        if (goodsModel.isMoreUnit == 1) {
                            double costy;
                            if (!StringUtils2.isNullOrEmptyOrNull(goods.pv)) {
                                costy = Double.valueOf(goods.pv);
                            } else {
                                costy = 0.0;
                            }
                            double pricey;
                            if (!StringUtils2.isNullOrEmptyOrNull(goods.price)) {
                                pricey = Double.valueOf(goods.price);
                            } else {
                                pricey = 0.0;
                            }
                            String pv;
                            if (pricey > costy) {
                                pv = StringUtils2.formatMoney(Double.valueOf(pricey - costy));
                            } else {
                                pv = "";
                            }
                            if (goodsModel.getAuxiliaryUnits().size() > 0) {
                                x.cost1 = pv;
                                x.price1 = goods.price;
                                x.promotePrice1 = goods.promotePrice;
                                x.goodsNumber1 = goods.goodsNumber;
                                x.barcode1 = goods.barcode;
                            }
                            if (goodsModel.getAuxiliaryUnits().size() > 1) {
                                x.cost2 = pv;
                                x.price2 = goods.price;
                                x.promotePrice2 = goods.promotePrice;
                                x.goodsNumber2 = goods.goodsNumber;
                                x.barcode2 = goods.barcode;
                            }
                            if (goodsModel.getAuxiliaryUnits().size() > 2) {
                                x.cost3 = pv;
                                x.price3 = goods.price;
                                x.promotePrice3 = goods.promotePrice;
                                x.goodsNumber3 = goods.goodsNumber;
                                x.barcode3 = goods.barcode;
                            }
                        }
                        optionMap.put(x.specs, x);
                    }
                    // Clearing the rows first stops collectSpecs from copying the old row values
                    // over the new ones.
                    specOptionLayout.removeAllViews();
                    specOptionLayout.setVisibility(View.GONE);
                    checkAndSaveSpecs(true);
                    showSpecOptions();
                }
                specBatchSectionLayout.setVisibility(View.GONE);
                goods_rl_bg.setVisibility(View.GONE);
            }
        });

        // 预览
        previewButton = (Button) findViewById(R.id.preview);
        previewButton.setOnClickListener(this);

        TitleBar2 titleBar = getTitleBar();
        loadVoiceFile();
        View.OnClickListener backListener;
        // The edit title asks only when dirty; the add title (scanType all also counts as add)
        // also asks when the goods was already saved for opening stock.
        if (!isAddMode && !"all".equalsIgnoreCase(scanType)) {
            // 编辑商品
            titleBar.setTitle("编辑商品", Color.rgb(255, 255, 255));
            backListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dirty) {
                        confirmDiscard();
                    } else {
                        finish();
                    }
                }
            };
        } else {
            // 添加商品
            titleBar.setTitle("添加商品", Color.rgb(255, 255, 255));
            backListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!dirty && !isSubmitPending) {
                        finish();
                    } else {
                        confirmDiscard();
                    }
                }
            };
        }
        titleBar.setLeftButton(R.drawable.back_btn, backListener);
        // The title's done button runs the same submit as a confirmed preview.
        titleBar.setRightButton(" 完成   ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubmit();
            }
        });

        // Deleting a picture also deletes its file when it is a local path; remote entries are
        // only removed from the list.
        imageAdapter = new PhotoGridAdapter(this, goodsModel.getImageUrls(), new PhotoGridAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(int pos) {
                if (goodsModel.getImageUrls() != null && goodsModel.getImageUrls().size() > pos) {
                    if (goodsModel.getImageUrls().size() == 1) {
                        //网络图片不删除本地文件
                        if (((String) goodsModel.getImageUrls().get(pos)).length() > 0
                                && ((String) goodsModel.getImageUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel.getImageUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel.getImageUrls().get(pos));
                        }
                        goodsModel.clearImages();
                    } else {
                        if (((String) goodsModel.getImageUrls().get(pos)).length() > 0
                                && ((String) goodsModel.getImageUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel.getImageUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel.getImageUrls().get(pos));
                        }
                        goodsModel.getImageUrls().remove(pos);
                    }
                }
                imageAdapter.setPhotos(goodsModel.getImageList());
                adjustGridHeight(imageGrid);
                imageAdapter.notifyDataSetChanged();
            }
        });

        // Figure texts are removed together with their figures so that the two lists stay paired.
        attachAdapter = new PhotoGridAdapter(this, goodsModel.getFigureUrls(), new PhotoGridAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(int pos) {
                if (goodsModel.getFigureUrls() != null && goodsModel.getFigureUrls().size() > pos) {
                    if (goodsModel.getFigureUrls().size() == 1) {
                        //网络图片不删除本地文件
                        if (((String) goodsModel.getFigureUrls().get(pos)).length() > 0
                                && ((String) goodsModel.getFigureUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel.getFigureUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel.getFigureUrls().get(pos));
                        }
                        goodsModel.clearFigures();
                        goodsModel.figureTexts.clear();
                    } else {
                        if (((String) goodsModel.getFigureUrls().get(pos)).length() > 0
                                && ((String) goodsModel.getFigureUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel.getFigureUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel.getFigureUrls().get(pos));
                        }
                        goodsModel.getFigureUrls().remove(pos);
                        goodsModel.getFigureTexts().remove(pos);
                    }
                }
                attachAdapter.setPhotos(goodsModel.getFigureUrls());
                adjustGridHeight(attachGrid);
                attachAdapter.notifyDataSetChanged();
            }
        });

        // Closing an item warns with the summed stock of the combinations containing it, then
        // removes it and rebuilds the combinations.
        optionItemAdapter = new SpecItemGridAdapter(this, new SpecItemGridAdapter.OnItemCloseListener() {
            @Override
            public void onClose(final int index) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).expanded) {
                        String sku = specGroups.get(i).items.get(index).id;
                        if (TextUtils.isDigitsOnly(sku)) {
                            double count = 0.0;
                            for (int m = 0; m < goodsSpecs.size(); m++) {
                                if (goodsSpecs.get(m).specs.contains(sku)
                                        && !TextUtils.isEmpty(goodsSpecs.get(m).stock)) {
                                    double stock = Double.valueOf(goodsSpecs.get(m).stock);
                                    if (stock > 0.0) {
                                        count += stock;
                                    }
                                }
                            }
                            if (count > 0.0) {
                                sb.append("将有");
                                sb.append(count);
                                sb.append("个");
                                sb.append(specGroups.get(i).items.get(index).title);
                                sb.append("规格相关的库存信息会被删除！");
                            }
                        }
                    }
                }
                final ConfirmDialog confirmDialog = new ConfirmDialog(GoodsAddActivity.this, "", 1);
                confirmDialog.setTitle("确定删除该规格？");
                confirmDialog.setMessage(sb.toString());
                confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (specGroups.get(i).expanded) {
                                specGroups.get(i).items.remove(index);
                                showSpecGroup(i);
                                checkAndSaveSpecs(true);
                                break;
                            }
                        }
                        confirmDialog.dismiss();
                    }
                }, "确定");
                confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                    }
                }, "取消");
                confirmDialog.show();
            }
        });

        specGroupAdapter = new SpecGridAdapter(this, specGroups);

        specItemGrid.setAdapter(optionItemAdapter);

        if (!isAddMode) {
            attachAdapter.setPhotos(goodsModel.getFigureUrls());
            attachAdapter.addItems(goodsModel.getFigureTexts());
            imageAdapter.setPhotos(goodsModel.getImageUrls());
        }
        specGrid.setAdapter(specGroupAdapter);

        // Tapping an item renames it in the expanded group.
        specItemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                for (final ItemGroup x : specGroups) {
                    if (x.expanded && x.items.size() > position) {
                        new InputSpecNamePopup(GoodsAddActivity.this, "编辑规格项", x.items.get(position).title, new InputSpecNamePopup.OnResultListener() {
                            @Override
                            public void onResult(String result) {
                                x.items.get(position).title = result;
                                optionItemAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    }
                }
            }
        });

        // Tapping a group makes it the expanded one; tapping the current one does nothing.
        specGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).expanded) {
                        if (i == position) {
                            return;
                        }
                        specGroups.get(i).expanded = false;
                        break;
                    }
                }
                specGroups.get(position).expanded = true;
                specGroupAdapter.notifyDataSetChanged();
                showSpecGroup(position);
            }
        });

        attachAdapter.setImageSize(imageSize);
        attachGrid.setAdapter(attachAdapter);
        adjustGridHeight(attachGrid);
        attachAdapter.notifyDataSetChanged();

        imageAdapter.setImageSize(imageSize);
        imageGrid.setAdapter(imageAdapter);
        adjustGridHeight(imageGrid);
        imageAdapter.notifyDataSetChanged();

        // 拖动结束后把数据按拖动结果逐位交换
        attachGrid.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Adjacent swaps move the dragged entry from start to end: start 1 and end 4 swap
                // (1,2), (2,3) and (3,4), so the entry lands at 4 and the ones between shift left.
                // Texts are swapped alongside so they stay paired with their figures.
                while (dragStartPosition < dragEndPosition) {
                    DragViewUtils.swapItems(goodsModel.goodsFigureUrls, dragStartPosition, dragStartPosition + 1);
                    DragViewUtils.swapItems(goodsModel.figureTexts, dragStartPosition, dragStartPosition + 1);
                    dragStartPosition++;
                }
                while (dragStartPosition > dragEndPosition) {
                    DragViewUtils.swapItems(goodsModel.goodsFigureUrls, dragStartPosition, dragStartPosition - 1);
                    DragViewUtils.swapItems(goodsModel.figureTexts, dragStartPosition, dragStartPosition - 1);
                    dragStartPosition--;
                }
                attachGrid.stopEditMode();
            }
        });
        imageGrid.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                while (dragStartPosition < dragEndPosition) {
                    DragViewUtils.swapItems(goodsModel.goodsImageUrls, dragStartPosition, dragStartPosition + 1);
                    dragStartPosition++;
                }
                while (dragStartPosition > dragEndPosition) {
                    DragViewUtils.swapItems(goodsModel.goodsImageUrls, dragStartPosition, dragStartPosition - 1);
                    dragStartPosition--;
                }
                imageGrid.stopEditMode();
            }
        });

        attachGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                dragStartPosition = position;
                dragEndPosition = position;
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                dragEndPosition = newPosition;
            }
        });
        imageGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                dragStartPosition = position;
                dragEndPosition = position;
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                dragEndPosition = newPosition;
            }
        });
        attachGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> dyg, View convertView, int pos, long id) {
                // The last cell is the add button and can't be dragged.
                if (pos < dyg.getAdapter().getCount() - 1) {
                    attachGrid.startEditMode(pos);
                }
                return true;
            }
        });
        imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> dyg, View convertView, int pos, long id) {
                if (pos < dyg.getAdapter().getCount() - 1) {
                    imageGrid.startEditMode(pos);
                }
                return true;
            }
        });

        attachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                //最后一个是添加按钮
                if (pos < arg0.getAdapter().getCount() - 1) {
                    // Figures open in ViewPhotosActivity under request 5, and each bean carries
                    // its text in the fail-reason field.
                    ArrayList<PhotoVedioBean> photoList = new ArrayList<>();
                    if (goodsModel.goodsFigureUrls.size() > 0) {
                        for (int i = 0; i < goodsModel.goodsFigureUrls.size(); i++) {
                            PhotoVedioBean model;
                            if (goodsModel.goodsFigureUrls.get(i).startsWith("http")) {
                                model = new PhotoVedioBean();
                                model.setRemoteUrl(goodsModel.goodsFigureUrls.get(i));
                            } else {
                                model = new PhotoVedioBean();
                                model.setLocalPath(goodsModel.goodsFigureUrls.get(i));
                            }
                            model.setFailReason(goodsModel.figureTexts.get(i));
                            model.setThumbUrl("编辑图文详情");
                            photoList.add(model);
                        }
                        Intent intent = new Intent(context, ViewPhotosActivity.class);
                        intent.putExtra("photos_select_index", pos);
                        Bundle args2 = new Bundle();
                        args2.putSerializable("photos_list", photoList);
                        intent.putExtras(args2);
                        ((Activity) context).startActivityForResult(intent, 5);
                    }
                } else if (arg0.getAdapter().getCount() >= 21) {
                    Toast.makeText(context, "最多只能添加20张图片", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    // The add cell is counted, so 21 cells means 20 figures; MaxPic lets the
                    // chooser fill the rest, so 9 cells allow 12 more.
                    intent.putExtra("MaxPic", 21 - arg0.getAdapter().getCount());
                    intent.putExtra("title", "商品图片");
                    intent.putExtra("PhotoZoom", false);
                    ((Activity) context).startActivityForResult(intent, 0);
                }
            }
        });

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                //最后一个是添加按钮
                if (arg2 < arg0.getAdapter().getCount() - 1) {
                    ArrayList<PhotoVedioBean> photoList = new ArrayList<>();
                    if (goodsModel.goodsImageUrls.size() > 0) {
                        for (int i = 0; i < goodsModel.goodsImageUrls.size(); i++) {
                            PhotoVedioBean model;
                            if (goodsModel.goodsImageUrls.get(i).startsWith("http")) {
                                model = new PhotoVedioBean();
                                model.setRemoteUrl(goodsModel.goodsImageUrls.get(i));
                            } else {
                                model = new PhotoVedioBean();
                                model.setLocalPath(goodsModel.goodsImageUrls.get(i));
                            }
                            model.setThumbUrl("编辑图片");
                            photoList.add(model);
                        }
                        Intent intent = new Intent(context, ViewPhotosActivity.class);
                        intent.putExtra("photos_select_index", arg2);
                        Bundle args2 = new Bundle();
                        args2.putSerializable("photos_list", photoList);
                        intent.putExtras(args2);
                        ((Activity) context).startActivityForResult(intent, 8);
                    }
                } else if (arg0.getAdapter().getCount() >= 6) {
                    // Images are capped at 5 (6 cells with the add button), and each pick returns
                    // one picture under request 7.
                    Toast.makeText(context, "最多只能添加5张图片", Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= 23) {
                    if (lacksMediaPermission()) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this).runtime()
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    intent.putExtra("MaxPic", 1);
                                    intent.putExtra("title", "商品图片");
                                    intent.putExtra("PhotoZoom", true);
                                    ((Activity) context).startActivityForResult(intent, 7);
                                    permissionHintView.setVisibility(View.GONE);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(GoodsAddActivity.this).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "商品图片");
                    intent.putExtra("PhotoZoom", true);
                    ((Activity) context).startActivityForResult(intent, 7);
                }
            }
        });
        // A goods without specs gets one default group: one item per old price spec, or, when
        // editing, a single 默认 item carrying the goods-level price, stock, margin, barcode, number
        // and sales base. specOpen is then set to 1, so later saves read prices from the spec
        // rows.
        if (goodsModel.specOpen != 1) {
            // 没有开启多规格时，生成一个默认规格组合
            ItemGroup o1 = new ItemGroup("默认");
            if (goodsModel.getPriceSpecs() != null && goodsModel.getPriceSpecs().size() > 0) {
                for (int i = 0; i < goodsModel.getPriceSpecs().size(); i++) {
                    GoodsSpec2 spec = (GoodsSpec2) goodsModel.getPriceSpecs().get(i);
                    GroupItem ij = new GroupItem(spec.name);
                    o1.items.add(ij);
                    Goods xc = new Goods();
                    xc.specs = ij.id;
                    xc.specsName = ij.title;
                    xc.stock = "" + spec.storage;
                    xc.pv = "" + spec.pv;
                    xc.price = "" + spec.price;
                    if (goodsModel.getImageUrls().size() > 0) {
                        xc.thumb = (String) goodsModel.getImageUrls().get(0);
                    }
                    // An empty spec barcode or number falls back to the goods-level value.
                    xc.barcode = TextUtils.isEmpty(spec.barcode) ? goodsModel.goodsBarcode : spec.barcode;
                    xc.goodsNumber = TextUtils.isEmpty(spec.goodsNumber) ? goodsModel.goodsNumber : spec.goodsNumber;
                    xc.salesBase = "" + spec.salesBase;
                    optionMap.put(ij.id, xc);
                    goodsSpecs.add(xc);
                }
            } else {
                GroupItem ij = new GroupItem("默认");
                o1.items.add(ij);
                Goods xc = new Goods();
                xc.specs = ij.id;
                xc.specsName = ij.title;
                if (!isAddMode) {
                    xc.stock = "" + goodsModel.goodsStorage;
                    xc.pv = "" + goodsModel.goodsPv;
                    xc.price = "" + goodsModel.goodsPrice;
                    if (goodsModel.getImageUrls().size() > 0) {
                        xc.thumb = (String) goodsModel.getImageUrls().get(0);
                    }
                    xc.barcode = goodsModel.goodsBarcode;
                    xc.goodsNumber = goodsModel.goodsNumber;
                    xc.salesBase = "" + goodsModel.salesBase;
                }
                optionMap.put(ij.id, xc);
                goodsSpecs.add(xc);
            }
            o1.expanded = true;
            specGroups.add(o1);
            goodsModel.specOpen = 1;
            // The starting combinations become the baseline for RemoveSpecActivity.
            allSpecPrices.addAll(goodsSpecs);
            rebuildSpecListViews();

            specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_y);
            specBatchEditBtn.setVisibility(View.GONE);
            specDetailLayout2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // goodsSaved is static and shared by all instances, so it is reset for the next screen.
        goodsSaved = false;

        // Pending save and lookup replies (codes 1 to 4) are dropped.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);

        releaseRecorder();
        if (player != null) {
            player.release();
            player = null;
        }
        // 不以 h/H 开头的为本地图片，退出时删除
        if (goodsModel.goodsImageUrls != null && goodsModel.goodsImageUrls.size() > 0) {
            for (int i = 0; i < goodsModel.goodsImageUrls.size(); i++) {
                String path = goodsModel.goodsImageUrls.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) != 'h' && path.charAt(0) != 'H') {
                        ImageCompressor.deleteFile(path);
                    }
                }
            }
        }
        if (goodsModel.goodsFigureUrls != null && goodsModel.goodsFigureUrls.size() > 0) {
            for (int i = 0; i < goodsModel.goodsFigureUrls.size(); i++) {
                String path = goodsModel.goodsFigureUrls.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) != 'h' && path.charAt(0) != 'H') {
                        ImageCompressor.deleteFile(path);
                    }
                }
            }
        }
        // The staging recording is deleted; a loaded voice note's .temp copy is kept.
        File audio = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "goodsstaging.amr");
        if (audio.exists()) {
            audio.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any focus change on the listed fields marks the form dirty; in this file only the
        // service and link fields register this listener.
        switch (v.getId()) {
        case R.id.goods_name:// 商品名称
            dirty = true;
            break;
        case R.id.goods_desc:// 商品详情
            dirty = true;
            break;
        case R.id.keywords:// 关键词
            dirty = true;
            break;
        case R.id.goods_link:// 链接
            dirty = true;
            break;
        case R.id.goods_storage:// 库存
            dirty = true;
            break;
        case R.id.goods_serve:
            dirty = true;
            break;
        case R.id.show_barcode:// 条形码
            dirty = true;
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open category list. Otherwise it asks before discarding when dirty,
        // without checking isSubmitPending as the add-mode title button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (categoryListPanel.getVisibility() == View.VISIBLE) {
                hideLayout();
                return false;
            } else {
                if (dirty) {
                    confirmDiscard();
                } else {
                    finish();
                }
                return true;
            }

        } else {
            return false;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops without releasing, and the discard dialog is dismissed.
        if (player != null) {
            player.stop();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        // Rebuilds the category tree from the local database and refreshes views that other
        // screens may have changed in goodsModel, then redraws the spec rows.
        if (weighedGoodsText != null) {
            weighedGoodsText.setText(goodsModel.goodsUnit == 1 ? goodsModel.weightUnit == 1 ? "斤" : "公斤"
                    : "否");
        }
        // 树形分类
        rootCategory = new GoodsCategory();
        // The root has memberId 0, so its children are the top-level categories.
        rootCategory.memberId = 0;
        rootCategory.memberParentId = -1;
        rootCategory.depth = 0;
        rootCategory.children = new ArrayList<GoodsCategory>();
        rootCategory.name = "Root";
        loadCategoryTree(rootCategory);

        // 分类列表
        categoryItems = new ArrayList<GoodsCategory>();
        categoryItems = rootCategory.children;

        // The category of the goods (or the list's current one when adding) is looked up in the tree
        // and shown; without one the label stays empty.
        if (goodsCategoryId > 0) {
            buildSpecPaths(categoryItems, "", "");
        }
        // 商品分类
        if (!selectedCategory.key.toString().equals("")) {
            categoryNameText.setText(selectedCategory.key.toString());
        } else {
            categoryNameText.setText("");
        }
        // Without categories, the list is replaced by a prompt that opens GoodsClassActivity; this
        // tree is rebuilt on return.
        if ((null != categoryItems) && (categoryItems.size() > 0)) {
            categoryListView.setVisibility(View.VISIBLE);
            emptyStateText.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.GONE);

            categoryAdapter = new GoodsTypeAdapter(this, categoryItems);
            categoryListView.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    categoryNameText.setText(categoryAdapter.getItemName(position));
                    categoryListPanel.setVisibility(View.GONE);
                    categoryMask.setVisibility(View.GONE);
                    // The chosen entry replaces selectedCategory, and its value is the id path.
                    selectedCategory = categoryAdapter.items.get(position);
                    // the picked category (the last id of its path) is the one onResume shows again
                    String[] ids = selectedCategory.value.split("\\|");
                    goodsCategoryId = Integer.valueOf(ids[ids.length - 1]);
                }
            });
        } else {
            emptyStateText.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.VISIBLE);
            // With no categoryItems, the user is sent to GoodsClassActivity to create one.
            emptyHintText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, GoodsClassActivity.class);
                    startActivity(intent);

                }
            });
        }

        // The form fill runs after the category label so that unit, share text and shelf-life
        // values come last.
        fillFormFromGoods();

        // The spec rows typed in (price, stock, names) go into goodsSpecs first, as on the scanner's
        // return, so the single-spec rows drawn again keep them (the multi-spec view reads its own).
        if (!multiSpecMode && specListLayout.getChildCount() > 0) {
            collectSpecData();
        }
        refreshSpecView();

        // Children of specOptionLayout are used if present, otherwise those of specListLayout; if
        // both are empty the loop does nothing.
        LinearLayout layout = new LinearLayout(this);
        if (specOptionLayout.getChildCount() > 0) {
            layout = specOptionLayout;
        } else {
            if (specListLayout.getChildCount() > 0) {
                layout = specListLayout;
            }
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View childAt = layout.getChildAt(i);
            if(null!=childAt){
                if (goodsModel.hzSaleCtrl == 1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
                    childAt.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
                } else {
                    childAt.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
                }
            }

        }
        super.onResume();
    }

    /** 发布商品 **/
    protected void startSubmit() {
        // Validation fills goodsModel; the loading view then shows and uploads start with the spec
        // thumbnails. Each step calls the next from its success callback, ending in publishGoods.
        if (!this.checkAndFillGoods()) {
            return;
        }
        // 加载动画
        loadingView.setVisibility(View.VISIBLE);
        uploadSpecImages();

    }

    /** 点击发布添加或更新商品 **/
    protected void publishGoods() {

        // 没有选择规格时默认规格
        if (specGroups.size() > 0 && specGroups.get(0).items.size() == 1
                && StringUtils2.isNullOrEmptyOrNull(specGroups.get(0).items.get(0).title)) {
            specGroups.get(0).items.get(0).title = "默认";
        }
        // The groups and combinations are sent as part of goodsModel.
        goodsModel.specs = specGroups;
        goodsModel.options = goodsSpecs;

        // Audio handling runs only when audioReady: 00:00 clears goodsAudio, while a shown length
        // needs the file and more than 2 seconds before upload.
        File audio = new File(recordFilePath);
        if (audioReady) {
            if (!recordTimer.getText().toString().equals("00:00")) {
                if (!audio.exists()) return;
                int sec = 0;
                // The chronometer text is mm:ss, so "01:05" gives 65 seconds.
                String[] timeStr = recordTimer.getText().toString().split(":");
                if (!TextUtils.isEmpty(timeStr[0]) && !TextUtils.isEmpty(timeStr[1])) {
                    sec = Integer.valueOf(timeStr[0]) * 60 + Integer.valueOf(timeStr[1]);
                }
                if (sec > 2) {
                    TransferClient.getInstance().uploadImage(recordFilePath, new UploadCallback2() {

                        @Override
                        public void onSuccess(Object result) {
                            handleUploadResponse((String) result);
                        }

                        public void handleUploadResponse(final String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s).getJSONObject("datas");
                                String ori_url = jsonObject.getString("ori_url");
                                goodsModel.goodsAudio = ori_url;
                                String url = jsonObject.getString("ori_url");
                                String[] split = url.split("/");
                                // The uploaded recording is renamed to the URL's last segment plus
                                // .temp, the name loadVoiceFile looks for next time.
                                File f = new File(recordFilePath);
                                if (f.exists()) {
                                    f.renameTo(new File(
                                            getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                                                    + split[split.length - 1] + ".temp"));
                                }

                                // A new goods (goodsId 0) can only be added when promotion is
                                // enabled or scanType is "all"; in every other case the model is
                                // sent as an update. The same rule is repeated for the
                                // no-recording and no-audio branches below.
                                if (isAddMode || (scanType != null && scanType.equalsIgnoreCase("all"))) {
                                    if (goodsModel.goodsId > 0) {
                                        GoodsApi api = new GoodsApi(context, handler, 1);
                                        api.modifyGoods(goodsModel);
                                    } else {
                                        // A new goods is added only while countOnSaleGoods() is
                                        // below the store's goods total, and it sorts after the
                                        // current maximum.
                                        if (GoodsDao.getInstance().countOnSaleGoods() < StorePrefs.getInstance().getGoodsTotal()) {
                                            goodsModel.sort = GoodsDao.getInstance().getMaxSort() + 1.0;
                                            GoodsApi api = new GoodsApi(context, handler, 1);
                                            api.addGoods(goodsModel);
                                        } else {
                                            loadingView.setVisibility(View.GONE);
                                            Toast.makeText(context, "您当前版本商品容量已满", Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                } else {
                                    GoodsApi api = new GoodsApi(context, handler, 1);
                                    api.modifyGoods(goodsModel);
                                }

                                // The previous voice note's cached copy is deleted once the new
                                // one has been uploaded.
                                if (audioPath != null) {
                                    File file = new File(audioPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(Throwable t, String description) {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(context, "录音上传失败， 请重新录制", Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(context, "录音时间太短，请重新录制或删除录音", Toast.LENGTH_SHORT).show();
                }

            } else {
                goodsModel.goodsAudio = "";

                // Add mode or scanType all with goodsId 0 adds a new goods; a goodsId above 0 and
                // every other case modify.
                if (isAddMode || (scanType != null && scanType.equalsIgnoreCase("all"))) {
                    if (goodsModel.goodsId > 0) {
                        GoodsApi api = new GoodsApi(context, handler, 1);
                        api.modifyGoods(goodsModel);
                    } else {
                        if (GoodsDao.getInstance().countOnSaleGoods() < StorePrefs.getInstance().getGoodsTotal()) {
                            goodsModel.sort = GoodsDao.getInstance().getMaxSort() + 1.0;
                            GoodsApi api = new GoodsApi(context, handler, 1);
                            api.addGoods(goodsModel);
                        } else {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(context, "您当前版本商品容量已满", Toast.LENGTH_SHORT).show();

                        }

                    }
                } else {
                    GoodsApi api = new GoodsApi(context, handler, 1);
                    api.modifyGoods(goodsModel);
                }
            }

        } else {
            if (isAddMode || (scanType != null && scanType.equalsIgnoreCase("all"))) {
                if (goodsModel.goodsId > 0) {
                    GoodsApi api = new GoodsApi(context, handler, 1);
                    api.modifyGoods(goodsModel);
                } else {
                    if (GoodsDao.getInstance().countOnSaleGoods() < StorePrefs.getInstance().getGoodsTotal()) {
                        goodsModel.sort = GoodsDao.getInstance().getMaxSort() + 1.0;
                        GoodsApi api = new GoodsApi(context, handler, 1);
                        api.addGoods(goodsModel);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(context, "您当前版本商品容量已满", Toast.LENGTH_SHORT).show();

                    }

                }
            } else {
                GoodsApi api = new GoodsApi(context, handler, 1);
                api.modifyGoods(goodsModel);
            }
        }

    }

    /**
     * Validates the form and writes it into goodsModel, returning false after a toast at the first
     * problem. It also stops a recording in progress and computes priceRange.
     */
    protected boolean checkAndFillGoods() {
        // The text of goodsNameEdit is required and is stored as goodsDesc.
        if (TextUtils.isEmpty(goodsNameEdit.getText().toString())) {
            Toast.makeText(context, "商品名称不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        goodsModel.goodsDesc = goodsNameEdit.getText().toString();
        goodsModel.keywords = goodsKeywordsEdit.getText().toString();
        // With the multi-spec manage row shown, the combination rows are read and an empty group
        // fails; otherwise the list rows are read.
        if (goodsModel.specOpen == 1) {
            if (specDetailLayout2.getVisibility() == View.VISIBLE) {
                if (!collectSpecs(false)) return false;
            } else {
                collectSpecData();
            }
        } else {
            if (TextUtils.isEmpty(goodsPriceEdit.getText().toString())) {
                Toast.makeText(context, "商品价格不能为空", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Only the integer part counts: "12345678901234.5" has 14 digits and is refused.
            if (goodsPriceEdit.getText().toString().split("\\.")[0].length() > 13) {
                Toast.makeText(context, "商品价格超出限制", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (goodsModel.goodsId != 0) {
                Goods2 g = GoodsDao.getInstance().getGoodsById(goodsModel.goodsId);
                if (g.goodsFlag != 1 && g.state > 0
                        && Double.valueOf(goodsPriceEdit.getText().toString()) <= g.promotion.newPrice) {
                    Toast.makeText(context, "该商品正在促销，商品价格必须高于促销价" + g.promotion.newPrice, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            goodsModel.goodsPrice = Double.valueOf(goodsPriceEdit.getText().toString());
            if (TextUtils.isEmpty(goodsStorageEdit.getText().toString())) {
                // An empty stock is sent as -1.
                goodsModel.goodsStorage = -1;
            } else if (goodsStorageEdit.getText().toString().length() > 9) {
                Toast.makeText(context, "库存数量不能超过9位数", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                goodsModel.goodsStorage = Integer.valueOf(goodsStorageEdit.getText().toString());
            }

            if (hasRemainingQuota()) {
                if (!TextUtils.isEmpty(goodsCostEdit.getText().toString())) {
                    double cost = Double.valueOf(goodsCostEdit.getText().toString());
                    goodsModel.goodsPv = goodsModel.goodsPrice - cost;
                    if (goodsModel.goodsPv < 0) {
                        goodsModel.goodsPv = 0;
                    }
                } else {
                    // Without a typed cost, the margin comes from the cost percent in sp: price
                    // 110 with cost 10 gives 110 - 110 / 1.1 = 10.
                    goodsModel.goodsPv = goodsModel.goodsPrice
                            - (goodsModel.goodsPrice / (1 + (sp.getInt("cost", 0) * 1.0 / 100)));
                }
            }
            if (TextUtils.isEmpty(goodsSalesBaseEdit.getText().toString())) {
                goodsModel.salesBase = 0;
            } else {
                goodsModel.salesBase = Integer.valueOf(goodsSalesBaseEdit.getText().toString());
            }

            if (!TextUtils.isEmpty(goodsBarcodeEdit.getText().toString())) {
                goodsModel.goodsBarcode = goodsBarcodeEdit.getText().toString();
            } else {
                goodsModel.goodsBarcode = "";
            }
            if (!TextUtils.isEmpty(goodsNumberEdit.getText().toString())) {
                goodsModel.goodsNumber = goodsNumberEdit.getText().toString();
            } else {
                goodsModel.goodsNumber = "";
            }

        }

        // An empty category label sends "-1".
        goodsModel.categoryId = categoryNameText.getText().toString().equals("") ? "-1" : selectedCategory.value;
        if (!TextUtils.isEmpty(goodsServeEdit.getText().toString())) {
            goodsModel.goodsServe = goodsServeEdit.getText().toString();
        } else {
            goodsModel.goodsServe = "";
        }
        if (!TextUtils.isEmpty(linkDisplayEdit.getText().toString())) {
            goodsModel.goodsLink = linkDisplayEdit.getText().toString();
        } else {
            goodsModel.goodsLink = "";
        }
        // goodsAudio holds the local path until publishGoods replaces it with the upload URL.
        if (audioReady) {
            stopRecording();
            goodsModel.goodsAudio = recordFilePath;
        }

        // Any empty image or figure path rejects the form.
        for (int i = 0; i < goodsModel.goodsImageUrls.size(); i++) {
            String url = goodsModel.goodsImageUrls.get(i);
            if (url.length() == 0) {
                Toast.makeText(context, "您添加的图片地址有误，请重新添加", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        for (int i = 0; i < goodsModel.goodsFigureUrls.size(); i++) {
            String url = goodsModel.goodsFigureUrls.get(i);
            if (url.length() == 0) {
                Toast.makeText(context, "您添加的图片地址有误，请重新添加", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // priceRange uses each spec's promotion price when set, otherwise its price: 8
        // (promotion), 10 and 12 give "8.00~12.00", and equal bounds give a single price.
        double min = Double.MAX_VALUE;
        double max = 0;
        for (int i = 0; i < goodsSpecs.size(); i++) {
            if (!StringUtils2.isNullOrEmptyOrNull(goodsSpecs.get(i).promotePrice)) {
                if (Double.valueOf(goodsSpecs.get(i).promotePrice) < min) {
                    min = Double.valueOf(goodsSpecs.get(i).promotePrice);
                }
                if (Double.valueOf(goodsSpecs.get(i).promotePrice) > max) {
                    max = Double.valueOf(goodsSpecs.get(i).promotePrice);
                }
            } else if (!StringUtils2.isNullOrEmptyOrNull(goodsSpecs.get(i).price)) {
                if (Double.valueOf(goodsSpecs.get(i).price) < min) {
                    min = Double.valueOf(goodsSpecs.get(i).price);
                }
                if (Double.valueOf(goodsSpecs.get(i).price) > max) {
                    max = Double.valueOf(goodsSpecs.get(i).price);
                }
            }

        }
        if (min == max) {
            goodsModel.priceRange = priceFormat.format(min);
        } else {
            goodsModel.priceRange = priceFormat.format(min) + "~" + priceFormat.format(max);
        }
        return true;
    }

	/**
	 * 期初库存: the goods is saved first. The save result (what 1) sees stockDeleteRequested and
	 * reloads the goods through what 5, which opens the opening-stock screen for its spec(s).
	 */
	private void showOpeningStock() {
		// The request flag becomes the flag the handler checks, and is cleared so it applies to
		// this save only.
		stockDeleteRequested = openingStockRequested;
		openingStockRequested = false;
		startSubmit();
	}

	/**
	 * Unit line of the form: the base unit, then each auxiliary unit with its size in base units,
	 * e.g. "个; 1箱=12个".
	 */
	private String getUnitSummary() {
		StringBuilder sb = new StringBuilder(goodsModel.baseUnitName);
		if (goodsModel.isMoreUnit == 1) {
			// translated is formatted with up to two decimals, so 12.0 gives 12 and 2.5 gives 2.5.
			for (Language unit : goodsModel.getAuxiliaryUnits()) {
				sb.append("; 1").append(unit.name).append("=")
						.append(new DecimalFormat("0.##").format(unit.translated)).append(goodsModel.baseUnitName);
			}
		}
		return sb.toString();
	}

	/**
	 * The url of an uploaded file from the server reply {"result":"0","datas":{"ori_url":...}};
	 * "" when the upload failed or the reply has no url.
	 */
	private String parseUrl(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (!jsonObject.isNull("result") && jsonObject.getString("result").equals("0")
					&& !jsonObject.isNull("datas")) {
				JSONObject datas = jsonObject.getJSONObject("datas");
				if (!datas.isNull("ori_url")) {
					return datas.getString("ori_url");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Slides the category list out; the mask is hidden as the animation starts and the panel when
	 * it ends.
	 */
	public void hideLayout() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.catslist_hide_st);
		animation.setAnimationListener(new Animation.AnimationListener() {
			// 当动画结束后
			@Override
			public void onAnimationEnd(Animation animation) {
				categoryListPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				categoryMask.setVisibility(View.GONE);
			}

		});
		categoryListPanel.startAnimation(animation);
	}

	/**
	 * Handler：弱引用
	 */
	static class GoodsAddHandler extends Handler {
		/**
		 * Only a weak reference is held, so a message arriving after the activity is gone is
		 * dropped.
		 */
		WeakReference<GoodsAddActivity> activityRef;
		GoodsAddHandler(GoodsAddActivity activity) {
			activityRef = new WeakReference<GoodsAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GoodsAddActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			HttpResult result;
			JSONObject json;			
			// Message codes: 1 save result, 2 and 3 barcode lookup, 4 shelving, 5 goods detail, 6
			// video frame, 7 deletion.
			switch (msg.what) {
			
			case 1:// 普通商品编辑和上架\查看商品的商品详情\普通商品套餐的分类 完成之后
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					JSONObject jsobject = null;
					try {
						jsobject = json.getJSONObject("datas");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only when editing and the filter is not "all" is just the edit time
					// updated. Otherwise (a new goods) the server's goods_id and time become the id
					// and the add, edit and on-shelf times, and the store id is set.
					if (activity.isEditing && (activity.scanType == null
							|| !activity.scanType.equalsIgnoreCase("all"))) {
						try {
							activity.goodsModel.goodsEditTime = Integer.valueOf(jsobject.getString("time"));
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							activity.goodsModel.goodsId = Integer.valueOf(jsobject.getString("goods_id"));
							activity.goodsModel.goodsAddTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.goodsEditTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.onshelfTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.storeId = AppSettings.getInstance().getStoreId();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {							
							e.printStackTrace();
						}
					}						
					// Pictures and spec prices are serialized to JSON strings before the goods is
					// stored locally.
					activity.goodsModel.goodsFigure = activity.goodsModel.getFiguresJson().toString(); // 设置图片
					activity.goodsModel.goodsImage = activity.goodsModel.getImagesJson().toString(); // 设置图片
					activity.goodsModel.goodsSpecJson = activity.goodsModel.getPriceSpecsJson().toString();// 设置商品规格
					GoodsDao.getInstance().saveGoods(activity.goodsModel);
					
					// 同步商品
					XunXinBizApplication.postSyncCommand(11);
					// Goods with state above 0 also trigger a sales-data broadcast.
					if (activity.goodsModel.state > 0) {
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData");
						activity.context.sendBroadcast(intent);
					}
					// For opening stock, the detail is fetched again (message 5), which opens the
					// stock screen instead of finishing.
					if (activity.stockDeleteRequested) {
                        GoodsApi api = new GoodsApi(activity.context,
                                activity.handler, 5);
                        api.requestGoodsDetail(activity.goodsModel.goodsId);
                        break;
                    }
					
					activity.loadingView.setVisibility(View.GONE);
					// goodsSaved stops the image refresh below for this and later messages.
					goodsSaved = true;
					activity.finish();
					try {
						XunXinBizApplication.sendBroadcastBean(
						        String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
		                XunXinBizApplication.postSyncCommand(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
					// 保存失败时-在库存删除时弹出
					if (activity.stockDeleteRequested) {
						activity.stockDeleteRequested = false;
						activity.isSubmitPending = true;
						// A single spec opens GoodsQiChuActivity with its only optionMap entry,
						// and several open GoodsQiChuDGGActivity with the whole map.
						if (activity.goodsSpecs.size()==1) {
							GoodsQiChuActivity.start(activity.context, activity.optionMap.values().iterator().next(),activity.goodsModel.shelfLifeCtrl);
						}else{
							GoodsQiChuDGGActivity.start(activity.context, activity.optionMap,activity.goodsModel.shelfLifeCtrl);
						}						
					}
				}
				break;
			case 2:
			case 3:
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					try {
						if (!json.isNull("datas")) {
							// Only the first result is used. The name is filled only if it is
							// empty, the price is set, and an image is appended; missing parts are
							// listed, so no name and no image gives 找不到商品名称、图片.
							JSONObject jsobj = json.getJSONArray("datas").getJSONObject(0);
							String lostInfo = "";
							if (!jsobj.isNull("name")) {
								if (TextUtils.isEmpty(activity.goodsNameEdit.getText().toString())) {
									activity.goodsNameEdit.setText(jsobj.getString("name"));
								}
							} else {
								lostInfo = lostInfo + "名称";
							}
							if (!jsobj.isNull("price")) {
								activity.goodsPriceEdit.setText(Double.toString(jsobj.getDouble("price")));
							} else {
								lostInfo = TextUtils.isEmpty(lostInfo) ? lostInfo + "价格" : lostInfo + "、价格";
							}
							if (!jsobj.isNull("img")) {
								List<String> imgs = new ArrayList<String>();
								imgs.add(jsobj.getString("img"));
								activity.goodsModel.goodsImageUrls.addAll(imgs);
								if (activity.goodsModel.goodsImageUrls.size() > 0) {
									activity.imageAdapter.setPhotos(activity.goodsModel.goodsImageUrls);
									adjustGridHeight(activity.imageGrid);
									activity.imageAdapter.notifyDataSetChanged();
								}
							} else {
								lostInfo = TextUtils.isEmpty(lostInfo) ? lostInfo + "图片" : lostInfo + "、图片";
							}
							if (!TextUtils.isEmpty(lostInfo)) {
								Toast.makeText(activity, "找不到商品"+lostInfo, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity.context, "找不到任何商品信息，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				activity.loadingView.setVisibility(View.GONE);
				break;
			case 4: // 商品上架
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// A successful shelving stores goodsCopy locally, refreshes the goods lists
					// and finishes.
					GoodsDao.getInstance().saveGoods(activity.goodsCopy);// 保存
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
					activity.context.sendBroadcast(intent);
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, "商品上架成功", Toast.LENGTH_SHORT).show();
					goodsSaved = true;
					activity.finish();
					try {
			            XunXinBizApplication.sendBroadcastBean(
                                String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
			            XunXinBizApplication.postSyncCommand(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, "商品上架失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:// 根据商品id拉取商品详情
				// The loading view is hidden first, since the detail either fills the form or ends
				// the screen.
				activity.loadingView.setVisibility(View.GONE);
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					try {
						JSONObject jsobject = json.getJSONObject("datas");
						Goods2 goodsTemp = new Goods2(jsobject);
						// The fields listed here are overwritten from the fresh detail; other
						// fields of goodsModel keep their values.
						activity.goodsModel.keywords = goodsTemp.keywords;
						if (!TextUtils.isEmpty(goodsTemp.goodsName)) {
							activity.goodsModel.goodsName = goodsTemp.goodsName;
						}
						activity.goodsModel.goodsDesc = goodsTemp.goodsDesc;
						// An empty name falls back to the description.
						if (TextUtils.isEmpty(activity.goodsModel.goodsName)) {
							activity.goodsModel.goodsName=activity.goodsModel.goodsDesc;
						}
						activity.goodsModel.wxShareFigure = goodsTemp.wxShareFigure;
						activity.goodsModel.wxShareText = goodsTemp.wxShareText;
						activity.goodsModel.goodsVideo = goodsTemp.goodsVideo;
						activity.goodsModel.goodsVideoCover = goodsTemp.goodsVideoCover;
						activity.goodsModel.baseUnitName = goodsTemp.baseUnitName;
						activity.goodsModel.isMoreUnit = goodsTemp.isMoreUnit;
						activity.goodsModel.auxiliaryUnits = goodsTemp.auxiliaryUnits;
						// The unit cache is cleared together with the new auxiliary units.
						activity.goodsModel.auxiliaryUnitCache = null;
						activity.goodsModel.purchaseSaleCtrl = goodsTemp.purchaseSaleCtrl;
						activity.goodsModel.purchaseSaleType = goodsTemp.purchaseSaleType;
						activity.goodsModel.supplierList = goodsTemp.supplierList; 
						activity.goodsModel.supplierId = goodsTemp.supplierId;
						activity.goodsModel.hzSaleCtrl = goodsTemp.hzSaleCtrl;
						activity.goodsModel.depotId = goodsTemp.depotId;
						activity.goodsModel.isSpecial = goodsTemp.isSpecial;
						activity.goodsModel.isChains = goodsTemp.isChains;
						activity.goodsModel.isAbroad = goodsTemp.isAbroad;
						activity.goodsModel.isHot = goodsTemp.isHot;
						activity.goodsModel.goodsTag = goodsTemp.goodsTag;
						activity.goodsModel.fromAddress = goodsTemp.fromAddress;
						activity.goodsModel.goodsUnit = goodsTemp.goodsUnit;
						activity.goodsModel.weightUnit = goodsTemp.weightUnit;
						activity.goodsModel.goodsWeight = goodsTemp.goodsWeight;
						activity.goodsModel.noSendPrice = goodsTemp.noSendPrice;
						activity.goodsModel.freightType = goodsTemp.freightType;
						activity.goodsModel.freightTplId = goodsTemp.freightTplId;
						activity.goodsModel.cityNoSendPrice = goodsTemp.cityNoSendPrice;
						activity.goodsModel.cityFreightType = goodsTemp.cityFreightType;
						activity.goodsModel.cityFreightTplId = goodsTemp.cityFreightTplId;
						activity.goodsModel.saleTaxRate = goodsTemp.saleTaxRate;
						activity.goodsModel.purchaseTaxRate = goodsTemp.purchaseTaxRate;
						activity.goodsModel.shelfLifeCtrl = goodsTemp.shelfLifeCtrl;
						activity.goodsModel.shelfLifeDays = goodsTemp.shelfLifeDays;
						activity.goodsModel.shelfLifeWarningDays = goodsTemp.shelfLifeWarningDays;
						activity.goodsModel.isBooking = goodsTemp.isBooking;
						activity.goodsModel.bookingDeliveryTime = goodsTemp.bookingDeliveryTime;
						activity.goodsModel.onlineSaleCtrl = goodsTemp.onlineSaleCtrl;
						activity.goodsModel.pickupSaleCtrl = goodsTemp.pickupSaleCtrl;
						activity.goodsModel.isBuyAuth = goodsTemp.isBuyAuth;
						activity.goodsModel.groupIds = goodsTemp.groupIds;
						activity.goodsModel.allowCoupon = goodsTemp.allowCoupon;
						activity.goodsModel.creditsLimit = goodsTemp.creditsLimit;
						activity.goodsModel.creditSwitch = goodsTemp.creditSwitch;
						activity.goodsModel.discountCtrl = goodsTemp.discountCtrl;
						activity.goodsModel.sendCreditCtrl = goodsTemp.sendCreditCtrl;
						activity.goodsModel.defaultUnitId = goodsTemp.defaultUnitId;
						activity.goodsModel.baseUnitIsShow = goodsTemp.baseUnitIsShow;
						activity.fillFormFromGoods();
						// All spec state is cleared and rebuilt from new_spec when specOpen is 1;
						// otherwise the lists stay empty until the rows are read again.
						activity.specGroups.clear();
						activity.goodsSpecs.clear();
						activity.optionMap.clear();
	                    activity.allSpecPrices.clear();
						if (goodsTemp.specOpen == 1 && !jsobject.isNull("new_spec")) {
							JSONObject newSpecJson = jsobject.getJSONObject("new_spec");
							if (!newSpecJson.isNull("spec")) {
								JSONArray jsarray = newSpecJson.getJSONArray("spec");
								for (int i = 0; i < jsarray.length(); i++) {
									ItemGroup itemGroup = new ItemGroup(jsarray.getJSONObject(i));
									activity.specGroups.add(itemGroup);
								}
							}
							if (!newSpecJson.isNull("goods_options")) {
								JSONArray jsarray = newSpecJson.getJSONArray("goods_options");
								for (int i = 0; i < jsarray.length(); i++) {
									Goods option = new Goods(jsarray.getJSONObject(i));
									activity.optionMap.put(option.specs, option);
									activity.goodsSpecs.add(option);
								}
							}
		                    // The loaded combinations become the baseline for RemoveSpecActivity.
		                    activity.allSpecPrices.addAll(activity.goodsSpecs); 
							activity.refreshSpecView();
						}
						
					} catch (Exception e) {
						// Any parsing error is shown as a toast; the opening-stock step below
						// still runs.
						Toast.makeText(activity.context, "商品数据异常：" + e.toString(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
                    // 删除库存提交-弹出期初页面设置库存
                    if (activity.stockDeleteRequested) {
                        activity.stockDeleteRequested = false;
                        activity.isSubmitPending = true;
                        if (activity.goodsSpecs.size()==1) {
                            GoodsQiChuActivity.start(activity.context, activity.optionMap.values().iterator().next(),activity.goodsModel.shelfLifeCtrl);
                        }else{
                            GoodsQiChuDGGActivity.start(activity.context, activity.optionMap,activity.goodsModel.shelfLifeCtrl);
                        }
                        
                    }
				} else {
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
					activity.finish();
				}

				break;
			case 6: // 设置详情图
				// The frame extracted on the worker thread in fillFormFromGoods is shown, along
				// with its delete button.
				Bitmap bitmapDret = (Bitmap) msg.getData().getParcelable("msg");
				activity.videoThumbImage.setImageBitmap(bitmapDret);
				activity.zspxzDelegeBT.setVisibility(View.VISIBLE);
				break;
			case 7:// 删除商品提交
				result = (HttpResult) msg.getData().getSerializable("result");
				// A successful deletion removes the goods locally and broadcasts the change; the
				// screen finishes either way.
				if (result.isSuccess()) {
					GoodsDao.getInstance().deleteGoodsById(String.valueOf(activity.goodsModel.goodsId)); // 删除
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					try {
    		            XunXinBizApplication.sendBroadcastBean(
                                String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
    		            XunXinBizApplication.postSyncCommand(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		        activity.finish();
				break;
				
			default:
				break;
			}
			// 商品未保存时刷新图片列表
			if (!goodsSaved) {
                // Unless a save finished, the image grid is redrawn after every message, which
                // also shows images appended by a barcode lookup.
                if (activity.goodsModel.goodsImageUrls.size() > 0) {
                    activity.imageAdapter.setPhotos(activity.goodsModel.goodsImageUrls);
                    adjustGridHeight(activity.imageGrid);
                    activity.imageAdapter.notifyDataSetChanged();
                }
            }
		}
	}
}
