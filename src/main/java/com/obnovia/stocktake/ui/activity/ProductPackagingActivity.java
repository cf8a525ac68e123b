/*
 * Runs a packaging screen that collects child codes under one parent package code. onCreate reads
 * the parent code from the launch extras, registers the hardware-scanner receivers and asks the
 * server for the code's details. The reply fills the header, works out how many children the
 * package should hold and draws the child slots. Codes come from broadcasts, the in-screen camera
 * preview, typed input or the album, photo and multi-scan pickers, and all of them go through
 * submit or submitCodes: a check request, then a confirm request, then a fresh detail query. Each
 * request is an ErpApi call given mHandle and a number, and mHandle's switch handles the reply
 * under that same number. Error paths that cannot go on reopen CaptureActivity with the same
 * product extras and finish this screen.
 */
package com.obnovia.stocktake.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.net.result.HttpResult;
import app.net.ErpApi;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.manager.SoundPlayer;
import com.obnovia.stocktake.model.Callback;
import com.obnovia.stocktake.model.StocktakeRecord2;
import com.obnovia.stocktake.popup.BottomOptionDialog;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.xunxin.capture.camera.CameraManager;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.camera.decode.CaptureHandler;
import com.obnovia.stocktake.ui.view.PermissionDeniedDialog;
import com.obnovia.stocktake.ui.view.PermissionRationaleDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the back button, and SurfaceHolder.Callback so the preview
 * surface can be handed to CameraManager once it exists.
 */
public class ProductPackagingActivity extends BaseActivity implements
		View.OnClickListener, SurfaceHolder.Callback {

	/**
	 * Opens this screen for one parent code. The other extras are only carried through: they are
	 * put back on every intent to CaptureActivity and on the next instance of this screen, so
	 * callers must supply them.
	 */
	public static void start(Context context ,String mainCode,String skuId,String goodsUnitsId ,String productionDateValue,String goodsName,String unitName) {
		Intent starter = new Intent(context, ProductPackagingActivity.class);
		starter.putExtra("main_code", mainCode);
		starter.putExtra("sku_id", skuId);
		starter.putExtra("goods_units_id", goodsUnitsId);
		starter.putExtra("production_date_text", productionDateValue);
		starter.putExtra("goods_name", goodsName);
		starter.putExtra("unit_name", unitName);
		context.startActivity(starter);
	}

	private static List<StocktakeRecord2> items = new ArrayList<>();
	/**
	 * Set between surfaceCreated and surfaceDestroyed; surfaceCreated ignores repeat calls while
	 * it is true.
	 */
	private boolean hasSurface;
	private RelativeLayout zhankai_rl, shouqi_rl,sccs_rl, pai_zhao_plsb_rl,replace_rl,order_id_rl;
	private SurfaceView previewSurface;
	private RelativeLayout back_bt;
	/**
	 * Set in onResume and cleared in onPause. Both broadcast receivers drop scans while it is
	 * false, and so does the delayed decoder restart in onScanResult.
	 */
	private boolean running;
	private TextView build_name, build_time_text, process_record, process_record1;
	private TextView parent_code_title2, parent_code_title3, parent_code_value2, parent_code_value3;
	private LinearLayout process_record_1_show,process_record_1_hide;
	private RelativeLayout parent_code_rl2, parent_code_rl3;
	private LinearLayout list_ll;
	private TextView code_tv, goods_name_tv, goods_units_name, production_date_text, cankao_tv, child_list_size;
	private TextView show_code_tv;
	private EditText input_et;
	private WaitingPopup pending;
	private LinearLayout zhankai_ll;
	private TextView title_;
	private RelativeLayout huanbang_parent_view_cl;
	private TextView huanbang_title_tv;
	private EditText huanbang_input_et;
	private RelativeLayout scan_rl;
	private ScrollView scrollView;
	private TextView scan_tv;
	/**
	 * Whether the user has the preview switched on. It decides whether a new surface opens the
	 * camera at once, and whether a camera scan keeps decoding or closes the camera.
	 */
	private boolean cameraOpen;
	/**
	 * Camera decode loop, returned by getHandler. It is quit and set to null whenever the camera
	 * closes, and rebuilt to resume decoding.
	 */
	private CaptureHandler handler;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Lets submit and submitCodes have only one add-check request out at a time. It is cleared as
	 * soon as the reply for number 1 or 5 arrives, even when a confirm request follows.
	 */
	private boolean submitting;
	private EditConfirmPopup alertDialog;
	private SurfaceHolder surfaceHolder;
	/**
	 * Free child slots left in the package, recomputed by renderList. It stays -1 until the first
	 * detail reply draws the list, and openScanChooser refuses to open while it is at or below
	 * zero.
	 */
	private double surplusCount = -1;
	private boolean canReplace;
	/**
	 * Server id of the parent code, taken from datas.id. Every add, remove, replace-parent and
	 * delete request targets it.
	 */
	private String packageId;
	private String mainCode,skuId,goodsUnitsId,productionDateValue,goodsName,unitName;
	/**
	 * Number of children the server currently lists, set by renderList and shown in the "not full"
	 * prompt.
	 */
	private int packagedCount = 0;
	/**
	 * Unit levels from auxiliary_units, ordered smallest to largest; unitIndex is the level of the
	 * scanned parent code, and 0 means the base unit.
	 */
	private JSONArray goodsUnits;
	private int unitIndex;
	/**
	 * Handles the "android.intent.ACTION_DECODE_DATA" broadcast, which carries the scan in the
	 * "barcode_string" extra.
	 */
	private BroadcastReceiver mScanReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!running) return;
			if (DeviceUtils.isRapidRepeat()) return;
			String barcode = intent.getStringExtra("barcode_string");
			// Null scans and anything starting with "http" are ignored.
			if (barcode == null || barcode.startsWith("http")) {
				return;
			}
			// Keeps only the text before the first "{" and then before the first line break, so
			// "ABC123{x}" and "ABC123\r\n" both become "ABC123".
			if (barcode.contains("{")){
				barcode = barcode.substring(0,barcode.indexOf("{"));
			}
			if (barcode.contains("\r\n")){
				barcode = barcode.substring(0,barcode.indexOf("\r\n"));
			}
			if (barcode.contains("\r")){
				barcode = barcode.substring(0,barcode.indexOf("\r"));
			}
			if (barcode.contains("\n")){
				barcode = barcode.substring(0,barcode.indexOf("\n"));
			}
			// While the replace overlay is shown, a scan is taken as the new code for that
			// replacement instead of a child to add.
			if (huanbang_parent_view_cl.getVisibility() == View.VISIBLE) {
				huanbang(barcode);
			} else {
				submit(barcode);
			}
		}

    };

	private TextView huanbang_cancel_bt;
	private TextView huanbang_ok_bt;
	private ScanBroadcastReceiver mReceiver;
	/**
	 * Id of the code being replaced: packageId when the parent is replaced, or the tapped child's
	 * id.
	 */
	private String replace_id;

	/**
	 * Code to re-query after a replacement succeeds, chosen in huanbang.
	 */
	private String newId;

	/**
	 * Copy of ratio kept for the "not full" prompt.
	 */
	private double expectedUnits = 0;//产品数量
	/**
	 * How many lower-level units make one unit of the parent code, computed from the detail reply.
	 */
	private double ratio = 0;
	private Bitmap bitmap;
	private List<Barcode> barcodes;
	/**
	 * The batch sent to the batch check, kept so the confirm step after it can send the same list.
	 */
	private ArrayList<String> allCodes;
	/**
	 * File path of the last photo requested in takePhoto; decodeImage(null) reads it when the
	 * camera returns.
	 */
	private String photoPath;
	private Uri imageUri;

	private void showReplace(){
		huanbang_parent_view_cl.setVisibility(View.VISIBLE);
	}

	private void hideReplace(){
		huanbang_parent_view_cl.setVisibility(View.GONE);
	}

	/**
	 * Opens an image picker under request code 3; onActivityResult passes the chosen Uri to
	 * decodeImage. Versions before API 19 use ACTION_GET_CONTENT, later ones ACTION_PICK on the
	 * media store.
	 */
	private void picture(){
		Intent intentPick = null;
		if (Build.VERSION.SDK_INT < 19) {
			intentPick = new Intent();
			intentPick.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intentPick = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		intentPick.setType("image/*");
		startActivityForResult(
				Intent.createChooser(intentPick,"选择图片"),
				3);
	}
	/**
	 * Starts the system camera under request code 2, writing the shot to a file whose path is kept
	 * in photoPath.
	 */
	private void takePhoto(){
		String savePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			//有SD卡才使用
			File savedir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			savePath = savedir.getAbsolutePath() + "/pda/Camera/";
			File saveFile = new File(savePath);
			if (!saveFile.exists()) {
				saveFile.mkdirs();// 创建照片目录
			}
		}
		// With no mounted external storage there is no directory to write to, so the capture is
		// not started.
		if (TextUtils.isEmpty(savePath)) {
			Toast.makeText(this, "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// 删除相机历史照片
		AndroidUtil.deleteFilesOlderThan(savePath, 2 * 24 * 60 * 60 * 1000);
		String newPhotoPath = "/sdcard/DCIM/Camera";
		AndroidUtil.deleteFilesOlderThan(newPhotoPath, 2 * 24 * 60 * 60 * 1000);

		// The file name carries the capture time to the second, for example temp_ followed by
		// yyyyMMddHHmmss and ".jpg".
		String imgSaveName = "temp_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ ".jpg";
		File out = new File(savePath, imgSaveName);
		photoPath = savePath + imgSaveName;
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// Up to API 23 a plain file Uri is passed; later versions need a content Uri from
		// FileProvider, whose authority packageName + ".fileprovider" must match a provider
		// declared for the app. The grant flags let the camera app write to that Uri.
		if(Build.VERSION.SDK_INT <= 23) {
			imageUri = Uri.fromFile(out);
		} else {
			// 新版本需通过 FileProvider 提供 content:// 形式的 Uri
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(
					this,
					getPackageName() + ".fileprovider",
					out);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 2);
	}

	/**
	 * Multiplies each colour channel by contrast and adds brightness, leaving alpha as is;
	 * ColorMatrix clamps results to 0..255. With 1.5 and 30, a channel of 100 becomes 180 and one
	 * of 200 becomes 255 (330 clamped). Draws into a new bitmap of the same size and config and
	 * returns it.
	 */
	private Bitmap adjustContrast(Bitmap bmp, float contrast, float brightness) {
		ColorMatrix matrix = new ColorMatrix(new float[]{
				contrast, 0, 0, 0, brightness,
				0, contrast, 0, 0, brightness,
				0, 0, contrast, 0, brightness,
				0, 0, 0, 1, 0
		});
		Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		Canvas canvas = new Canvas(newBmp);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return newBmp;
	}

	/**
	 * Receives every ErpApi reply; each case number matches the number passed to ErpApi elsewhere
	 * in this class. It returns at once when the activity is finishing or destroyed, so no views
	 * of a dead screen are touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandle = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			if (isFinishing() || isDestroyed()) return;
			switch (msg.what) {
				// Detail reply for the parent code. It fills the header, decides whether packaging
				// is allowed and redraws the child list.
				case 0:
					if (pending != null) pending.close();

					HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult.isSuccess()) {
						if (code_tv == null) return;//兼容bug 页面已销毁，这里不做处理

						JSONObject jso = httpResult.getJson();
						try {
							JSONObject res = jso.getJSONObject("datas");
							// A reply without an id means the code is unknown, so the screen goes
							// back to scanning.
							if (!res.isNull("id")){
								packageId = res.getString("id");
							}else{
								Toast.makeText(ProductPackagingActivity.this, "找不到该码", Toast.LENGTH_LONG).show();
								// Reopens CaptureActivity in packaging mode with the same product
								// extras; overridePendingTransition(0,0) turns off the switch
								// animation.
								Intent intent2 = new Intent();
								intent2.setClass(ProductPackagingActivity.this, CaptureActivity.class);
								intent2.putExtra("type", "ProductPackagingActivity");
								intent2.putExtra("sku_id", skuId);
								intent2.putExtra("goods_units_id", goodsUnitsId);
								intent2.putExtra("production_date_text", productionDateValue);
								intent2.putExtra("goods_name", goodsName);
								intent2.putExtra("unit_name", unitName);
								startActivity(intent2);
								overridePendingTransition(0,0);
								finish();
								return;
							}

							try{
								// A non-empty process_record blocks packaging and goes back.
								// Otherwise the edit controls are shown, and canReplace is set
								// false, which makes renderList add replace and delete buttons.
								// The catch shows the same layout when process_record is not an
								// array.
								if ((!res.isNull("process_record"))&&(res.getJSONArray("process_record").length()>0)){
									Toast.makeText(ProductPackagingActivity.this, "该码已出库，无法包装！", Toast.LENGTH_LONG).show();
									Intent intent1 = new Intent();
									intent1.setClass(ProductPackagingActivity.this, CaptureActivity.class);
									intent1.putExtra("type", "ProductPackagingActivity");
									intent1.putExtra("sku_id", skuId);
									intent1.putExtra("goods_units_id", goodsUnitsId);
									intent1.putExtra("production_date_text", productionDateValue);
									intent1.putExtra("goods_name", goodsName);
									intent1.putExtra("unit_name", unitName);
									startActivity(intent1);
									overridePendingTransition(0,0);
									finish();
									return;
								}else{
									canReplace = false;
									process_record_1_hide.setVisibility(View.VISIBLE);
									replace_rl.setVisibility(View.VISIBLE);
									pai_zhao_plsb_rl.setVisibility(View.VISIBLE);
									sccs_rl.setVisibility(View.VISIBLE);
									process_record_1_show.setVisibility(View.GONE);
									process_record.setText("未出库");
									process_record1.setText("");
									order_id_rl.setVisibility(View.GONE);
								}
							}catch (Exception e){
								canReplace = false;
								process_record_1_hide.setVisibility(View.VISIBLE);
								replace_rl.setVisibility(View.VISIBLE);
								pai_zhao_plsb_rl.setVisibility(View.VISIBLE);
								sccs_rl.setVisibility(View.VISIBLE);
								process_record_1_show.setVisibility(View.GONE);
								process_record.setText("未出库");
								process_record1.setText("");
								order_id_rl.setVisibility(View.GONE);
							}

							if (!res.isNull("build_name")) {
								build_name.setText(res.getString("build_name"));
							}

							if (!res.isNull("build_time_text")) {
								build_time_text.setText(res.getString("build_time_text"));
							}

							if (!res.isNull("code")) {
								mainCode = res.getString("code");
								code_tv.setText(mainCode);
							}
							//倍率
							if (!res.isNull("auxiliary_units")) {
								//各级单位：从小到大
								goodsUnits = res.getJSONArray("auxiliary_units");
								// unit_index defaults to 0, and level 0 ends the screen because a
								// base-unit code has nothing packed inside it.
								unitIndex = 0;
								if(!res.isNull("unit_index")) {
									//当前码的单位
									unitIndex = res.getInt("unit_index");
								}
								if (unitIndex == 0) {
									Toast.makeText(ProductPackagingActivity.this, "该码是基础单位，无需包装！", Toast.LENGTH_LONG).show();
									Intent intent2 = new Intent();
									intent2.setClass(ProductPackagingActivity.this, CaptureActivity.class);
									intent2.putExtra("type", "ProductPackagingActivity");
									intent2.putExtra("sku_id", skuId);
									intent2.putExtra("goods_units_id", goodsUnitsId);
									intent2.putExtra("production_date_text", productionDateValue);
									intent2.putExtra("goods_name", goodsName);
									intent2.putExtra("unit_name", unitName);
									startActivity(intent2);
									overridePendingTransition(0,0);
									finish();
									return;
								}

								String suffix = "";
								// The ratio needs the current level and the one below it. For
								// example, translated values [1, 6, 24] with unitIndex 2 give 24 /
								// 6 = 4 lower units per parent. A missing translated value counts
								// as 1.0.
								if (goodsUnits.length()>unitIndex) {
									JSONObject temp1 = goodsUnits.getJSONObject(unitIndex);//当前码的单位
									JSONObject temp = goodsUnits.getJSONObject(unitIndex - 1);//当前码的再拆一级单位
									double currentTranslated = 1.0;
									double lowerLevelTranslated = 1.0;

									if (!temp1.isNull("translated")) {
										currentTranslated = temp1.getDouble("translated");
									}

									if (!temp.isNull("translated")) {
										lowerLevelTranslated = temp.getDouble("translated");
									}

									ratio = currentTranslated / lowerLevelTranslated;  // 计算倍率

									// Builds a label such as "(参考4盒/箱)": the ratio, the lower unit
									// name, then "/" and the current unit name.
									String cankao = "(参考"+AndroidUtil.formatDouble(ratio);
									if (!temp.isNull("name")) {
										suffix = temp.getString("name");
										cankao = cankao + suffix;
									}
									if (!temp1.isNull("name")) {
										cankao = cankao + "/"+temp1.getString("name")+")";
									}
									cankao_tv.setText(cankao);
								}

								// Shows the parent codes the server reports for unit levels 2 and
								// 3, looked up under "parent_code_" plus that unit's id. A row is
								// only made visible when its value is non-empty.
								if (goodsUnits.length()>2) {
									JSONObject goodsUnitObject = goodsUnits.getJSONObject(2);
									String goodsUnitId = goodsUnitObject.getString("id");
									if (!res.isNull("parent_code_" + goodsUnitId)) {
										String value = res.getString("parent_code_" + goodsUnitId);
										if (!TextUtils.isEmpty(value)) {
											parent_code_rl2.setVisibility(View.VISIBLE);
											parent_code_title2.setText(MessageFormat.format("关联{0}码：",goodsUnitObject.getString("name")));
											parent_code_value2.setText(value);
										}
									}
								}

								if (goodsUnits.length()>3) {
									JSONObject goodsUnitObject = goodsUnits.getJSONObject(3);
									String goodsUnitId = goodsUnitObject.getString("id");
									if (!res.isNull("parent_code_" + goodsUnitId)) {
										String value = res.getString("parent_code_" + goodsUnitId);
										if (!TextUtils.isEmpty(value)) {
											parent_code_rl3.setVisibility(View.VISIBLE);
											parent_code_title3.setText(MessageFormat.format("关联{0}码：",goodsUnitObject.getString("name")));
											parent_code_value3.setText(value);
										}
									}
								}

								// MessageFormat gets the count as a String so large numbers are
								// not grouped with separators. renderList then sets packagedCount,
								// expectedUnits and surplusCount. Without a child_list those keep
								// their earlier values.
								if (!res.isNull("child_list")) {
									try {
										JSONArray arr = res.getJSONArray("child_list");
										child_list_size.setText(MessageFormat.format("{0}{1}",String.valueOf(arr.length()),suffix));
										renderList(arr,ratio);
									} catch (Exception e) {

									}
								}
							}

							// Title reads "goods_name-sku_name [goods_number]", leaving out empty
							// parts.
							String goodsNames = "";
							if (!res.isNull("goods_name")) {
								goodsNames += res.getString("goods_name");
							}
							if (!res.isNull("sku_name")) {
								String ss = res.getString("sku_name");
								if(!TextUtils.isEmpty(ss)) {
									goodsNames += "-" + res.getString("sku_name");
								}
							}
							if (!res.isNull("goods_number")) {
								String goodsNumber = res.getString("goods_number");
								if(!TextUtils.isEmpty(goodsNumber)) {
									goodsNames += " [" + res.getString("goods_number") + "]";
								}
							}
							goods_name_tv.setText(goodsNames);
							if (!res.isNull("goods_units_name")) {
								goods_units_name.setText(MessageFormat.format("{0}码：", res.getString("goods_units_name")));
							}
							if (!res.isNull("production_date_text")) {
								production_date_text.setText(res.getString("production_date_text"));
							}

						} catch (Exception e) {
							e.printStackTrace();
							SoundPlayer.getInstance().play(1);
							Toast.makeText(ProductPackagingActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
							Intent intent2 = new Intent();
							intent2.setClass(ProductPackagingActivity.this, CaptureActivity.class);
							intent2.putExtra("type", "ProductPackagingActivity");
							intent2.putExtra("sku_id", skuId);
							intent2.putExtra("goods_units_id", goodsUnitsId);
							intent2.putExtra("production_date_text", productionDateValue);
							intent2.putExtra("goods_name", goodsName);
							intent2.putExtra("unit_name", unitName);
							startActivity(intent2);
							finish();
						}
					} else {

						SoundPlayer.getInstance().play(1);

						Toast.makeText(ProductPackagingActivity.this,
								httpResult.getMessage(), Toast.LENGTH_LONG).show();
						Intent intent2 = new Intent();
						intent2.setClass(ProductPackagingActivity.this, CaptureActivity.class);
						intent2.putExtra("type", "ProductPackagingActivity");
						intent2.putExtra("sku_id", skuId);
						intent2.putExtra("goods_units_id", goodsUnitsId);
						intent2.putExtra("production_date_text", productionDateValue);
						intent2.putExtra("goods_name", goodsName);
						intent2.putExtra("unit_name", unitName);
						startActivity(intent2);
						finish();
					}
					break;
				// Reply to a single-code check from submit or submitCodes. Only datas.code_list[0]
				// is read.
				case 1:
					submitting = false;
					final HttpResult httpResult2 = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult2.isSuccess()) {
						JSONObject jso = httpResult2.getJson();
						try {
							final JSONObject oo = jso.getJSONObject("datas")
									.getJSONArray("code_list")
									.getJSONObject(0);
							String info = oo.getString("result");
							// Result "200" sends the confirm request as number 2; the waiting
							// popup stays open until that chain ends.
							if ("200".equalsIgnoreCase(info)) {
								new ErpApi(ProductPackagingActivity.this, mHandle,
										2).confirmAddChildCode(packageId, oo.getString("code"));
							} else {
								if (pending != null) pending.close();
								// For "110003" the screen switches to the returned code: it starts
								// a new instance of this screen for it and finishes. While slots
								// are still free, a popup showing packagedCount against
								// expectedUnits asks first. The return skips the generic error
								// handling below.
								if ("110003".equalsIgnoreCase(info)){
									if(surplusCount != 0) {

										SoundPlayer.getInstance().play(3);

										if (alertDialog != null) {
											alertDialog.dismiss();
										}
										alertDialog = new EditConfirmPopup(
												ProductPackagingActivity.this, "包装未满(" + packagedCount + "/" + AndroidUtil.formatDouble(expectedUnits) + ")，是否继续下一个", "",
												new ActionCallback() {

													@Override
													public void onAction() {
														try {
															start(ProductPackagingActivity.this, oo.getString("code"),
																	skuId,goodsUnitsId ,productionDateValue,goodsName,unitName);
															finish();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
									}else {
										start(ProductPackagingActivity.this, oo.getString("code"),
												skuId,goodsUnitsId ,productionDateValue,goodsName,unitName);
										finish();
									}
									return;
								}
								if (pending != null) pending.close();
								// Any other result plays sound 7 for "110007" and sound 1
								// otherwise, then shows the entry's msg, or the whole entry as
								// JSON when msg is absent.
								if ("110007".equalsIgnoreCase(info)) {
									SoundPlayer.getInstance().play(7);
								}else{
									SoundPlayer.getInstance().play(1);
								}
								if (oo.isNull("msg")){
									String msg2 = "找不到该码：" + oo.toString();
									if (alertDialog != null) {
										alertDialog.dismiss();
									}
									alertDialog = new EditConfirmPopup(
											ProductPackagingActivity.this, "", msg2, true,null);
								}else{
									if (alertDialog != null) {
										alertDialog.dismiss();
									}
									alertDialog = new EditConfirmPopup(
											ProductPackagingActivity.this, oo.getString("msg"), "", true,null);
								}
							}
						} catch (Exception e) {
							if (pending != null) pending.close();

							SoundPlayer.getInstance().play(1);

							if (alertDialog != null) {
								alertDialog.dismiss();
							}
							alertDialog = new EditConfirmPopup(
									ProductPackagingActivity.this, "", e.toString(), true,null);
						}
					} else {
						if (pending != null) pending.close();
						// A failed request uses the same sound choice, based on the numeric result
						// code.
						if (httpResult2.getCode() == 110007){
							SoundPlayer.getInstance().play(7);
						}else{
							SoundPlayer.getInstance().play(1);
						}
						if (alertDialog != null) {
							alertDialog.dismiss();
						}

						alertDialog = new EditConfirmPopup(
								ProductPackagingActivity.this, "", httpResult2.getMessage(), true,null);
					}
					break;
				// Reply to the confirm step. surplusCount still holds the value from before this
				// add, so 1 means this code filled the last free slot and sound 2 plays. The
				// detail query that follows redraws the list and recomputes surplusCount, and case
				// 0 closes the waiting popup.
				case 2:
					final HttpResult httpResult1 = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult1.isSuccess()) {
						final JSONObject oo2 = httpResult1.getJson();
						try {
							final JSONObject oo = oo2.getJSONObject("datas")
									.getJSONArray("code_list")
									.getJSONObject(0);
							String info = oo.getString("result");
							if ("200".equalsIgnoreCase(info)) {
								if (surplusCount == 1) SoundPlayer.getInstance().play(2);

								new ErpApi(ProductPackagingActivity.this, mHandle,
										0).queryCodeDetail(mainCode);
							} else {
								if (pending != null) pending.close();

								SoundPlayer.getInstance().play(1);
								if (oo.isNull("msg")){
									String msg2 = "识别失败：" + oo.toString();
									if (alertDialog != null) {
										alertDialog.dismiss();
									}
									alertDialog = new EditConfirmPopup(
											ProductPackagingActivity.this, "", msg2, true,null);
								}else{
									if (alertDialog != null) {
										alertDialog.dismiss();
									}
									alertDialog = new EditConfirmPopup(
											ProductPackagingActivity.this, oo.getString("msg"), "", true,null);
								}
							}

						} catch (Exception e) {
							if (pending != null) pending.close();

							SoundPlayer.getInstance().play(1);

							Toast.makeText(ProductPackagingActivity.this,
									"识别失败：" + e.toString(), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						if (pending != null) pending.close();

						SoundPlayer.getInstance().play(1);

						Toast.makeText(ProductPackagingActivity.this,
								httpResult1.getMessage(), Toast.LENGTH_LONG).show();
					}
					break;
				// Reply to removing one child. On success the waiting popup is reopened around the
				// detail query that redraws the list.
				case 3:
					if (pending != null) pending.close();

					httpResult = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult.isSuccess()) {

						SoundPlayer.getInstance().play(4);

						Toast.makeText(ProductPackagingActivity.this,
								"移出成功", Toast.LENGTH_SHORT).show();
						if (pending != null) pending.show();
						new ErpApi(ProductPackagingActivity.this,
								mHandle, 0).queryCodeDetail(mainCode);
					} else {
						Toast.makeText(ProductPackagingActivity.this,
								httpResult.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
					break;
				// Reply to a replacement. On success the overlay is hidden, the camera is stopped
				// and newId is re-queried, which is the new code when the parent itself was
				// replaced.
				case 4:
					if (pending != null) pending.close();

					httpResult = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult.isSuccess()) {
						Toast.makeText(ProductPackagingActivity.this,
								"替换成功", Toast.LENGTH_SHORT).show();
						hideReplace();
						stopCamera();
						if (pending != null) pending.show();
						new ErpApi(ProductPackagingActivity.this,
								mHandle, 0).queryCodeDetail(newId);
					} else {
						Toast.makeText(ProductPackagingActivity.this,
								httpResult.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
					break;
				// Reply to a batch check. The batch passes only if every entry's result is "200".
				// For example, with A passing, B failing with msg "dup" and C failing without msg,
				// the text is "B(dup)": C adds nothing and the batch is not confirmed.
				case 5:
					submitting = false;
					//返回结果
					httpResult = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult.isSuccess()) {

						JSONObject jso = httpResult.getJson();
						try {
							JSONArray res = jso.getJSONObject("datas").getJSONArray("code_list");
							boolean iistance = true;
							String errorMessage = "";
							for(int i=0;i<res.length();i++){
								final JSONObject jsonObject = res.getJSONObject(i);
								String result = jsonObject.getString("result");
								if (!"200".equalsIgnoreCase(result)) {
									iistance = false;
									if (!jsonObject.isNull("msg")) {
										if (!TextUtils.isEmpty(errorMessage)) {
											errorMessage = errorMessage + "\n" + jsonObject.getString("code")+ "("+jsonObject.getString("msg")+")";
										}else{
											errorMessage = errorMessage+jsonObject.getString("code")+ "("+jsonObject.getString("msg")+")";
										}
									}
								}
							}
							// Only a batch where every entry passed goes on to the batch confirm
							// as number 6, sending the saved allCodes.
							if (iistance){
								new ErpApi(ProductPackagingActivity.this, mHandle,
										6).confirmAddChildCodes(packageId, allCodes);
							}else{
								if (pending != null) pending.close();

								SoundPlayer.getInstance().play(1);
								if (alertDialog != null) {
									alertDialog.dismiss();
								}

								alertDialog = new EditConfirmPopup(
										ProductPackagingActivity.this, "", errorMessage, true,null);
							}
						} catch (Exception e) {
							if (pending != null) pending.close();

							SoundPlayer.getInstance().play(1);
							Toast.makeText(ProductPackagingActivity.this,
									"接口访问异常："+e.toString(), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						if (pending != null) pending.close();
						if (httpResult.getCode() == 110007) {
							SoundPlayer.getInstance().play(7);
						}else{
							SoundPlayer.getInstance().play(1);
						}
						if (alertDialog != null) {
							alertDialog.dismiss();
						}

						alertDialog = new EditConfirmPopup(
								ProductPackagingActivity.this, "", httpResult.getMessage(), true,null);
					}
					break;
				// Reply to the batch confirm. A success_num equal to the surplusCount from before
				// the batch means the batch filled every free slot, so sound 2 plays before the
				// refresh.
				case 6:
					final HttpResult httpResult4 = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult4.isSuccess()) {
						final JSONObject oo2 = httpResult4.getJson();
						try {
							JSONObject res = oo2.getJSONObject("datas");
							if (!res.isNull("success_num")) {
								if(res.getDouble("success_num") == surplusCount) SoundPlayer.getInstance().play(2);
							}

							new ErpApi(ProductPackagingActivity.this, mHandle,
									0).queryCodeDetail(mainCode);
						} catch (Exception e) {
							if (pending != null) pending.close();

							SoundPlayer.getInstance().play(1);

							Toast.makeText(ProductPackagingActivity.this,
									"接口异常：" + e.toString(), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						if (pending != null) pending.close();

						SoundPlayer.getInstance().play(1);

						Toast.makeText(ProductPackagingActivity.this,
								httpResult4.getMessage(), Toast.LENGTH_LONG).show();
					}
					break;
				// Reply to deleting the whole parent code. On success there is nothing left to
				// package, so the screen returns to scanning.
				case 7:
					if (pending != null) pending.close();

					httpResult = (HttpResult) msg.getData().getSerializable("result");
					if (httpResult.isSuccess()) {
						Toast.makeText(ProductPackagingActivity.this,
								"删除成功", Toast.LENGTH_SHORT).show();
						Intent intent2 = new Intent();
						intent2.setClass(ProductPackagingActivity.this,
								CaptureActivity.class);
						intent2.putExtra("type", "ProductPackagingActivity");
						intent2.putExtra("sku_id", skuId);
						intent2.putExtra("goods_units_id", goodsUnitsId);
						intent2.putExtra("production_date_text", productionDateValue);
						intent2.putExtra("goods_name", goodsName);
						intent2.putExtra("unit_name", unitName);
						startActivity(intent2);
						finish();
					} else {
						Toast.makeText(ProductPackagingActivity.this,
								httpResult.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
					break;
			}
		}
	};

	/**
	 * Draws the child slots two per row. The first result.length() slots show codes and the rest
	 * are empty placeholders. With ratio 4 and 3 children there are 4 slots in 2 rows and
	 * surplusCount is 1. With 5 children, slots grow to 5, surplusCount becomes 0, and the third
	 * row's second half is hidden.
	 */
	private void renderList(JSONArray result,double ratio) {
		list_ll.removeAllViews();
		packagedCount = result.length();
		//包装数量（规格*倍率）
		expectedUnits = ratio;
		double unitBoxCount = ratio;
		// More children than the ratio allows still get a slot each, so none is dropped from view,
		// and no free slots are left.
		if (result.length() >unitBoxCount ) unitBoxCount = result.length();
		surplusCount = unitBoxCount - result.length();
		// 每行显示两个子码
		for (int i = 0; i < unitBoxCount; i += 2) {
			View itemView = LayoutInflater.from(this).inflate(
					R.layout.item_product_packaging_two, null);
			TextView num_tv = itemView.findViewById(IdResources.num_tv);
			num_tv.setText((i + 1) + "");
			// Filled slots get the green number badge, a white background and the child code;
			// empty slots only show their number.
			if (result.length()>i){
				try {
					num_tv.setBackgroundResource(ResourceIds.green_fwm);
					RelativeLayout bg_rl = itemView.findViewById(IdResources.bg_rl);
					bg_rl.setBackgroundColor(getResources().getColor(ResourceIds.color_white));
					final JSONObject item = result.getJSONObject(i);
					final TextView code_tv = (TextView) itemView.findViewById(IdResources.code_tv);
					code_tv.setText(item.getString("code"));
					code_tv.setTextColor(getResources().getColor(ResourceIds.color_black));

					// Replace and delete buttons are added only when canReplace is false. Each
					// button's tag holds the child's id, which is read back on click.
					if (!canReplace) {
						final TextView replace_tv = (TextView) itemView.findViewById(IdResources.huanbang_tv);
						replace_tv.setVisibility(View.VISIBLE);
						replace_tv.setTag(item.getString("id"));
						replace_tv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String s = "";
								replace_id = (String) replace_tv.getTag();
								String code = "";
								try {
									code = item.getString("code");
									// The overlay title names the lower unit, such as "原盒码：CODE",
									// when the unit list has that level; otherwise the unit part
									// is left empty.
									if (unitIndex > 0) {
										if (goodsUnits.length()>unitIndex) {
											JSONObject temp = goodsUnits.getJSONObject(unitIndex - 1);//当前码的再拆一级单位
											if (!temp.isNull("name")) {
												s = temp.getString("name") + "码";
											}

										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								huanbang_title_tv.setText(MessageFormat.format("原{0}：{1}", s,code));
								showReplace();
							}
						});

						final RelativeLayout del_rl = (RelativeLayout) itemView.findViewById(IdResources.del_rl);
						del_rl.setVisibility(View.VISIBLE);
						del_rl.setTag(item.getString("id"));
						del_rl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (alertDialog != null) {
									alertDialog.dismiss();
								}
								alertDialog = new EditConfirmPopup(
										ProductPackagingActivity.this, "确定从列表移除吗？", "",
										new ActionCallback() {

											@Override
											public void onAction() {
												// Removal is sent as number 3 with the child id and
												// the parent packageId, only after the user
												// confirms.
												new ErpApi(
														ProductPackagingActivity.this,
														mHandle,
														3).deleteChildCode(
														(String) del_rl
																.getTag(), packageId);
											}
										});
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// When the slot count is odd, the last row's second half is made invisible rather than
			// gone, so the first half keeps its width.
			if (i+1 >= unitBoxCount) {
				RelativeLayout bg_rl1 = itemView.findViewById(IdResources.bg_rl1);
				bg_rl1.setVisibility(View.INVISIBLE);
			}else{
				TextView num_tv1 = itemView.findViewById(IdResources.num_tv1);
				num_tv1.setText((i + 2) + "");

				if (result.length()>(i+1)){
					try {
						num_tv1.setBackgroundResource(ResourceIds.green_fwm);
						RelativeLayout bg_rl1 = itemView.findViewById(IdResources.bg_rl1);
						bg_rl1.setBackgroundColor(getResources().getColor(ResourceIds.color_white));
						final JSONObject item1 = result.getJSONObject(i+1);
						final TextView code_tv1 = (TextView) itemView.findViewById(IdResources.code_tv1);
						code_tv1.setText(item1.getString("code"));
						code_tv1.setTextColor(getResources()
								.getColor(ResourceIds.color_black));

						if (!canReplace) {
							final TextView replace_tv1 = (TextView) itemView.findViewById(IdResources.huanbang_tv1);
							replace_tv1.setVisibility(View.VISIBLE);
							replace_tv1.setTag(item1.getString("id"));
							replace_tv1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String s = "";
									replace_id = (String) replace_tv1.getTag();
									String code = "";
									try {
										code = item1.getString("code");
										if (unitIndex > 0) {
											if (goodsUnits.length() > unitIndex) {
												JSONObject temp = goodsUnits.getJSONObject(unitIndex - 1);//当前码的再拆一级单位
												if (!temp.isNull("name")) {
													s = temp.getString("name") + "码";
												}
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									huanbang_title_tv.setText(MessageFormat.format("原{0}：{1}", s,code));
									showReplace();
								}
							});

							final RelativeLayout del_rl1 = (RelativeLayout) itemView.findViewById(IdResources.del_rl1);
							del_rl1.setVisibility(View.VISIBLE);
							del_rl1.setTag(item1.getString("id"));
							del_rl1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (alertDialog != null) {
										alertDialog.dismiss();
									}
									alertDialog = new EditConfirmPopup(
											ProductPackagingActivity.this, "确定从列表移除吗？", "",
											new ActionCallback() {

												@Override
												public void onAction() {
													new ErpApi(
															ProductPackagingActivity.this,
															mHandle,
															3).deleteChildCode(
															(String) del_rl1
																	.getTag(), packageId);
												}
											});
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			list_ll.addView(itemView);
		}

	}

	/**
	 * Sends a replacement of replace_id by code, answered as number 4. A parent replacement's
	 * title contains mainCode, so newId becomes the new code that must be re-queried; a child
	 * replacement keeps the parent, so mainCode is re-queried.
	 */
	private void huanbang(final String code){
		if (pending != null) pending.show();
		if(huanbang_title_tv.getText().toString().contains(mainCode)){
			newId = code;
		}else{
			newId = mainCode;
		}
		new ErpApi(this, mHandle, 4).modifyCode(replace_id, code);
	}

	@Override
	public void onScanResult(Result result, Bitmap barcode) {
		final String info = result.getText();
		String msg = result.getBarcodeFormat().toString();
		if (info.equals("")) {
			Toast.makeText(this, "扫描结果为空", Toast.LENGTH_SHORT).show();
			show_code_tv.setText("");
			if (handler != null) {
				handler.quitSynchronously();
			}
			handler = new CaptureHandler(ProductPackagingActivity.this, decodeFormats,
					characterSet);
		} else {
			if (huanbang_parent_view_cl.getVisibility() == View.VISIBLE) {
				huanbang(info);
			} else {
				show_code_tv.setText(info);
				submit(info);
			}

			// With the preview on, decoding resumes after 2000 ms. The runnable checks cameraOpen
			// and running again because the camera may have been closed, or the screen paused,
			// during the wait.
			if(cameraOpen){
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!cameraOpen || !running) {
							return;
						}
						if (handler != null) {
							handler.quitSynchronously();
						}
						handler = new CaptureHandler(ProductPackagingActivity.this, decodeFormats,
								characterSet);
					}
				},2000);
			}else{
				// With the preview off, the list moves back up to the c45dp margin and the decoder
				// and camera driver are shut down.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
				params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
				scrollView.setLayoutParams(params);
				if (handler != null) {
					handler.quitSynchronously();
					handler = null;
				}
				CameraManager.get().closeDriver();
			}
		}
	}

	/**
	 * Adds one child code. The input box is cleared even when the code is rejected. A code equal
	 * to the parent code, ignoring case, is refused. Codes that arrive while a check is still out
	 * are dropped without a message.
	 */
	void submit(String info) {
		if(input_et!=null) {
			input_et.setText("");
		}
		// 增加包装明细
		if (info.equalsIgnoreCase(mainCode)) {
			Toast.makeText(this,
					"目前扫描的是本页面的"+goods_units_name.getText().toString()+info, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (!submitting) {
			submitting = true;
			if (pending != null) pending.show();

			new ErpApi(this, mHandle, 1).checkAddChildCode(packageId,
					info);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					ArrayList<String> codeArray = data.getStringArrayListExtra("result");
					submitCodes(codeArray);
					break;
				case 2://拍摄图片
					decodeImage(null);
					break;
				case 3://相册
					decodeImage(data.getData());
					break;
			}
		}
	}

	// 无 Uri 时识别刚拍摄的照片
	private void decodeImage(Uri uri) {
		// An album Uri is turned into a file path; a null Uri means the photo just taken.
		decodeBarcode(uri != null ? AndroidUtil.getRealPathFromUri(this, uri) : photoPath);
	}

	/**
	 * Reads QR codes from an image file in two passes: the original image, then a
	 * contrast-enhanced copy. The two result sets are merged and submitted together.
	 */
	private void decodeBarcode(String uri){
		if (barcodes != null){
			barcodes.clear();
			barcodes = null;
		}
		bitmap = BitmapFactory.decodeFile(uri);
		BarcodeScannerOptions options =
				new BarcodeScannerOptions.Builder()
						.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
						.build();
		BarcodeScanner scanner = BarcodeScanning.getClient(options);
		InputImage image=InputImage.fromBitmap(bitmap,0);
		scanner.process(image)
				.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
					@Override
					public void onSuccess(List<Barcode> resultCodes) {
						// The first pass's results are kept in the field because the second pass's
						// listener reads them when it merges.
						barcodes = resultCodes;
						if (!barcodes.isEmpty()) {
							String ss = "";
							for (Barcode barcode : barcodes) {
								String rawValue = barcode.getRawValue();
								if (rawValue == null) continue;
								Log.e("zhangsan qr1",rawValue);
								if (!TextUtils.isEmpty(ss)){
									ss = ss+"\n"+rawValue;
								}else{
									ss = ss+rawValue;
								}
							}
						}
						// 提高对比度后再识别一次，合并两次的结果
						BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
								.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
								.build());
						// The HashSet merge means a code found in both passes is submitted once;
						// the list order is not kept.
						bitmap = adjustContrast(bitmap, 1.5f, 30);
						scanner.process(InputImage.fromBitmap(bitmap, 0))
								.addOnSuccessListener(barcodes2 -> {
									Set<String> codes = new HashSet<>();
									for (Barcode barcode : barcodes) {
										String value = barcode.getRawValue();
										codes.add(value);
									}
									for (Barcode barcode : barcodes2) {
										String value = barcode.getRawValue();
										codes.add(value);
									}
									ArrayList<String> codeList = new ArrayList<>(codes);
									submitCodes(codeList);
								})
								.addOnFailureListener(e -> {
									// 识别失败
									Log.e("zhangsan qr",e.getMessage());
									Toast.makeText(ProductPackagingActivity.this, "识别失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
								})
								.addOnCompleteListener(t -> scanner.close());
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e("zhangsan qr",e.getMessage());
						Toast.makeText(ProductPackagingActivity.this, "识别失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				})
				.addOnCompleteListener(t -> scanner.close());

	}

	/**
	 * A single code takes the single-check path (number 1). Any other size, including zero, takes
	 * the batch check (number 5) and saves the list for the confirm step.
	 */
	private void submitCodes(final ArrayList<String> results) {
		if (!submitting) {
			submitting = true;
			if (pending != null) pending.show();

			if (results.size() == 1) {
				new ErpApi(this, mHandle, 1).checkAddChildCode(packageId,
						results.get(0));
			} else {
				allCodes = results;
				new ErpApi(this, mHandle, 5)
						.checkAddChildCodes(packageId, results);
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Both ids close the screen without touching the server.
		if (v.getId() == IdResources.back_bt || v.getId() == IdResources.sure_rl) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasSurface = false;
		setContentView(R.layout.activity_anti_fake_code);
		mainCode = getIntent().getStringExtra("main_code");
		skuId = getIntent().getStringExtra("sku_id");
		goodsUnitsId = getIntent().getStringExtra("goods_units_id");
		productionDateValue = getIntent().getStringExtra("production_date_text");
		goodsName = getIntent().getStringExtra("goods_name");
		unitName = getIntent().getStringExtra("unit_name");
		mainCode = getIntent().getStringExtra("main_code");
		initViews();

		pending = new WaitingPopup(this);

		mReceiver = new ScanBroadcastReceiver();
		IntentFilter filter = new IntentFilter();// 创建IntentFilter对象
		// Registers two scanner actions to ScanBroadcastReceiver and one to mScanReceive. The
		// receivers are exported so broadcasts from other apps can reach them, and both are
		// unregistered in onDestroy.
		filter.addAction("com.qs.scancode");
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		filter = new IntentFilter();// 创建IntentFilter对象
		filter.addAction("com.scancode.resault");
		registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

		filter = new IntentFilter();// 创建IntentFilter对象
		filter.addAction("android.intent.ACTION_DECODE_DATA");
		registerReceiver(mScanReceive, filter, Context.RECEIVER_EXPORTED);

		cameraOpen = false;
		startCamera();

		new ErpApi(this, mHandle, 0).queryCodeDetail(mainCode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (items != null) items = null;
		unregisterReceiver(mReceiver);
		unregisterReceiver(mScanReceive);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		if (previewSurface != null) {
			CameraManager.get().closeDriver();
		}
		running = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Explains the missing camera permission, then on confirm tries the MIUI permission editor for
	 * this app's uid. If that intent cannot start, it opens the standard app details settings. The
	 * screen finishes either way.
	 */
	public void showNoPermissionDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "没有权限通知", 1);
		dialog.setMessage("拍照和录像权限被禁用，请检查权限设置");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				PackageManager pm = getPackageManager();
				PackageInfo pi = null;
				try {
					pi = pm.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
				i.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
				i.putExtra("extra_package_uid", pi.applicationInfo.uid);
				try {
					startActivity(i);
				} catch (Exception e) {
					Uri packageURI = Uri.parse("package:" + getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivity(intent);
				}

				finish();
			}
		}, "确定");
		dialog.show();
	}

	// 申请拍照和写存储权限
	private void requestCameraPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.rationale(new PermissionRationaleDialog() )
					.onGranted(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							openScanChooser();
						}
					}).onDenied(new Action<List<String>>() {
				@Override
				public void onAction(List<String> permissions) {
					// Even when the request reports a denial, the chooser still opens if the
					// camera is granted and storage is granted too; on Android 13 (TIRAMISU) and
					// later the storage check is skipped.
					if (ContextCompat.checkSelfPermission(ProductPackagingActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
							&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
							|| ContextCompat.checkSelfPermission(ProductPackagingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
						openScanChooser();
					}else{
						new PermissionDeniedDialog(ProductPackagingActivity.this).showDeniedDialog(permissions);
					}
				}
			}).start();
		}else{
			openScanChooser();
		}
	}

	/**
	 * Checks only the camera permission.
	 */
	private boolean hasPermission() {
		return checkCallingOrSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			if (cameraOpen){
				initCamera(holder);
			}else{
				surfaceHolder = holder;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Opens the camera on the given surface and starts decoding. If opening throws, stopCamera
	 * resets the toggle and margins before the toast. A decoder is created only when none exists.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (!hasPermission()){
			showNoPermissionDialog();
			return;
		}
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			stopCamera();
			Toast.makeText(this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
			return;
		} catch (RuntimeException e) {
			stopCamera();
			Toast.makeText(this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
			return;
		}
		show_code_tv.setText("");
		if (handler == null) {
			handler = new CaptureHandler(ProductPackagingActivity.this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Switches the preview. Turning it off restores the c45dp list margin and frees the camera.
	 * Turning it on checks the permission first, pushes the list down to c200dp to make room for
	 * the preview, and starts the camera.
	 */
	private void openOrCloseCamera() {
		if (cameraOpen) {
			scan_tv.setText("打开摄像头");
			cameraOpen = false;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
			scrollView.setLayoutParams(params);
			if (handler != null) {
				handler.quitSynchronously();
				handler = null;
			}
			CameraManager.get().closeDriver();
		} else {
			if (!hasPermission()) {
				showNoPermissionDialog();
				return;
			}
			scan_tv.setText("关闭摄像头");
			cameraOpen = true;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			params.topMargin = (int) getResources().getDimension(R.dimen.c200dp);
			scrollView.setLayoutParams(params);
			startCamera();
		}
	}

	/**
	 * Closes the preview whatever the toggle's state, as used after a replacement or an open
	 * failure.
	 */
	private void stopCamera() {
		scan_tv.setText("打开摄像头");
		cameraOpen = false;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
		scrollView.setLayoutParams(params);
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	/**
	 * CameraManager is set up and the preview view found only on the first call. Without a saved
	 * holder it registers for surface callbacks, and surfaceCreated opens the camera once the
	 * surface exists if the preview is on.
	 */
	private void startCamera() {
		if (previewSurface == null) {
			CameraManager.init(getApplicationContext());
			previewSurface = (SurfaceView) findViewById(IdResources.preview_view);
		}
		if (surfaceHolder != null) {
			initCamera(surfaceHolder);
		} else {
			SurfaceHolder holder = previewSurface.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
	}

	/**
	 * Looks up the views and wires their click handlers.
	 */
	private void initViews() {
		TextView done = findViewById(IdResources.done);
		done.setVisibility(View.VISIBLE);
		// The done button ends packaging for this code and returns to scanning with the same
		// product extras.
		done.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ProductPackagingActivity.this, CaptureActivity.class);
						intent.putExtra("type", "ProductPackagingActivity");
						intent.putExtra("sku_id", skuId);
						intent.putExtra("goods_units_id", goodsUnitsId);
						intent.putExtra("production_date_text", productionDateValue);
						intent.putExtra("goods_name", goodsName);
						intent.putExtra("unit_name", unitName);
						startActivity(intent);
						finish();
					}
				});

		huanbang_parent_view_cl = (RelativeLayout) findViewById(IdResources.huanbang_parent_view_cl);
		// Tapping the overlay's backdrop closes it without replacing anything.
		huanbang_parent_view_cl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideReplace();
			}
		});
		huanbang_title_tv = (TextView) findViewById(IdResources.huanbang_title_tv);
		huanbang_input_et = (EditText) findViewById(IdResources.huanbang_input_et);
		huanbang_input_et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				huanbang_input_et.setFocusableInTouchMode(true);
				huanbang_input_et.setFocusable(true);
				huanbang_input_et.requestFocus();
			}
		});

		scan_rl = (RelativeLayout) findViewById(IdResources.scan_rl1);
		scan_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOrCloseCamera();
			}
		});

		huanbang_cancel_bt = (TextView) findViewById(IdResources.huanbang_cancel_bt);
		huanbang_cancel_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideReplace();
			}
		});
		huanbang_ok_bt = (TextView) findViewById(IdResources.huanbang_ok_bt);
		// A typed replacement code goes through the same path as a scanned one; an empty entry is
		// refused.
		huanbang_ok_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String code = huanbang_input_et.getText().toString();
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(ProductPackagingActivity.this, "换绑请输入或扫描新码",
							Toast.LENGTH_SHORT).show();
					return;
				}
				huanbang(code);
			}
		});

		title_ = (TextView) findViewById(IdResources.title);
		title_.setText("产品包装");

		zhankai_ll = (LinearLayout) findViewById(IdResources.zhankai_ll);
		zhankai_rl = (RelativeLayout) findViewById(IdResources.zhankai_rl);
		zhankai_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zhankai_ll.setVisibility(View.VISIBLE);
				zhankai_rl.setVisibility(View.GONE);
				shouqi_rl.setVisibility(View.VISIBLE);
			}
		});
		shouqi_rl = (RelativeLayout) findViewById(IdResources.shouqi_rl);
		shouqi_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shouqi_rl.setVisibility(View.GONE);
				zhankai_rl.setVisibility(View.VISIBLE);
				zhankai_ll.setVisibility(View.GONE);
			}
		});
		build_name = (TextView) findViewById(IdResources.build_name);
		build_time_text = (TextView) findViewById(IdResources.build_time_text);

		process_record = (TextView) findViewById(IdResources.process_record);
		process_record1 = (TextView) findViewById(IdResources.process_record1);
		sccs_rl = (RelativeLayout) findViewById(IdResources.sccs_rl);
		sccs_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes the whole parent code after confirmation, answered as number 7. The unit
				// label's "：" becomes "?", so "箱码：" reads "确定删除当前箱码?".
				new EditConfirmPopup(ProductPackagingActivity.this,
						"确定删除当前" + goods_units_name.getText().toString().replace("：","?"),
						"删除后不可恢复！", new ActionCallback() {

							@Override
							public void onAction() {
								if (pending != null) pending.show();
								new ErpApi(
										ProductPackagingActivity.this,
										mHandle,
										7).deleteCode(packageId);
							}
						});
			}
		});

		pai_zhao_plsb_rl = (RelativeLayout) findViewById(IdResources.pai_zhao_plsb_rl);
		// The photo button goes through the permission request before showing the album, photo and
		// multi-scan choices.
		pai_zhao_plsb_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestCameraPermission();
			}
		});

		replace_rl = (RelativeLayout) findViewById(IdResources.huanbang_rl);
		// Replacing the parent sets replace_id to packageId, and the title includes mainCode,
		// which huanbang checks later.
		replace_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replace_id = packageId;
				huanbang_title_tv.setText(MessageFormat.format("原{0}{1}", goods_units_name.getText().toString(), mainCode));
				showReplace();
			}
		});

		process_record_1_show = (LinearLayout) findViewById(IdResources.process_record_1_show);
		process_record_1_hide = (LinearLayout) findViewById(IdResources.process_record_1_hide);
		//出库信息
		TextView process_order_sn = (TextView) findViewById(IdResources.process_order_sn);
		TextView process_order_time_text = (TextView) findViewById(IdResources.process_order_time_text);
		TextView member_name_member_nickname = (TextView) findViewById(IdResources.member_name_member_nickname);
		order_id_rl = (RelativeLayout) findViewById(IdResources.order_id_rl);
		TextView order_id = (TextView) findViewById(IdResources.order_id);
		RelativeLayout parent_code_rl1 = (RelativeLayout) findViewById(IdResources.parent_code_rl1);
		parent_code_rl2 = (RelativeLayout) findViewById(IdResources.parent_code_rl2);
		RelativeLayout parent_create_name_rl = (RelativeLayout) findViewById(IdResources.parent_create_name_rl);
		TextView parent_create_name = (TextView) findViewById(IdResources.parent_create_name);
		RelativeLayout parent_create_time_text_rl = (RelativeLayout) findViewById(IdResources.parent_create_time_text_rl);
		TextView parent_create_time_text = (TextView) findViewById(IdResources.parent_create_time_text);
		parent_code_rl3 = (RelativeLayout) findViewById(IdResources.parent_code_rl3);
		TextView parent_code_title1 = (TextView) findViewById(IdResources.parent_code_title1);
		parent_code_title2 = (TextView) findViewById(IdResources.parent_code_title2);
		parent_code_title3 = (TextView) findViewById(IdResources.parent_code_title3);
		TextView parent_code_value1 = (TextView) findViewById(IdResources.parent_code_value1);
		parent_code_value2 = (TextView) findViewById(IdResources.parent_code_value2);
		parent_code_value3 = (TextView) findViewById(IdResources.parent_code_value3);

		RelativeLayout child_list_title = (RelativeLayout) findViewById(IdResources.child_list_title);
		input_et = (EditText) findViewById(IdResources.input_et);
		input_et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input_et.setFocusableInTouchMode(true);
				input_et.setFocusable(true);
				input_et.requestFocus();
			}
		});
		TextView add_tv = (TextView) findViewById(IdResources.add_tv);
		// Hides the keyboard and takes the box out of focus before sending the typed code to
		// submit.
		add_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (input_et != null) {
					try {
						input_et.setFocusableInTouchMode(false);
						input_et.setFocusable(false);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input_et.getWindowToken(), 0);
						if (TextUtils.isEmpty(input_et.getText().toString())) {
							Toast.makeText(ProductPackagingActivity.this, "请点击输入框，手动输入", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						submit(input_et.getText().toString());
					} catch (Exception e) {
					}
				}
			}
		});
		code_tv = (TextView) findViewById(IdResources.code_tv);
		goods_name_tv = (TextView) findViewById(IdResources.goods_name_tv);
		goods_units_name = (TextView) findViewById(IdResources.goods_units_name);
		production_date_text = (TextView) findViewById(IdResources.production_date_text);
		cankao_tv = (TextView) findViewById(IdResources.cankao_tv);
		child_list_size = (TextView) findViewById(IdResources.child_list_size);
		show_code_tv = (TextView) findViewById(IdResources.show_code_tv);
		list_ll = (LinearLayout) findViewById(IdResources.list_ll);
		back_bt = findViewById(IdResources.back_bt);
		back_bt.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(IdResources.scrollView);
		RelativeLayout close_camera_rl = (RelativeLayout) findViewById(IdResources.close_camera_rl);
		close_camera_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopCamera();
			}
		});
		RelativeLayout sm_rl = (RelativeLayout) findViewById(IdResources.scan_rl);
		scan_tv = (TextView) findViewById(IdResources.scan_type_tv);
		sm_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOrCloseCamera();
			}
		});
	}

	/**
	 * Handles the "com.qs.scancode" and "com.scancode.resault" broadcasts, reading the "data"
	 * extra and falling back to "code". An empty scan shows a toast; otherwise trimming and
	 * routing match mScanReceive.
	 */
	class ScanBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (!running) return;
			if (DeviceUtils.isRapidRepeat()) return;
			Bundle bundle = intent.getExtras();
			String barcode = bundle.getString("data");
			if (TextUtils.isEmpty(barcode)) {
				barcode = bundle.getString("code");
			}

			if (TextUtils.isEmpty(barcode)) {
				Toast.makeText(ctx, "扫描回调为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (barcode.startsWith("http")) {
				return;
			}
			if (barcode.contains("{")){
				barcode = barcode.substring(0,barcode.indexOf("{"));
			}
			if (barcode.contains("\r\n")){
				barcode = barcode.substring(0,barcode.indexOf("\r\n"));
			}
			if (barcode.contains("\r")){
				barcode = barcode.substring(0,barcode.indexOf("\r"));
			}
			if (barcode.contains("\n")){
				barcode = barcode.substring(0,barcode.indexOf("\n"));
			}
			if (huanbang_parent_view_cl.getVisibility() == View.VISIBLE) {
				huanbang(barcode);
			} else {
				submit(barcode);
			}
		}
	}

	/**
	 * Offers album, photo and multi-scan only while free slots remain; surplusCount at or below
	 * zero, including -1 before the first load, shows the "full" toast instead. The multi-scan
	 * screen gets surplusCount as "que_num" and returns its codes under request code 1.
	 */
	private void openScanChooser() {
		// 相册、拍照和移动识别
		if (surplusCount <= 0) {

			Toast.makeText(ProductPackagingActivity.this, "已包装满了", Toast.LENGTH_SHORT).show();

		} else {

			BottomOptionDialog order_chuangjianming_dialog = new BottomOptionDialog(this);
			order_chuangjianming_dialog.showThreeOptions("相册", "拍照", "移动识别", new Callback(){
				@Override
				public void onComplete() {

					picture();
				}
			}, new Callback(){
				@Override
				public void onComplete() {
					takePhoto();
				}
			}, new Callback(){
				@Override
				public void onComplete() {
					Intent intent = new Intent(ProductPackagingActivity.this, CameraQrScanne.class);
					intent.putExtra("que_num",surplusCount);
					startActivityForResult(intent, 1);
				}
			});
		}

	}

}
