/*
 * An activity for building a return order. The user sets a date, a warehouse, a supplier and a
 * remark, then adds goods from the camera, from scanner broadcasts or from a goods picker. Each
 * scanned code goes through handleScanCode to a server lookup. messageHandler turns the what 0
 * reply into candidate lines, and a confirm popup or GoodsSelectActivity decides which candidate
 * joins selectedGoods. refreshGoodsList merges duplicates, rebuilds the rows and the total, and
 * asks the server (what 2) which goods belong to the supplier; redrawGoodsList then colours the
 * rows. submitForm confirms and posts an order or a draft (what 1), and a successful reply resets
 * the static form state and closes the screen.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.broadcast.StorePrefs;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsAddDepotPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.SupplierSearchPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form state is held in static fields so that a new instance of the screen restores the date,
 * supplier, warehouse and remark. Only the goods list is emptied in onDestroy.
 */
public class ReturnDepotActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout backButton;
	private TextView sureButton;
	private TextView dateView;
	private TextView warehouseView;
	private TextView supplierView;
	private EditText remarkEdit;
	private Button okButton;
	private TextView selectedCountView;
	private TextView totalView;

	/**
	 * The list is shared by every instance and passed to SelectGoodsNewActivity. New lines go in
	 * at index 0. clearStaticState sets it to null, and onResume and messageHandler case 0 both
	 * recreate it before use.
	 */
	private static List<StocktakeItem> selectedGoods = new ArrayList<StocktakeItem>();
	/**
	 * Seconds since the epoch. Zero means not chosen yet, and initViews then fills in the current
	 * time.
	 */
	private static int dateTime = 0;
	/**
	 * initViews replaces null with a TreeNode that has an empty id, so later code calls
	 * supplier.getId() with no null check. An empty id means no supplier has been chosen.
	 */
	private static TreeNode supplier = null;
	private static TreeNode warehouse = null;
	private DecimalFormat priceFormat;
	/**
	 * Saved from the edit box in onDestroy and put back into it by initViews.
	 */
	private static String remark = "";
	private WaitingPopup loadingDialog;
	private SelectPopup warehouseDialog;
	private SupplierSearchPopup supplierDialog;
	private RelativeLayout scanLayout;
	private LinearLayout goodsListLayout;
	/**
	 * Set to true when a submit request starts. Each reply of what 0, 1 or 2 sets it back to
	 * false.
	 */
	private boolean submitting;
	private ScanReceiver scanReceiver;
	/**
	 * Only true between onResume and onPause. Both scan receivers drop broadcasts while it is
	 * false.
	 */
	private boolean resumed;
	/**
	 * Its string form goes out with each scan query. Case 0 compares it with result.getInfo(), so
	 * only the reply to the latest lookup is handled.
	 */
	private long requestTime; // 发起网络请求得时间
	private LinearLayout hintLayout;
	/**
	 * When the lookup returns more than one candidate, GoodsSelectActivity marks the chosen ones
	 * with isChecked. onResume then opens the add popup for the first checked candidate.
	 */
	private List<StocktakeItem> pendingGoods = new ArrayList<>(); // 扫码请求到的商品
	private String scanCode = ""; // 当前界面扫码时用到的码
	/**
	 * Kept after an id lookup so that an empty scan can repeat the lookup for the same goods.
	 */
	private String goodsId = "";

	public ReturnDepotActivity() {
		new Intent("ismart.intent.scandown");
	}

	/**
	 * isAudit 1 adds is_audit to the payload. sousuoStatus 0 posts an order, and any other value
	 * posts a draft. A supplier must be chosen first. Goods whose supplierMatch is 0 are listed in
	 * an extra confirmation before the usual "submit?" confirmation. Both branches build the same
	 * payload.
	 */
	private void submitForm(final int isAudit, final int sousuoStatus) {
		if (TextUtils.isEmpty(supplier.getId())) {
			Toast.makeText(ReturnDepotActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
			return;
		}
		StringBuilder builder = new StringBuilder();
		// The names are joined with spaces. The builder is non-empty only if at least one line
		// failed the supplier check.
		for (int i = 0; i < selectedGoods.size(); i++) {
			// supplierMatch 0 comes from the supplier check reply when the server reports is_true
			// 0 for that goods id.
			if (selectedGoods.get(i).supplierMatch == 0) {
				builder.append(selectedGoods.get(i).goodsName).append(" ");
			}

		}
		if (!TextUtils.isEmpty(builder.toString())) {
			// 修改商品与供应商不符时，是否提交单据
			new EditConfirmPopup(ReturnDepotActivity.this, "以下商品与供应商不符，是否继续保存？", builder.toString(), new ActionCallback() {
				@Override
				public void onAction() {
					// 确定提交表单？
					new EditConfirmPopup(ReturnDepotActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
						@Override
						public void onAction() {
							JSONObject params = new JSONObject();
							try {
								// The warehouse id is taken from the view tag, which initViews or
								// the warehouse popup sets from the chosen node.
								params.put("depot_id", (String) warehouseView.getTag());
								// The order time is the text shown in the view, not dateTime. The
								// date picker keeps the two in step.
								params.put("order_time", dateView.getText().toString());
								params.put("supplier_id", supplier.getId());
								params.put("supplier_name", supplier.getName());
								params.put("order_type", "205");
								params.put("supplier_type", supplier.level);
								params.put("remark", remarkEdit.getText().toString());
								params.put("handle_id", AppSettings.getInstance().getUserId());
								params.put("handle_name", AppSettings.getInstance().getUsername());
								if (isAudit == 1) {
									params.put("is_audit", "1");
								}
								JSONArray jsonArr = new JSONArray();
								// The list is read backwards. New lines are inserted at index 0,
								// so this sends the oldest line first: scanning A and then B gives
								// the list [B, A] and the details [A, B].
								for (int i = selectedGoods.size() - 1; i >= 0; i--) {
									JSONObject priceJson = selectedGoods.get(i).toPriceJson();
									jsonArr.put(priceJson);
								}
								// The empty check runs only after the user has confirmed. The
								// request is then never sent and the loading popup is never shown.
								if (jsonArr.length() == 0) {
									Toast.makeText(ReturnDepotActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
									return;
								}
								params.put("details", jsonArr);
								if (loadingDialog == null) {
									loadingDialog = new WaitingPopup(ReturnDepotActivity.this);
								}
								loadingDialog.show();
								// The reply comes back to messageHandler as what 1, which closes
								// the popup and either finishes the screen or shows the error.
								submitting = true;
								if (sousuoStatus == 0) {
									new ErpApi(ReturnDepotActivity.this, messageHandler, 1).addDepotOrder(params.toString());
								} else {
									new ErpApi(ReturnDepotActivity.this, messageHandler, 1).addDraft(params.toString());
								}
							} catch (Exception e) {
								// A JSON error or a failure in toPriceJson is shown as a toast,
								// and nothing is sent.
								Toast.makeText(ReturnDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						}
					});
				}
			});
		} else {
			// 确定提交表单？
			new EditConfirmPopup(ReturnDepotActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
				@Override
				public void onAction() {
					// Builds the same payload as the mismatch branch, for the case where every
					// line matches the supplier.
					JSONObject params = new JSONObject();
					try {
						params.put("depot_id", (String) warehouseView.getTag());
						params.put("order_time", dateView.getText().toString());
						params.put("supplier_id", supplier.getId());
						params.put("supplier_name", supplier.getName());
						params.put("order_type", "205");
						params.put("supplier_type", supplier.level);
						params.put("remark", remarkEdit.getText().toString());
						params.put("handle_id", AppSettings.getInstance().getUserId());
						params.put("handle_name", AppSettings.getInstance().getUsername());
						if (isAudit == 1) {
							params.put("is_audit", "1");
						}
						JSONArray jsonArr = new JSONArray();
						for (int i = selectedGoods.size() - 1; i >= 0; i--) {
							JSONObject priceJson = selectedGoods.get(i).toPriceJson();
							jsonArr.put(priceJson);
						}
						if (jsonArr.length() == 0) {
							Toast.makeText(ReturnDepotActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
							return;
						}
						params.put("details", jsonArr);
						if (loadingDialog == null) {
							loadingDialog = new WaitingPopup(ReturnDepotActivity.this);
						}
						loadingDialog.show();
						submitting = true;
						if (sousuoStatus == 0) {
							new ErpApi(ReturnDepotActivity.this, messageHandler, 1).addDepotOrder(params.toString());
						} else {
							new ErpApi(ReturnDepotActivity.this, messageHandler, 1).addDraft(params.toString());
						}
					} catch (Exception e) {
						Toast.makeText(ReturnDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
			});
		}
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, ReturnDepotActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Each call stamps a new requestTime, so any earlier reply that is still in flight will be
	 * ignored. A link that carries a=goods_detail and &id= is looked up by id; for example,
	 * "...a=goods_detail&id=42" sends goodsId "42". Any other non-empty text is looked up as a
	 * barcode or goods number.
	 */
	private void handleScanCode(String scanCode) {
		requestTime = System.currentTimeMillis();
		if (scanCode.contains("a=goods_detail") && scanCode.contains("&id=")) {
			Map<String, String> params = StringUtils2.parseQuery(scanCode);
			goodsId = params.get("id"); // 商品id
			// Clearing the code makes case 0 add every spec from the reply without filtering by
			// barcode.
			this.scanCode = "";
			new ErpApi(ReturnDepotActivity.this, messageHandler, 0).queryGoodsSpecByScan(1, "", goodsId, (String) warehouseView.getTag(), false, supplier.getId(), requestTime + "", 4);

		} else if (!TextUtils.isEmpty(scanCode)) {
			// Keeping the code lets case 0 keep only the specs whose barcode or number matches it,
			// and pick the unit that was scanned.
			this.scanCode = scanCode;
			new ErpApi(ReturnDepotActivity.this, messageHandler, 0).queryGoodsSpecByScan(1, scanCode, "", (String) warehouseView.getTag(), false, supplier.getId(), requestTime + "", 4);

		} else {
			// Empty input repeats the lookup for the last goods id, or closes the loading popup if
			// there is none.
			if (TextUtils.isEmpty(goodsId)) {
				if (loadingDialog != null) {
					loadingDialog.close();
				}
				return;
			}
			this.scanCode = "";
			new ErpApi(ReturnDepotActivity.this, messageHandler, 0).queryGoodsSpecByScan(1, "", goodsId, (String) warehouseView.getTag(), false, supplier.getId(), requestTime + "", 4);

		}

	}

	/**
	 * Called only after a successful submit and before finish(), so the next opening starts with a
	 * blank form. Setting selectedGoods to null relies on onResume and handler case 0 recreating
	 * the list.
	 */
	private void clearStaticState() {
		selectedGoods = null;
		dateTime = 0;
		supplier = null;
		warehouse = null;
		remark = "";
		remarkEdit.setText("");
	}

	/**
	 * Fills the views from the static state. It also puts placeholder nodes in place of a null
	 * supplier or warehouse, so later code can read their ids.
	 */
	private void initViews() {
		((TextView) findViewById(IdResources.jingshouren_tv)).setText(AppSettings.getInstance().getUsername());

		backButton = (RelativeLayout) findViewById(IdResources.back_bt);
		backButton.setOnClickListener(this);
		TextView save_cg = (TextView) findViewById(IdResources.save_cg);
		save_cg.setOnClickListener(this);
		sureButton = (TextView) findViewById(IdResources.sure_bt);
		sureButton.setOnClickListener(this);
		TextView sureAndEnter = (TextView) findViewById(IdResources.sure_and_rk_bt);
		// The submit-and-audit button is shown and wired only when this store setting is "1".
		// Otherwise it keeps its layout visibility.
		if (StorePrefs.getInstance().getQuickInOutStockCtrl().equalsIgnoreCase("1")) {
			sureAndEnter.setVisibility(View.VISIBLE);
			sureAndEnter.setOnClickListener(this);
		}
		dateView = (TextView) findViewById(IdResources.riqi_select);
		// Stored in seconds. For example, 1700000000000 ms becomes 1700000000.
		if (dateTime == 0) {
			dateTime = (int) (System.currentTimeMillis() / 1000);
		}
		// The value is cast to long before multiplying by 1000. Multiplying the int seconds by
		// 1000 would overflow int.
		dateView.setText(DateUtil.formatMillis("", (long) dateTime * 1000));
		dateView.setOnClickListener(this);
		warehouseView = (TextView) findViewById(IdResources.changku_select);
		warehouseView.setOnClickListener(this);
		selectedCountView = (TextView) findViewById(IdResources.yixuan_zhong_tv);
		okButton = (Button) findViewById(IdResources.ok_bt);
		okButton.setOnClickListener(this);
		goodsListLayout = (LinearLayout) findViewById(IdResources.goods_list_ll);
		remarkEdit = (EditText) findViewById(IdResources.remark_et);
		remarkEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				remarkEdit.setFocusable(true);
				remarkEdit.setFocusableInTouchMode(true);
				remarkEdit.requestFocus();
			}
		});
		remarkEdit.setText(remark);
		hintLayout = (LinearLayout) findViewById(IdResources.tishi_ll);

		TextView unitView = (TextView) findViewById(IdResources.danwei_tv);
		totalView = (TextView) findViewById(IdResources.zongjia_tv);
		supplierView = (TextView) findViewById(IdResources.wanglaidanwei_select);
		supplierView.setOnClickListener(this);
		if (supplier == null) {
			supplier = new TreeNode("", "");
			supplierView.setTag("");
			supplierView.setText("");
		} else {
			supplierView.setTag(supplier.getId());
			String supplierName = "";
			// A saved supplier of level 1 gets one prefix and any other level gets the other
			// prefix. The placeholder with an empty id gets no prefix.
			if (!TextUtils.isEmpty(supplier.getId())) {
				if (supplier.level == 1) {
					supplierName = "(代)";
				} else {
					supplierName = "(购)";
				}
			}

			supplierView.setText(supplierName + supplier.getName());
		}
		if (warehouse == null) {
			// The default warehouse is the one at StocktakeMainActivity.depotIndex, used only when
			// that index is inside depotList. Otherwise an empty placeholder node is used.
			if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex) {
				warehouse = StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex);
				warehouseView.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
				warehouseView.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
			} else {
				warehouse = new TreeNode("", "");
			}
		} else {
			warehouseView.setTag(warehouse.getId());
			warehouseView.setText(warehouse.getName());
		}
		scanLayout = (RelativeLayout) findViewById(IdResources.to_scan_view);
		scanLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ReturnDepotActivity.this, CaptureActivity.class);
				// Request code 1 is the one onActivityResult treats as a camera scan.
				startActivityForResult(intent, 1);
			}
		});
		findViewById(IdResources.to_select_goods).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The goods picker needs a supplier id, so it is blocked until a supplier has been
				// chosen.
				if (TextUtils.isEmpty(supplier.getId())) {
					Toast.makeText(ReturnDepotActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
					return;
				}
				SelectGoodsNewActivity.startWithKeyMode(ReturnDepotActivity.this, selectedGoods, (String) warehouseView.getTag(), supplier.getId());

			}
		});

	}

	/**
	 * Rebuilds the list view from selectedGoods. It first merges duplicate lines when the store
	 * setting asks for it. After drawing the rows, it starts the supplier check whose reply
	 * repaints the rows.
	 */
	private void refreshGoodsList() {
		// Lines with the same key are merged only when the repeat setting is "0".
		boolean isCheckRepeat = StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0");
		if (isCheckRepeat) {
			Hashtable<String, StocktakeItem> filters = new Hashtable<String, StocktakeItem>();
			StocktakeItem temp;
			for (int i = 0; i < selectedGoods.size(); i++) {
				StocktakeItem tempStocktakeItem = selectedGoods.get(i);
				if (filters.containsKey(tempStocktakeItem.getKey())) {
					temp = filters.get(tempStocktakeItem.getKey());
					// A duplicate is merged into the first entry with the same key. Quantities are
					// summed as decimals (2 and 3 give 5). The later duplicate is flagged
					// isUploaded only to mark it for removal.
					temp.actualStock = AndroidUtil.formatDouble(Double.parseDouble(temp.actualStock) + Double.parseDouble(tempStocktakeItem.actualStock));
					filters.put(temp.getKey(), temp);
					tempStocktakeItem.isUploaded = true;
				} else {
					filters.put(tempStocktakeItem.getKey(), tempStocktakeItem);
				}
			}
			// The list is walked backwards so that removing an item does not shift items not yet
			// visited. For example, [A qty 2, B qty 1, A qty 3] becomes A 5 with the third line
			// flagged, and this pass leaves [A 5, B 1].
			for (int i = selectedGoods.size() - 1; i >= 0; i--) {
				StocktakeItem tempStocktakeItem = selectedGoods.get(i);
				if (tempStocktakeItem.isUploaded) {
					selectedGoods.remove(i);
				} else {
					if (filters.containsKey(tempStocktakeItem.getKey())) {
						tempStocktakeItem.actualStock = filters.get(tempStocktakeItem.getKey()).actualStock;
					}
				}
			}
		}
		if (selectedGoods.size() > 0) {
			hintLayout.setVisibility(View.GONE);
		}
		// The string resource is a MessageFormat pattern filled with the line count.
		selectedCountView.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), selectedGoods.size()));
		goodsListLayout.removeAllViews();
		double total = 0; // 合计
		for (int i = 0; i < selectedGoods.size(); i++) {
			final StocktakeItem goods = selectedGoods.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);

			((TextView) view.findViewById(IdResources.goods_name)).setText(goods.goodsName);
			if (!TextUtils.isEmpty(goods.specName)) {
				((TextView) view.findViewById(IdResources.spec_name)).setText(goods.specName);
			} else {
				view.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
			}
			((TextView) view.findViewById(IdResources.spec_goods_number)).setText(goods.specGoodsNumber);
			((TextView) view.findViewById(IdResources.base_unit_name)).setText(goods.goodsUnitName);
			((TextView) view.findViewById(IdResources.actual_stock)).setText(goods.actualStock);
			((TextView) view.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
			((TextView) view.findViewById(IdResources.goods_price)).setText(goods.goodsPrice);
			// An empty price or quantity counts as 0. The row total is price times quantity,
			// formatted as "0.00": a price of 2.5 and a quantity of 4 show 10.00.
			double price = 0;
			if (!TextUtils.isEmpty(goods.goodsPrice)) {
				price = Double.parseDouble(goods.goodsPrice);
			}
			double stock = 0;
			if (!TextUtils.isEmpty(goods.actualStock)) {
				stock = Double.parseDouble(goods.actualStock);
			}
			double midValue = price * stock;
			total = total + midValue;
			((TextView) view.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() + priceFormat.format(midValue));
			// The empty listener takes clicks on the whole row. Only the view_click area opens the
			// goods detail screen.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			RelativeLayout view_click = (RelativeLayout) view.findViewById(IdResources.view_click);
			view_click.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The detail screen gets the current supplier id. When it returns, onResume
					// removes the first line flagged isUploaded and calls refreshGoodsList again.
					GoodsDetailAddDepotActivity.start(ReturnDepotActivity.this, goods, supplier.getId(), "");
				}
			});
			goodsListLayout.addView(view);
		}
		totalView.setText(priceFormat.format(total));
		// Asks the server which goods belong to the supplier. The reply (what 2) sets
		// supplierMatch and calls redrawGoodsList, which does not repeat this check.
		if (selectedGoods.size() > 0 && !TextUtils.isEmpty(supplier.getId())) {
			JSONObject params = new JSONObject();
			try {
				params.put("supplier_id", supplier.getId());
				JSONArray goods = new JSONArray();
				for (int i = 0; i < selectedGoods.size(); i++) {
					// Each line sends its goods id as a string, so several specs of the same goods
					// send the same id more than once.
					goods.put(selectedGoods.get(i).goodsId + "");
				}
				params.put("goods_id", goods);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new ErpApi(this, messageHandler, 2).validateSupplierByGoodsIds(params.toString());
		}
	}

	/**
	 * Draws the same rows and total as refreshGoodsList, with a background colour from
	 * supplierMatch. It does not merge duplicates, update the count or start the supplier check,
	 * so calling it from the what 2 reply does not start a loop.
	 */
	private void redrawGoodsList() {
		goodsListLayout.removeAllViews();
		double total = 0; // 合计
		for (int i = 0; i < selectedGoods.size(); i++) {
			final StocktakeItem goods = selectedGoods.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);
			RelativeLayout bg_rl = (RelativeLayout) view.findViewById(IdResources.bg_rl);
			// supplierMatch 1 means the goods match the supplier. Any other value paints the row
			// in the error color and makes submitForm ask for confirmation.
			if (goods.supplierMatch == 1) {
				bg_rl.setBackgroundColor(getResources().getColor(ResourceIds.color_white));
			} else {
				bg_rl.setBackgroundColor(getResources().getColor(ResourceIds.color_error));
			}

			((TextView) view.findViewById(IdResources.goods_name)).setText(goods.goodsName);
			if (!TextUtils.isEmpty(goods.specName)) {
				((TextView) view.findViewById(IdResources.spec_name)).setText(goods.specName);
			} else {
				view.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
			}
			((TextView) view.findViewById(IdResources.spec_goods_number)).setText(goods.specGoodsNumber);
			((TextView) view.findViewById(IdResources.base_unit_name)).setText(goods.goodsUnitName);
			((TextView) view.findViewById(IdResources.actual_stock)).setText(goods.actualStock);
			((TextView) view.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
			((TextView) view.findViewById(IdResources.goods_price)).setText(goods.goodsPrice);
			double price = 0;
			if (!TextUtils.isEmpty(goods.goodsPrice)) {
				price = Double.parseDouble(goods.goodsPrice);
			}
			double stock = 0;
			if (!TextUtils.isEmpty(goods.actualStock)) {
				stock = Double.parseDouble(goods.actualStock);
			}
			double midValue = price * stock;
			total = total + midValue;
			((TextView) view.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() + priceFormat.format(midValue));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			RelativeLayout view_click = (RelativeLayout) view.findViewById(IdResources.view_click);
			view_click.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					GoodsDetailAddDepotActivity.start(ReturnDepotActivity.this, goods, supplier.getId(), "");
				}
			});

			goodsListLayout.addView(view);
		}
		totalView.setText(priceFormat.format(total));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				String scanCode = data.getStringExtra("result");
				if (loadingDialog == null) {
					loadingDialog = new WaitingPopup(ReturnDepotActivity.this);
				}
				loadingDialog.show();
				handleScanCode(scanCode);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the screen has started closing is dropped, so no views or
			// popups are touched.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case 0: // 商品搜索
				// The list may have been set to null by clearStaticState, so it is recreated
				// before a candidate can be added.
				if (selectedGoods == null) {
					selectedGoods = new ArrayList<StocktakeItem>();
				}
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				// A stale reply returns before the popup is closed. For example, if a scan at t1
				// is followed by one at t2, the t1 reply is dropped and the popup stays open until
				// the t2 reply.
				if (!result.getInfo().equalsIgnoreCase(requestTime + "")) {
					return;
				}
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.close();
				}
				if (result.isSuccess()) {
					pendingGoods = new ArrayList<StocktakeItem>();
					JSONObject json = result.getJson();
					try {
						JSONObject datas = json.getJSONObject("datas");
						if (!datas.isNull("list")) {
							JSONArray array = datas.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								String isMultiplyUnit = "0";
								if (!item.isNull("is_more_unit")) {
									isMultiplyUnit = item.getString("is_more_unit");
								}
								// Each spec_attr entry becomes one candidate with quantity "1" and
								// the multi-unit flag of its parent item.
								if (!item.isNull("spec_attr")) {
									JSONArray subArray = item.getJSONArray("spec_attr");
									for (int j = 0; j < subArray.length(); j++) {
										JSONObject subItem = subArray.getJSONObject(j);
										StocktakeItem goods = new StocktakeItem(subItem);
										goods.isMoreUnit = isMultiplyUnit;
										goods.splitStockByUnit();
										goods.actualStock = "1";
										// A matching barcode or number on the base unit keeps the
										// spec as it is. A match on unit 1, 2 or 3 rewrites its
										// unit, barcode, number and last purchase price to that
										// unit's values. Its price, cost and promotion price are
										// replaced only when the reply has the matching field.
										if (!TextUtils.isEmpty(scanCode)) {
											if (scanCode.equalsIgnoreCase(goods.goodsBarcode) || scanCode.equalsIgnoreCase(goods.goodsNumber)) {
												pendingGoods.add(goods);
											} else if (scanCode.equalsIgnoreCase(goods.goodsBarcode1) || scanCode.equalsIgnoreCase(goods.goodsNumber1)) {
												// 1单位
												goods.goodsUnitId = goods.unitId1;
												goods.goodsUnitName = goods.goodsUnitName1;
												goods.baseUnitName = goods.goodsUnitName;
												goods.goodsBarcode = goods.goodsBarcode1;
												goods.goodsNumber = goods.goodsNumber1;
												goods.specGoodsNumber = goods.goodsNumber1;
												goods.barcode = goods.goodsBarcode1;
												if (!subItem.isNull("goods_price_1")) {
													goods.goodsPrice = subItem.getString("goods_price_1");
													goods.specPrice = goods.goodsPrice;
												}
												if (!subItem.isNull("goods_cost_1")) {
													goods.costPrice = subItem.getString("goods_cost_1");
												}
												if (!subItem.isNull("new_price_1")) {
													goods.specPromotePrice = subItem.getString("new_price_1");
												}
												goods.lastPurchasePrice = goods.lastPurchasePrice1;
												pendingGoods.add(goods);
											} else if (scanCode.equalsIgnoreCase(goods.goodsBarcode2) || scanCode.equalsIgnoreCase(goods.goodsNumber2)) {
												// 2单位
												goods.goodsUnitId = goods.unitId2;
												goods.goodsUnitName = goods.goodsUnitName2;
												goods.baseUnitName = goods.goodsUnitName;
												goods.goodsBarcode = goods.goodsBarcode2;
												goods.goodsNumber = goods.goodsNumber2;
												goods.specGoodsNumber = goods.goodsNumber2;
												goods.barcode = goods.goodsBarcode2;
												if (!subItem.isNull("goods_price_2")) {
													goods.goodsPrice = subItem.getString("goods_price_2");
													goods.specPrice = goods.goodsPrice;
												}
												if (!subItem.isNull("goods_cost_2")) {
													goods.costPrice = subItem.getString("goods_cost_2");
												}
												if (!subItem.isNull("new_price_2")) {
													goods.specPromotePrice = subItem.getString("new_price_2");
												}
												goods.lastPurchasePrice = goods.lastPurchasePrice2;
												pendingGoods.add(goods);
											} else if (scanCode.equalsIgnoreCase(goods.goodsBarcode3) || scanCode.equalsIgnoreCase(goods.goodsNumber3)) {
												// 3单位
												goods.goodsUnitId = goods.unitId3;
												goods.goodsUnitName = goods.goodsUnitName3;
												goods.baseUnitName = goods.goodsUnitName;
												goods.goodsBarcode = goods.goodsBarcode3;
												goods.goodsNumber = goods.goodsNumber3;
												goods.specGoodsNumber = goods.goodsNumber3;
												goods.barcode = goods.goodsBarcode3;
												if (!subItem.isNull("goods_price_3")) {
													goods.goodsPrice = subItem.getString("goods_price_3");
													goods.specPrice = goods.goodsPrice;
												}
												if (!subItem.isNull("goods_cost_3")) {
													goods.costPrice = subItem.getString("goods_cost_3");
												}
												if (!subItem.isNull("new_price_3")) {
													goods.specPromotePrice = subItem.getString("new_price_3");
												}
												goods.lastPurchasePrice = goods.lastPurchasePrice3;
												pendingGoods.add(goods);
											}
										} else {
											// An id lookup carries no code, so every spec of the
											// goods becomes a candidate.
											pendingGoods.add(goods);
										}
									}
								}
							}

							if (pendingGoods.size() == 0) {
								Toast.makeText(ReturnDepotActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
							}
							// Several candidates go to GoodsSelectActivity, and onResume picks up
							// the choice. A single candidate opens the add popup directly.
							if (pendingGoods.size() > 1) {
								GoodsSelectActivity.start(ReturnDepotActivity.this, pendingGoods);
							} else if (pendingGoods.size() > 0) {
								final StocktakeItem temp = pendingGoods.get(0);
								new GoodsAddDepotPopup(ReturnDepotActivity.this, temp, scanCode, supplier.getId(), new ActionCallback() {
									@Override
									public void onAction() {
										// Confirming puts the candidate at the front, removes the
										// first line flagged isUploaded, and redraws the list. The
										// second callback opens the camera again for the next
										// scan.
										selectedGoods.add(0, temp);
										for (int i = 0; i < selectedGoods.size(); i++) {
											if (selectedGoods.get(i).isUploaded) {
												selectedGoods.remove(i);
												break;
											}
										}
										refreshGoodsList();
									}
								}, new ActionCallback() {
									@Override
									public void onAction() {
										Intent intent = new Intent();
										intent.setClass(ReturnDepotActivity.this, CaptureActivity.class);
										startActivityForResult(intent, 1);
									}
								});
								// Clearing the list stops onResume from opening a second popup for
								// the same candidate.
								pendingGoods.clear();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ReturnDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ReturnDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.close();
				}
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// A successful submit resets the shared form state before finish(), so the
					// next opening starts blank.
					clearStaticState();
					finish();
				} else {
					Toast.makeText(ReturnDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			// Each reply entry sets supplierMatch on every line with that goods id. The id is
			// compared ignoring case, and a missing is_true counts as 1. Lines with no entry in
			// the reply keep their earlier value. The rows are repainted only when datas is
			// present.
			case 2:
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.close();
				}
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					JSONObject json = result.getJson();
					try {
						if (!json.isNull("datas")) {
							JSONArray datas = json.getJSONArray("datas");
							for (int i = 0; i < datas.length(); i++) {
								JSONObject data = datas.getJSONObject(i);
								String goods_id = "";
								int is_true = 1;
								if (!data.isNull("goods_id")) {
									goods_id = data.getString("goods_id");
								}
								if (!data.isNull("is_true")) {
									is_true = data.getInt("is_true");
								}
								for (int j = selectedGoods.size() - 1; j >= 0; j--) {
									StocktakeItem goods = selectedGoods.get(j);
									if (goods.goodsId.equalsIgnoreCase(goods_id)) {
										selectedGoods.get(j).supplierMatch = is_true;
									}
								}
							}
							redrawGoodsList();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(ReturnDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view.getId() == IdResources.back_bt) {
			finish();
		} else if (view.getId() == IdResources.sure_and_rk_bt) {
			// 确定并直接入/出库
			submitForm(1, 0);
		} else if (view.getId() == IdResources.sure_bt) {
			// 确定，保存至单据中
			submitForm(0, 0);
		} else if (view.getId() == IdResources.save_cg) {
			// 草稿
			submitForm(0, 1);
		} else if (view.getId() == IdResources.riqi_select) {
			// The picker opens at dateTime in seconds. A picked date updates both the shown text,
			// which is sent as order_time, and dateTime.
			DatePickerDialog2 dateDialog = new DatePickerDialog2(this, dateTime, 0, new DatePickerDialog2.OnDatePickedListener() {
				@Override
				public void onDatePicked(String date, int timestamp) {
					ReturnDepotActivity.this.dateView.setText(date);
					dateTime = timestamp;
				}
			});
			dateDialog.show("yyyy-MM-dd HH:mm:ss");
		} else if (view.getId() == IdResources.changku_select) {
			// The popup is built once, from depotList as it is at that moment, and reused
			// afterwards. Choosing a node updates the tag, the text and the static warehouse
			// together.
			if (warehouseDialog == null) {
				warehouseDialog = new SelectPopup(ReturnDepotActivity.this, "", StocktakeMainActivity.depotList, -1, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						warehouseView.setTag(node.getId());
						warehouseView.setText(node.getName());
						warehouse = node;
					}
				});
			}
			warehouseDialog.showPopup();
		} else if (view.getId() == IdResources.ok_bt) {
		} else if (view.getId() == IdResources.wanglaidanwei_select) {
			if (supplierDialog == null) {
				supplierDialog = new SupplierSearchPopup(ReturnDepotActivity.this, "", StocktakeMainActivity.supplierList, -1, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						// Choosing an entry with an empty id stores a fresh empty placeholder, so
						// supplier is never null.
						if (TextUtils.isEmpty(node.getId())) {
							supplierView.setTag("");
							supplierView.setText("");
							node = new TreeNode("", "");
						} else {
							supplierView.setTag(node.getId());
							String supplierName = "(购)";
							if (node.level == 1) {
								supplierName = "(代)";
							}
							supplierView.setText(supplierName + node.getName());
						}
						supplier = node;
					}
				});
			}
			supplierDialog.showPopup();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_return_depot);
		priceFormat = new DecimalFormat("0.00");
		initViews();
		scanReceiver = new ScanReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qs.scancode");
		registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);

		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.scancode.resault");
		registerReceiver(scanReceiver, intentFilter1, Context.RECEIVER_EXPORTED);

		IntentFilter bFilter = new IntentFilter();
		bFilter.addAction("android.intent.ACTION_DECODE_DATA");
		registerReceiver(barcodeReceiver, bFilter, Context.RECEIVER_EXPORTED);
		// A code passed in the intent is looked up straight away. Otherwise a goods_id extra is
		// looked up by id.
		scanCode = getIntent().getStringExtra("now_scan_code");
		if (!TextUtils.isEmpty(scanCode)) {
			handleScanCode(scanCode);
		} else {
			scanCode = "";
			goodsId = getIntent().getStringExtra("goods_id");
			if (!TextUtils.isEmpty(goodsId)) {
				// requestTime is still 0 at this point, because handleScanCode has not run. The
				// reply is therefore accepted only if its info is "0".
				new ErpApi(this, messageHandler, 0).queryGoodsSpecByCode("", goodsId, requestTime + "");
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		remark = remarkEdit.getText().toString();
		if (selectedGoods != null) {
			selectedGoods.clear();
		}
		unregisterReceiver(scanReceiver);
		unregisterReceiver(barcodeReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (selectedGoods == null) {
			selectedGoods = new ArrayList<StocktakeItem>();
		}
		if (pendingGoods.size() > 0) {
			for (int i = 0; i < pendingGoods.size(); i++) {
				if (pendingGoods.get(i).isChecked) {
					final StocktakeItem temp = pendingGoods.get(i);

					new GoodsAddDepotPopup(ReturnDepotActivity.this, temp, scanCode, supplier.getId(), new ActionCallback() {
						@Override
						public void onAction() {
							selectedGoods.add(0, temp);
							for (int i = 0; i < selectedGoods.size(); i++) {
								if (selectedGoods.get(i).isUploaded) {
									selectedGoods.remove(i);
									break;
								}
							}
							refreshGoodsList();
						}
					}, new ActionCallback() {
						@Override
						public void onAction() {
							Intent intent = new Intent();
							intent.setClass(ReturnDepotActivity.this, CaptureActivity.class);
							startActivityForResult(intent, 1);
						}
					});
					break;
				}
			}
			pendingGoods.clear();
		} else {
			for (int i = 0; i < selectedGoods.size(); i++) {
				if (selectedGoods.get(i).isUploaded) {
					selectedGoods.remove(i);
					break;
				}
			}
			refreshGoodsList();
		}
	}

	/**
	 * Handles two scanner broadcast actions. The code is read from the "data" extra, or from
	 * "code" when that is empty. The text is cut at the first "{", CR or LF, so "ABC123{x}\r\n"
	 * becomes "ABC123", and the result is then looked up.
	 */
	class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!resumed) {
				return; // 页面没启用，不能接收扫码广播
			}
			// Scans that repeat too quickly are dropped, according to DeviceUtils.
			if (DeviceUtils.isRapidRepeat()) {
				return;
			}
			String scanCode = intent.getStringExtra("data");
			if (TextUtils.isEmpty(scanCode)) {
				scanCode = intent.getStringExtra("code");
			}
			if (TextUtils.isEmpty(scanCode)) {
				Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (scanCode.contains("{")) {
				scanCode = scanCode.substring(0, scanCode.indexOf("{"));
			}
			if (scanCode.contains("\r\n")) {
				scanCode = scanCode.substring(0, scanCode.indexOf("\r\n"));
			}
			if (scanCode.contains("\r")) {
				scanCode = scanCode.substring(0, scanCode.indexOf("\r"));
			}
			if (scanCode.contains("\n")) {
				scanCode = scanCode.substring(0, scanCode.indexOf("\n"));
			}

			if (loadingDialog == null) {
				loadingDialog = new WaitingPopup(ReturnDepotActivity.this);
			}
			loadingDialog.show();
			handleScanCode(scanCode);
		}
	}

	/**
	 * Reads the "barcode_string" extra and cleans it the same way as ScanReceiver. Null is
	 * ignored, but an empty string is passed on, and handleScanCode then repeats the last id
	 * lookup or closes the popup.
	 */
	private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!resumed) {
				return; // 页面没启用，不能接收扫码广播
			}
			if (DeviceUtils.isRapidRepeat()) {
				return;
			}
			String data = intent.getStringExtra("barcode_string");
			if (data == null) {
				return;
			}
			if (data.contains("{")) {
				data = data.substring(0, data.indexOf("{"));
			}
			if (data.contains("\r\n")) {
				data = data.substring(0, data.indexOf("\r\n"));
			}
			if (data.contains("\r")) {
				data = data.substring(0, data.indexOf("\r"));
			}
			if (data.contains("\n")) {
				data = data.substring(0, data.indexOf("\n"));
			}

			if (loadingDialog == null) {
				loadingDialog = new WaitingPopup(ReturnDepotActivity.this);
			}
			loadingDialog.show();
			handleScanCode(data);
		}
	};
}
