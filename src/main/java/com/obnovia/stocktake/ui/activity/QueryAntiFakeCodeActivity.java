/*
 * Shows the details of one security code and lets the operator scan more codes, either to open
 * another code's details, to pack child codes under the current one, or to rebind the current code
 * to a new one. Codes come from the camera decoder through onScanResult, from handheld-scanner
 * broadcasts through the two receivers, or from the manual input box, and every non-empty code
 * ends in searchCode or submitRebind. Those methods start ErpApi requests tagged with a number,
 * and handler reacts in the switch case of the same number, updating the views and the shared
 * fields currentId, currentCode, surplusCount and pendingBindCode. onCreate runs initViews before
 * any request or receiver, because every reply and scan writes to the views it looks up.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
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

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.manager.SoundPlayer;
import com.obnovia.stocktake.model.StocktakeRecord2;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.xunxin.capture.camera.CameraManager;
import com.obnovia.stocktake.ui.camera.decode.CaptureHandler;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 防伪码查询
 */
public class QueryAntiFakeCodeActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

    //界面是否处于前台
    private boolean resumed;
    /**
     * The code whose details are on screen. It starts as the main_code extra and is replaced by
     * the code field of each detail reply, so searchCode can ignore a rescan of the same code and
     * the page can be reloaded after packing, removal or rebinding.
     */
    private String currentCode;
    /**
     * Unit list from the last detail reply. unit_index, the ratio calculation and the parent_code_
     * lookups all address it by position.
     */
    private JSONArray auxiliaryUnits;
    /**
     * True only when the last detail reply had a non-empty process_record array; every other parse
     * path, a parse error included, sets it back to false.
     */
    private boolean hasOutRecord;
    /**
     * Code to reload after a successful rebind: the new code when the current code itself was
     * rebound, otherwise the current code.
     */
    private String pendingBindCode;
    /**
     * 唯一ID
     */
    private String currentId;
    /**
     * Position of this code's unit in auxiliaryUnits. 0 selects the parent-code view with no
     * packing list; any higher value selects the packing list of child codes.
     */
    private int unitIndex;
    /**
     * How many units of the level below fit into this code's unit, derived from the translated
     * values. It is also the expected slot count of the packing list. When the unit array is too
     * short to compute it, it keeps its previous value, which starts at 0.
     */
    private double conversionRatio = 0;
    /**
     * 剩余数量
     */
    private double surplusCount = -1;
    /**
     * 已经打包的数量
     */
    private int packagedCount = 0;
    /**
     * 预定要打包的数量
     */
    private double expectedUnits = 0;
    /***************  控件定义区 ***************/
    private RelativeLayout backButtonLayout;
    /**
     * Row holding the order id; shown only for a shipped record whose order_type is below 2 and
     * that carries an order_id.
     */
    private RelativeLayout orderIdLayout;
    /**
     * Text views filled by the detail reply. processRecordText and processRecordText1 are always
     * given the same shipped or not-shipped label.
     */
    private TextView goodsNameText, goodsUnitsText, codeText, referenceText, productionDateText,
            buildNameText, buildTimeText, processRecordText, processRecordText1, processOrderSnText,
            processOrderTimeText, memberNameText, orderIdText,
            childListSizeText, parentCodeTitle1, parentCodeTitle2, parentCodeTitle3,
            parentCodeValue1, parentCodeValue2, parentCodeValue3, showCodeText;
    /**
     * One row per parent unit. All three are hidden at the start of each detail reply and shown
     * again only when their parent_code_ field holds a non-empty value.
     */
    private RelativeLayout parentCodeLayout1, parentCodeLayout2, parentCodeLayout3;
    /**
     * listLayout holds the slot rows built by showPackagingList and is emptied before each
     * rebuild.
     */
    private LinearLayout listLayout, processRecordShowLayout, processRecordHideLayout;
    /**
     * Camera preview surface, looked up lazily by openCamera, which also initialises CameraManager
     * on that first call. onPause only closes the driver once this is non-null.
     */
    private SurfaceView previewView;
    //扫描类型
    private TextView scanTypeText;
    /**
     * zhankaiLayout is the collapsible parent-code section; zhankaiRelative expands it and
     * shouqiRelative collapses it, and each click handler swaps which of the two toggles is
     * visible.
     */
    private LinearLayout zhankaiLayout;
    private RelativeLayout zhankaiRelative, shouqiRelative, scanRl1Layout;
    /**
     * The message popup currently held. Each branch dismisses the old one before assigning a new
     * one, so only one is kept.
     */
    private EditConfirmPopup dialog;
    private TextView viewInfoText;
    private TextView huanbangText;
    /**
     * Value sent as the first argument of modifyCode. The rebind button sets it to currentId just
     * before showing the overlay.
     */
    private String rebindCode;
    private EditText huanbangInputEdit;
    /**
     * Title of the rebind overlay. submitRebind reads it back and looks for currentCode in it to
     * decide which code to reload, so the text must keep containing currentCode when the current
     * code is the one being rebound.
     */
    private TextView huanbangTitleText;
    private TextView huanbangCancelButton;
    private TextView huanbangOkButton;

    //手动输入
    private EditText inputEditText;
    private RelativeLayout childListTitleLayout;
    private ScrollView scrollView;

    private static List<StocktakeRecord2> codeItems = new ArrayList<>();

    /***************  摄像头类 ***************/
    private WaitingPopup progressHelper;//进度条

    /**
     * True while the camera should be scanning. toggleCamera flips it and closeCamera clears it.
     * surfaceCreated, onScanResult and the delayed decoder restart all check it.
     */
    private boolean cameraOpen;
    /**
     * characterSet and decodeFormats are set to null by each openCamera and passed in that state
     * to every new CaptureHandler.
     */
    private String characterSet;
    private Vector<BarcodeFormat> decodeFormats;
    /**
     * True between surfaceCreated and surfaceDestroyed. surfaceCreated acts only while it is
     * false, so a repeated callback for a surface that is already live is ignored.
     */
    private boolean surfaceReady;
    /**
     * Surface kept by surfaceCreated while the camera was off. A later openCamera then starts the
     * driver at once instead of waiting for another surface callback.
     */
    private SurfaceHolder pendingSurfaceHolder;
    /**
     * Decoder for camera frames. It is null whenever the camera is closed or the screen is paused.
     * getHandler hands it out, and onScanResult replaces it after each result.
     */
    private CaptureHandler decoder;
    private RelativeLayout huanbangLayout;
    /**
     * Full-screen rebind overlay. While it is visible, every scanned code goes to submitRebind
     * instead of searchCode.
     */
    private RelativeLayout huanbangLayoutRoot;

    /**
     * Opens this screen for the given code, which travels in the main_code extra that onCreate
     * reads. The check reply uses it to move straight to a scanned code.
     */
    public static void start(Context context, String mainCode) {
        Intent intent = new Intent(context, QueryAntiFakeCodeActivity.class);
        intent.putExtra("main_code", mainCode);
        context.startActivity(intent);
    }

    /**
     * Receives ErpApi replies. msg.what selects the request kind, and the HttpResult sits in the
     * message bundle under result. The Handler is created while the activity is constructed on the
     * UI thread, so replies run on that thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies can arrive after the screen has closed. Dropping them keeps the code below
            // from updating the views of a finished activity.
            if (isFinishing() || isDestroyed()) return;
            switch (msg.what) {
                // Code-detail reply, which refills the whole page. Success returns early. A failed
                // request or a parse error plays sound 1, shows the message and closes the screen.
                case 0:
                    if (progressHelper != null) {
                        progressHelper.close();
                    }
                    // 获取传从服务器返回的数据
                    HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");
                    if (httpResult.isSuccess()) {
                        // codeText is set by initViews; while it is still null the reply is
                        // dropped without closing the screen.
                        if (codeText == null) return;
                        JSONObject json = httpResult.getJson();
                        try {
                            json = json.getJSONObject("datas");
                            // A reply without an id means the code was not found. finish() only
                            // schedules closing, so parsing continues and the views are still
                            // filled.
                            if (!json.isNull("id")) {
                                currentId = json.getString("id");
                            } else {
                                Toast.makeText(QueryAntiFakeCodeActivity.this, "找不到该码", Toast.LENGTH_LONG).show();
                                QueryAntiFakeCodeActivity.this.finish();
                            }
                            // A missing or empty process_record, and a record that fails to parse,
                            // all show the code as not shipped and hide the shipping details and
                            // the order-id row.
                            if (json.isNull("process_record")) {
                                hasOutRecord = false;
                                processRecordHideLayout.setVisibility(View.GONE);
                                huanbangLayout.setVisibility(View.GONE);
                                processRecordShowLayout.setVisibility(View.GONE);
                                processRecordText.setText("未出库");
                                processRecordText1.setText("未出库");
                                orderIdLayout.setVisibility(View.GONE);
                            } else {
                                try {
                                    JSONArray processRecordArray = json.getJSONArray("process_record");
                                    if (processRecordArray.length() > 0) {
                                        hasOutRecord = true;
                                        processRecordHideLayout.setVisibility(View.GONE);
                                        huanbangLayout.setVisibility(View.GONE);
                                        processRecordShowLayout.setVisibility(View.VISIBLE);
                                        processRecordText.setText("已出库");
                                        processRecordText1.setText("已出库");
                                        // Only the first shipping record is shown.
                                        JSONObject processRecordObj = processRecordArray.getJSONObject(0);
                                        if (!processRecordObj.isNull("process_order_sn"))
                                            processOrderSnText.setText(processRecordObj.getString("process_order_sn"));
                                        if (!processRecordObj.isNull("process_order_time_text"))
                                            processOrderTimeText.setText(processRecordObj.getString("process_order_time_text"));
                                        // Builds the member label as the name, wrapped by the
                                        // nickname when there is one, followed by the group in
                                        // brackets. With name N, nickname K and group G it reads
                                        // K(N)[G]; with only N it stays N.
                                        String memberName = "";
                                        if (!processRecordObj.isNull("member_name")) {
                                            memberName = processRecordObj.getString("member_name");
                                        }
                                        if (!processRecordObj.isNull("member_nickname")) {
                                            String nickname = processRecordObj.getString("member_nickname");
                                            if (!TextUtils.isEmpty(nickname)) {
                                                memberName = nickname + "(" + memberName + ")";
                                            }
                                        }
                                        if (!processRecordObj.isNull("group_name")) {
                                            String groupName = processRecordObj.getString("group_name");
                                            if (!TextUtils.isEmpty(groupName)) {
                                                memberName += "[" + groupName + "]";
                                            }
                                        }
                                        memberNameText.setText(memberName);
                                        // order_type below 2 shows the order id if the record has
                                        // one; a higher type or a missing type hides the row.
                                        if (!processRecordObj.isNull("order_type")) {
                                            int orderTpe = processRecordObj.getInt("order_type");
                                            if (orderTpe < 2) {
                                                if (!processRecordObj.isNull("order_id")) {
                                                    orderIdText.setText(processRecordObj.getString("order_id"));
                                                    orderIdLayout.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                orderIdLayout.setVisibility(View.GONE);
                                            }
                                        } else {
                                            orderIdLayout.setVisibility(View.GONE);
                                        }

                                    } else {
                                        hasOutRecord = false;
                                        processRecordHideLayout.setVisibility(View.GONE);
                                        huanbangLayout.setVisibility(View.GONE);
                                        processRecordShowLayout.setVisibility(View.GONE);
                                        processRecordText.setText("未出库");
                                        processRecordText1.setText("未出库");
                                        orderIdLayout.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    // 出库记录解析失败时按未出库显示
                                    hasOutRecord = false;
                                    processRecordHideLayout.setVisibility(View.GONE);
                                    huanbangLayout.setVisibility(View.GONE);
                                    processRecordShowLayout.setVisibility(View.GONE);
                                    processRecordText.setText("未出库");
                                    processRecordText1.setText("未出库");
                                    orderIdLayout.setVisibility(View.GONE);
                                }
                            }
                            if (!json.isNull("build_name")) {
                                buildNameText.setText(json.getString("build_name"));
                            }
                            if (!json.isNull("build_time_text")) {
                                buildTimeText.setText(json.getString("build_time_text"));
                            }
                            // The reply's code replaces currentCode. This is how a scan of a
                            // different code turns this page into that code's page, and later
                            // reloads use the new value.
                            if (!json.isNull("code")) {
                                currentCode = json.getString("code");
                                codeText.setText(currentCode);
                            }
                            // All parent rows are hidden first so rows from a previously shown
                            // code do not linger; only rows that get a value below are shown
                            // again.
                            parentCodeLayout1.setVisibility(View.GONE);
                            parentCodeLayout2.setVisibility(View.GONE);
                            parentCodeLayout3.setVisibility(View.GONE);
                            // Without auxiliary_units none of the unit-specific views are changed.
                            if (!json.isNull("auxiliary_units")) {
                                auxiliaryUnits = json.getJSONArray("auxiliary_units");
                                unitIndex = 0;
                                if (!json.isNull("unit_index")) {
                                    unitIndex = json.getInt("unit_index");
                                }
                                // Lowest unit: there are no children to pack, so the child list is
                                // cleared and the parent section is expanded. Up to three parents
                                // are shown, taken from units 1, 2 and 3.
                                if (unitIndex == 0) {
                                    zhankaiLayout.setVisibility(View.VISIBLE);
                                    zhankaiRelative.setVisibility(View.GONE);
                                    processRecordHideLayout.setVisibility(View.GONE);
                                    huanbangLayout.setVisibility(View.GONE);
                                    childListTitleLayout.setVisibility(View.GONE);
                                    listLayout.removeAllViews();
                                    // Each parent field name is built from the unit's id, so a
                                    // unit with id 7 is read from parent_code_7. Row 1 shows unit
                                    // 1, row 2 unit 2 and row 3 unit 3.
                                    if (auxiliaryUnits.length() > 1) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(1);
                                        String key = aux.getString("id");
                                        if (!json.isNull("parent_code_" + key)) {
                                            String code = json.getString("parent_code_" + key);
                                            if (!TextUtils.isEmpty(code)) {
                                                parentCodeLayout1.setVisibility(View.VISIBLE);
                                                parentCodeTitle1.setText(MessageFormat.format("关联{0}码：", aux.getString("name")));
                                                parentCodeValue1.setText(code);
                                            }
                                        }
                                    }
                                    if (auxiliaryUnits.length() > 2) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(2);
                                        String key = aux.getString("id");
                                        if (!json.isNull("parent_code_" + key)) {
                                            String code = json.getString("parent_code_" + key);
                                            if (!TextUtils.isEmpty(code)) {
                                                parentCodeLayout2.setVisibility(View.VISIBLE);
                                                parentCodeTitle2.setText(MessageFormat.format("关联{0}码：", aux.getString("name")));
                                                parentCodeValue2.setText(code);
                                            }
                                        }
                                    }
                                    if (auxiliaryUnits.length() > 3) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(3);
                                        String key = aux.getString("id");
                                        if (!json.isNull("parent_code_" + key)) {
                                            String code = json.getString("parent_code_" + key);
                                            if (!TextUtils.isEmpty(code)) {
                                                parentCodeLayout3.setVisibility(View.VISIBLE);
                                                parentCodeTitle3.setText(MessageFormat.format("关联{0}码：", aux.getString("name")));
                                                parentCodeValue3.setText(code);
                                            }
                                        }
                                    }
                                } else {
                                    // Higher unit: the parent section starts collapsed behind its
                                    // expand toggle and the child list title is shown. Only units
                                    // 2 and 3 are checked for parents here, into rows 2 and 3.
                                    shouqiRelative.setVisibility(View.GONE);
                                    zhankaiLayout.setVisibility(View.GONE);
                                    zhankaiRelative.setVisibility(View.VISIBLE);
                                    processRecordHideLayout.setVisibility(View.GONE);
                                    huanbangLayout.setVisibility(View.GONE);
                                    childListTitleLayout.setVisibility(View.VISIBLE);
                                    String unitName = "";
                                    // The ratio is this unit's translated value divided by that of
                                    // the unit below, with a missing value counting as 1. With 24
                                    // here and 6 below, conversionRatio is 4 and the label reads
                                    // (参考4 followed by the lower name, a slash and this unit's
                                    // name). unitIndex is above 0 in this branch, so unitIndex - 1
                                    // is a valid index.
                                    if (auxiliaryUnits.length() > unitIndex) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(unitIndex);
                                        JSONObject auxP = auxiliaryUnits.getJSONObject(unitIndex - 1);
                                        double value = 1, valueP = 1;
                                        if (!aux.isNull("translated")) {
                                            value = aux.getDouble("translated");
                                        }
                                        if (!auxP.isNull("translated")) {
                                            valueP = auxP.getDouble("translated");
                                        }
                                        conversionRatio = value / valueP;
                                        String cankaoText = "(参考" + AndroidUtil.formatDouble(conversionRatio);

                                        if (!auxP.isNull("name")) {
                                            // unitName is the lower unit's name; it also labels
                                            // the child count below.
                                            unitName = auxP.getString("name");
                                            cankaoText += unitName;
                                        }
                                        if (!aux.isNull("name")) {
                                            cankaoText += "/" + aux.getString("name") + ")";
                                        }
                                        referenceText.setText(cankaoText);
                                    }
                                    if (auxiliaryUnits.length() > 2) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(2);
                                        String key = aux.getString("id");
                                        if (!json.isNull("parent_code_" + key)) {
                                            String code = json.getString("parent_code_" + key);
                                            if (!TextUtils.isEmpty(code)) {
                                                parentCodeLayout2.setVisibility(View.VISIBLE);
                                                parentCodeTitle2.setText(MessageFormat.format("关联{0}码：", aux.getString("name")));
                                                parentCodeValue2.setText(code);
                                            }
                                        }
                                    }
                                    if (auxiliaryUnits.length() > 3) {
                                        JSONObject aux = auxiliaryUnits.getJSONObject(3);
                                        String key = aux.getString("id");
                                        if (!json.isNull("parent_code_" + key)) {
                                            String code = json.getString("parent_code_" + key);
                                            if (!TextUtils.isEmpty(code)) {
                                                parentCodeLayout3.setVisibility(View.VISIBLE);
                                                parentCodeTitle3.setText(MessageFormat.format("关联{0}码：", aux.getString("name")));
                                                parentCodeValue3.setText(code);
                                            }
                                        }
                                    }
                                    // With 3 children and lower unit name N the count label shows
                                    // 3N. Errors while reading the list are ignored, so the page
                                    // keeps whatever was already drawn.
                                    if (!json.isNull("child_list")) {
                                        try {
                                            JSONArray childArray = json.getJSONArray("child_list");
                                            childListSizeText.setText(MessageFormat.format("{0}{1}", String.valueOf(childArray.length()), unitName));
                                            showPackagingList(childArray, conversionRatio);
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            }
                            // The goods title is the name, then -sku, then [number], each added
                            // only when present; G, S and N give G-S [N].
                            String goodsName = "";
                            if (!json.isNull("goods_name")) {
                                goodsName = "" + json.getString("goods_name");
                            }
                            if (!json.isNull("sku_name")) {
                                String sku_name = json.getString("sku_name");
                                if (!TextUtils.isEmpty(sku_name)) {
                                    goodsName = goodsName + "-" + sku_name;
                                }
                            }
                            if (!json.isNull("goods_number")) {
                                String goods_number = json.getString("goods_number");
                                if (!TextUtils.isEmpty(goods_number)) {
                                    goodsName = goodsName + " [" + goods_number + "]";
                                }
                            }
                            goodsNameText.setText(goodsName);
                            // goods_units_name labels both the code row and the info title.
                            // searchCode and the rebind title later read this label back from
                            // goodsUnitsText.
                            if (!json.isNull("goods_units_name")) {
                                goodsUnitsText.setText(MessageFormat.format("{0}码：", json.getString("goods_units_name")));
                                viewInfoText.setText(MessageFormat.format("查看{0}信息", json.getString("goods_units_name")));
                            }
                            if (!json.isNull("production_date_text"))
                                productionDateText.setText(json.getString("production_date_text"));
                            // Returning here skips the finish() below, which is reached only on
                            // errors.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(QueryAntiFakeCodeActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SoundPlayer.getInstance().play(1);
                        Toast.makeText(QueryAntiFakeCodeActivity.this, httpResult.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    QueryAntiFakeCodeActivity.this.finish();
                    break;
                // Reply to a check of a scanned child code. Result 200 goes on to
                // confirmAddChildCode with tag 2 and keeps the progress popup open for that
                // request; every other outcome closes it.
                case 1:
                    HttpResult httpResult1 = (HttpResult) msg.getData().getSerializable("result");
                    //校验防伪码
                    if (httpResult1.isSuccess()) {
                        JSONObject json1 = httpResult1.getJson();
                        try {
                            json1 = json1.getJSONObject("datas");
                            JSONArray codeList = json1.getJSONArray("code_list");
                            // Only the first code_list entry is read, and its result string
                            // decides the branch.
                            final JSONObject listObj = codeList.getJSONObject(0);
                            String result = listObj.getString("result");
                            if ("200".equalsIgnoreCase(result)) {
                                //请求正式添加
                                new ErpApi(QueryAntiFakeCodeActivity.this, handler, 2).confirmAddChildCode(currentId, listObj.getString("code"));

                            } else {
                                if (progressHelper != null) {
                                    progressHelper.close();
                                }
                                // Result 110003 leads to the scanned code's own page. When no
                                // slots are left it opens at once; otherwise the operator confirms
                                // first, seeing packed over expected, such as (4/6) for 4 children
                                // in a unit of 6.
                                if ("110003".equalsIgnoreCase(result)) {
                                    if (surplusCount == 0) {
                                        start(QueryAntiFakeCodeActivity.this, listObj.getString("code"));
                                        QueryAntiFakeCodeActivity.this.finish();
                                    } else {
                                        SoundPlayer.getInstance().play(3);
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = new EditConfirmPopup(QueryAntiFakeCodeActivity.this, "包装未满(" + packagedCount + "/" + AndroidUtil.formatDouble(expectedUnits) + ")，是否继续下一个", "", new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                try {
                                                    start(QueryAntiFakeCodeActivity.this, listObj.getString("code"));
                                                    QueryAntiFakeCodeActivity.this.finish();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (progressHelper != null) {
                                        progressHelper.close();
                                    }
                                    SoundPlayer.getInstance().play(1);
                                    // Other results show the server's msg, or the raw list entry
                                    // when msg is missing.
                                    if (!listObj.isNull("msg")) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = new EditConfirmPopup(QueryAntiFakeCodeActivity.this, listObj.getString("msg"), "", true, null);
                                    } else {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = new EditConfirmPopup(QueryAntiFakeCodeActivity.this, "", "找不到该码：" + listObj.toString(), true, null);

                                    }
                                }
                            }

                        } catch (Exception e) {
                            if (progressHelper != null) {
                                progressHelper.close();
                            }
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(QueryAntiFakeCodeActivity.this, "找不到该码：" + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (progressHelper != null) {
                            progressHelper.close();
                        }
                        // A failed check plays sound 2 when the list has no free slots and sound 1
                        // otherwise.
                        if (surplusCount == 0) {
                            SoundPlayer.getInstance().play(2);
                        } else {
                            SoundPlayer.getInstance().play(1);
                        }

                        Toast.makeText(QueryAntiFakeCodeActivity.this, httpResult1.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Reply to confirmAddChildCode. On 200 the detail is fetched again with tag 0, so
                // the list and surplusCount are rebuilt from the server. surplusCount still holds
                // the value from before the add, so a value of 1 means this add filled the last
                // slot.
                case 2:
                    HttpResult httpResult2 = (HttpResult) msg.getData().getSerializable("result");
                    if (httpResult2.isSuccess()) {
                        JSONObject json2 = httpResult2.getJson();
                        try {
                            json2 = json2.getJSONObject("datas");
                            JSONArray codeList = json2.getJSONArray("code_list");
                            final JSONObject listObj = codeList.getJSONObject(0);
                            String result = listObj.getString("result");
                            if ("200".equalsIgnoreCase(result)) {
                                //剩余一个时播放提示音
                                if (surplusCount == 1) {
                                    SoundPlayer.getInstance().play(2);
                                }
                                //刷新list
                                new ErpApi(QueryAntiFakeCodeActivity.this, handler, 0).queryCodeDetail(currentCode);
                            } else {
                                if (progressHelper != null) {
                                    progressHelper.close();
                                }
                                SoundPlayer.getInstance().play(1);
                                if (!listObj.isNull("msg")) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    dialog = new EditConfirmPopup(QueryAntiFakeCodeActivity.this, listObj.getString("msg"), "", true, null);
                                } else {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    dialog = new EditConfirmPopup(QueryAntiFakeCodeActivity.this, "", "识别失败：" + listObj.toString(), true, null);
                                }
                            }
                        } catch (Exception e) {
                            if (progressHelper != null) {
                                progressHelper.close();
                            }
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(QueryAntiFakeCodeActivity.this, "识别失败：" + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (progressHelper != null) {
                            progressHelper.close();
                        }
                        SoundPlayer.getInstance().play(1);
                        Toast.makeText(QueryAntiFakeCodeActivity.this, httpResult2.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Removal reply. On success the progress popup is reopened for the reload of
                // currentCode, and the detail reply closes it.
                case 3:
                    if (progressHelper != null) {
                        progressHelper.close();
                    }
                    HttpResult httpResult3 = (HttpResult) msg.getData().getSerializable("result");
                    if (httpResult3.isSuccess()) {
                        Toast.makeText(QueryAntiFakeCodeActivity.this, "移出成功", Toast.LENGTH_SHORT).show();
                        if (progressHelper != null) {
                            progressHelper.show();
                        }
                        new ErpApi(QueryAntiFakeCodeActivity.this, handler, 0).queryCodeDetail(currentCode);
                    } else {
                        Toast.makeText(QueryAntiFakeCodeActivity.this, httpResult3.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Rebind reply. On success the overlay and the camera are closed, and the page
                // reloads pendingBindCode, which submitRebind chose before sending.
                case 4:
                    if (progressHelper != null) {
                        progressHelper.close();
                    }
                    HttpResult httpResult4 = (HttpResult) msg.getData().getSerializable("result");
                    if (httpResult4.isSuccess()) {
                        Toast.makeText(QueryAntiFakeCodeActivity.this, "替换成功", Toast.LENGTH_SHORT).show();
                        hideHuanbang();
                        closeCamera();
                        if (progressHelper != null) {
                            progressHelper.show();
                        }
                        new ErpApi(QueryAntiFakeCodeActivity.this, handler, 0).queryCodeDetail(pendingBindCode);
                    } else {
                        Toast.makeText(QueryAntiFakeCodeActivity.this, httpResult4.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * 显示包装列表
     *
     * @param codeItems       要打包的子元素
     * @param conversionRatio 转换比例
     */
    private void showPackagingList(JSONArray codeItems, double conversionRatio) {
        // Builds rows of two numbered slots. The first codeItems.length() slots get the child
        // codes in order and the rest keep the layout's blank look. The slot count is
        // conversionRatio, raised to the child count when there are more children, and
        // surplusCount is the number of slots left empty.
        listLayout.removeAllViews();
        packagedCount = codeItems.length();
        expectedUnits = conversionRatio;
        double unitBoxCount = conversionRatio;
        if (codeItems.length() > unitBoxCount) {
            unitBoxCount = codeItems.length();
        }
        // With ratio 6 and 4 children: packagedCount 4, 6 slots, surplusCount 2. With ratio 5 and
        // 7 children: 7 slots, surplusCount 0. A fractional ratio leaves a fractional surplus; 2.5
        // with 1 child leaves 1.5.
        surplusCount = unitBoxCount - codeItems.length();
        // i counts slots and is advanced inside the body, once or twice per row, so each inflated
        // view holds the next one or two slots. The bound is a double, so a ratio of 2.5 draws
        // three slots: i goes 0 to 2 in the first row and 2 to 3 in the second. A ratio of 0 with
        // no children draws nothing.
        for (int i = 0; i < unitBoxCount; ) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.item_product_packaging_two, null);
            TextView textView = view.findViewById(IdResources.num_tv);
            textView.setText(String.valueOf(++i));
            // After ++i the slot number is i, so its child sits at index i - 1.
            if (codeItems.length() > i - 1) {
                try {
                    TextView codeView = view.findViewById(IdResources.code_tv);
                    textView.setBackgroundResource(ResourceIds.green_fwm);
                    view.findViewById(IdResources.bg_rl).setBackgroundColor(getResources().getColor(ResourceIds.color_white));
                    JSONObject item = codeItems.getJSONObject(i - 1);
                    codeView.setText(item.getString("code"));
                    codeView.setTextColor(getResources().getColor(ResourceIds.color_black));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the left slot was the last one, the right half is hidden; slot 7 of 7, for
            // example, sits alone in the fourth row.
            if (i >= unitBoxCount) {
                view.findViewById(IdResources.bg_rl1).setVisibility(View.INVISIBLE);
            } else {
                textView = view.findViewById(IdResources.num_tv1);
                textView.setText(String.valueOf(++i));
                if (codeItems.length() > i - 1) {
                    try {
                        TextView codeView = view.findViewById(IdResources.code_tv1);
                        textView.setBackgroundResource(ResourceIds.green_fwm);
                        view.findViewById(IdResources.bg_rl1).setBackgroundColor(getResources().getColor(ResourceIds.color_white));
                        JSONObject item = codeItems.getJSONObject(i - 1);
                        codeView.setText(item.getString("code"));
                        codeView.setTextColor(getResources().getColor(ResourceIds.color_black));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            listLayout.addView(view);
        }
    }

    /**
     * Sends the rebind request for rebindCode with the given code and decides what to reload
     * afterwards. The overlay title contains currentCode when the overlay was opened from this
     * page's rebind button, so the new code becomes the page to reload; otherwise currentCode is
     * kept. Tag 4 routes the reply to the rebind branch of handler.
     */
    private void submitRebind(String code) {
        if (progressHelper != null) {
            progressHelper.show();
        }
        //判断是新码还是旧码
        if (huanbangTitleText.getText().toString().contains(currentCode)) {//替换新码
            pendingBindCode = code;
        } else {//替换旧码
            pendingBindCode = currentCode;
        }
        new ErpApi(QueryAntiFakeCodeActivity.this, QueryAntiFakeCodeActivity.this.handler, 4).modifyCode(rebindCode, code);
    }

    /**
     * 判断是否有拍照权限
     */
    private boolean hasCameraPermission() {
        // Checks the camera permission for this process or its caller; toggleCamera and initCamera
        // show the settings dialog when it is missing.
        return PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(Manifest.permission.CAMERA);
    }

    /**
     * Switches scanning on or off from the scan buttons. The scroll view's top margin moves
     * between c45dp and c200dp to make room for the preview above it. The closing half does the
     * same steps as closeCamera.
     */
    private void toggleCamera() {
        if (cameraOpen) {//关闭摄像头
            scanTypeText.setText("打开摄像头");
            cameraOpen = false;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
            scrollView.setLayoutParams(params);
            if (decoder != null) {
                decoder.quitSynchronously();
                decoder = null;
            }
            CameraManager.get().closeDriver();
        } else {//开启摄像头
            // Without permission nothing changes except that the settings dialog opens, and that
            // dialog closes the screen once confirmed.
            if (!hasCameraPermission()) {
                showPermissionDialog();
                return;
            }
            scanTypeText.setText("关闭摄像头");
            cameraOpen = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(R.dimen.c200dp);
            scrollView.setLayoutParams(params);
            openCamera();
        }
    }

    /**
     * Turns scanning off whatever the current state is; used by the close button, after a
     * successful rebind and when the driver fails to open. The decoder is stopped before the
     * driver is closed.
     */
    private void closeCamera() {
        scanTypeText.setText("打开摄像头");
        cameraOpen = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
        scrollView.setLayoutParams(params);
        if (decoder != null) {
            decoder.quitSynchronously();
            decoder = null;
        }
        CameraManager.get().closeDriver();
    }

    private void hideHuanbang() {
        huanbangLayoutRoot.setVisibility(View.GONE);
    }

    /**
     * Prepares the preview and starts the camera if a surface is already known. The first call
     * initialises CameraManager and finds the preview view. With a saved surface the driver starts
     * at once; otherwise the activity registers for surface callbacks, and surfaceCreated either
     * starts the camera or saves the surface for the next call.
     */
    private void openCamera() {
        if (previewView == null) {
            CameraManager.init(getApplicationContext());

            previewView = findViewById(IdResources.preview_view);
        }
        SurfaceHolder surfaceHolder = pendingSurfaceHolder;
        if (surfaceHolder != null) {
            initCamera(surfaceHolder);
        } else {
            SurfaceHolder surfaceHolder1 = previewView.getHolder();
            surfaceHolder1.addCallback(this);
            // Camera previews on older platform versions need the push-buffers surface type; newer
            // versions ignore it.
            surfaceHolder1.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;
    }

    /**
     * 按钮监听事件
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // Both the back button and the confirm button simply close the screen.
        if (v.getId() == IdResources.back_bt) {//返回
            finish();
        } else if (v.getId() == IdResources.sure_rl) {//确定
            finish();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //换绑弹层
        huanbangLayoutRoot = findViewById(IdResources.huanbang_parent_view_cl);
        // Tapping the overlay root closes the rebind overlay.
        huanbangLayoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHuanbang();
            }
        });
        //换绑页
        huanbangTitleText = findViewById(IdResources.huanbang_title_tv);
        huanbangInputEdit = findViewById(IdResources.huanbang_input_et);
        // The rebind input, like the manual input box, becomes focusable only after a tap.
        huanbangInputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                huanbangInputEdit.setFocusableInTouchMode(true);
                huanbangInputEdit.setFocusable(true);
                huanbangInputEdit.requestFocus();
            }
        });
        scanRl1Layout = findViewById(IdResources.scan_rl1);

        // scan_rl1 and scan_rl both toggle the camera.
        scanRl1Layout.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });
        huanbangCancelButton = findViewById(IdResources.huanbang_cancel_bt);
        huanbangCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHuanbang();
            }
        });
        huanbangOkButton = findViewById(IdResources.huanbang_ok_bt);
        // The ok button needs a non-empty code. Scans reach submitRebind directly from
        // onScanResult and the receivers.
        huanbangOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(huanbangInputEdit.getText().toString())) {
                    Toast.makeText(QueryAntiFakeCodeActivity.this, "换绑请输入或扫描新码", Toast.LENGTH_SHORT).show();
                } else {
                    submitRebind(huanbangInputEdit.getText().toString());
                }
            }
        });
        viewInfoText = findViewById(IdResources.title);
        zhankaiLayout = findViewById(IdResources.zhankai_ll);
        zhankaiRelative = findViewById(IdResources.zhankai_rl);
        // Expanding shows the parent section and swaps the expand toggle for the collapse toggle;
        // the collapse handler below reverses both steps.
        zhankaiRelative.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                zhankaiLayout.setVisibility(View.VISIBLE);
                zhankaiRelative.setVisibility(View.GONE);
                shouqiRelative.setVisibility(View.VISIBLE);
            }
        });
        shouqiRelative = findViewById(IdResources.shouqi_rl);
        shouqiRelative.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                shouqiRelative.setVisibility(View.GONE);
                zhankaiRelative.setVisibility(View.VISIBLE);
                zhankaiLayout.setVisibility(View.GONE);
            }
        });
        buildNameText = findViewById(IdResources.build_name);
        buildTimeText = findViewById(IdResources.build_time_text);
        processRecordText = findViewById(IdResources.process_record);
        processRecordText1 = findViewById(IdResources.process_record1);
        huanbangLayout = findViewById(IdResources.huanbang_rl);
        huanbangText = findViewById(IdResources.huanbang_tv);
        // Opening the overlay from this page sets rebindCode to the current id and puts the unit
        // label and currentCode in the title, which submitRebind checks later.
        huanbangText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebindCode = currentId;
                huanbangTitleText.setText(MessageFormat.format("原{0}{1}", goodsUnitsText.getText().toString(), currentCode));
                showHuanbang();
            }
        });

        processRecordShowLayout = findViewById(IdResources.process_record_1_show);
        processRecordHideLayout = findViewById(IdResources.process_record_1_hide);

        processOrderSnText = findViewById(IdResources.process_order_sn);
        processOrderTimeText = findViewById(IdResources.process_order_time_text);
        memberNameText = findViewById(IdResources.member_name_member_nickname);
        orderIdLayout = findViewById(IdResources.order_id_rl);
        orderIdText = findViewById(IdResources.order_id);

        parentCodeLayout1 = findViewById(IdResources.parent_code_rl1);
        parentCodeLayout2 = findViewById(IdResources.parent_code_rl2);
        RelativeLayout parentCreateNameLayout = findViewById(IdResources.parent_create_name_rl);
        TextView parentCreateNameText = findViewById(IdResources.parent_create_name);
        RelativeLayout parentCreateTimeLayout = findViewById(IdResources.parent_create_time_text_rl);
        TextView parentCreateTimeText = findViewById(IdResources.parent_create_time_text);
        parentCodeLayout3 = findViewById(IdResources.parent_code_rl3);
        parentCodeTitle1 = findViewById(IdResources.parent_code_title1);
        parentCodeTitle2 = findViewById(IdResources.parent_code_title2);
        parentCodeTitle3 = findViewById(IdResources.parent_code_title3);
        parentCodeValue1 = findViewById(IdResources.parent_code_value1);
        parentCodeValue2 = findViewById(IdResources.parent_code_value2);
        parentCodeValue3 = findViewById(IdResources.parent_code_value3);

        childListTitleLayout = findViewById(IdResources.child_list_title);
        inputEditText = findViewById(IdResources.input_et);
        // Focus is enabled only on tap; the add button turns focusability off again when it
        // submits.
        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.setFocusableInTouchMode(true);
                inputEditText.setFocusable(true);
                inputEditText.requestFocus();
            }
        });
        TextView addTextView = findViewById(IdResources.add_tv);
        addTextView.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                if (inputEditText != null) {
                    try {
                        // Focusability is turned off before the keyboard is hidden; the tap
                        // listener above turns it back on.
                        inputEditText.setFocusableInTouchMode(false);
                        inputEditText.setFocusable(false);
                        //隐藏软件盘
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);//强制隐藏键盘
                        // Empty input shows a hint instead of sending a request; searchCode clears
                        // the box when it runs.
                        if (!TextUtils.isEmpty(inputEditText.getText().toString())) {
                            //查询防伪码
                            searchCode(inputEditText.getText().toString());
                        } else {
                            Toast.makeText(QueryAntiFakeCodeActivity.this, "请点击输入框，手动输入", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        codeText = findViewById(IdResources.code_tv);
        goodsNameText = findViewById(IdResources.goods_name_tv);
        goodsUnitsText = findViewById(IdResources.goods_units_name);
        productionDateText = findViewById(IdResources.production_date_text);
        referenceText = findViewById(IdResources.cankao_tv);
        childListSizeText = findViewById(IdResources.child_list_size);
        showCodeText = findViewById(IdResources.show_code_tv);
        listLayout = findViewById(IdResources.list_ll);
        //返回按钮
        backButtonLayout = findViewById(IdResources.back_bt);
        backButtonLayout.setOnClickListener(this);
        scrollView = findViewById(IdResources.scrollView);
        //关闭摄像头
        RelativeLayout closeCameraRelative = findViewById(IdResources.close_camera_rl);
        closeCameraRelative.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                closeCamera();
            }
        });
        RelativeLayout scanRelative = findViewById(IdResources.scan_rl);
        scanTypeText = findViewById(IdResources.scan_type_tv);
        scanRelative.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });
    }

    private void showHuanbang() {
        huanbangLayoutRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Called for each camera decode. An empty text restarts the decoder at once. Otherwise the
     * code goes to submitRebind while the rebind overlay is open, or to the display and
     * searchCode, and then the decoder is either restarted 2000 ms later, if the camera is still
     * on, or torn down.
     */
    @Override
    public void onScanResult(final Result rawResult, Bitmap barcode) {
        final String resultString = rawResult.getText();
        final String formatString = rawResult.getBarcodeFormat().toString();
        if (resultString.equals("")) {
            Toast.makeText(QueryAntiFakeCodeActivity.this, "扫描结果为空", Toast.LENGTH_SHORT).show();
            showCodeText.setText("");
            if (decoder != null) {
                decoder.quitSynchronously();
            }
            decoder = new CaptureHandler(QueryAntiFakeCodeActivity.this, decodeFormats, characterSet);
        } else {
            if (huanbangLayoutRoot.getVisibility() == View.VISIBLE) {
                submitRebind(resultString);
            } else {
                showCodeText.setText(resultString);
                searchCode(resultString);
            }


            if (cameraOpen) {
                // The Runnable rechecks cameraOpen and resumed, because either can change during
                // the two-second wait.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!cameraOpen || !resumed) {
                            return;
                        }
                        if (decoder != null) {
                            decoder.quitSynchronously();
                        }
                        decoder = new CaptureHandler(QueryAntiFakeCodeActivity.this, decodeFormats, characterSet);
                    }
                }, 2000);
            } else {
                // Camera already switched off: this mirrors closeCamera but leaves the button
                // label and cameraOpen alone.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
                scrollView.setLayoutParams(params);
                if (decoder != null) {
                    decoder.quitSynchronously();
                    decoder = null;
                }
                CameraManager.get().closeDriver();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {

    }

    /**
     * The first creation starts the camera if scanning is already on; otherwise the surface is
     * kept for a later openCamera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!surfaceReady) {
            surfaceReady = true;
            if (cameraOpen) {
                initCamera(holder);
            } else {
                pendingSurfaceHolder = holder;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The kept surface stays in pendingSurfaceHolder; only the ready flag is cleared, so the
        // next surfaceCreated is handled again.
        surfaceReady = false;
    }


    /**
     * Decoder that the camera scanning posts to; null while the camera is off or the screen is
     * paused.
     */
    @Override
    public Handler getHandler() {
        return decoder;
    }

    /**
     * Opens the camera driver on the given surface and creates a decoder if none exists.
     * IOException and RuntimeException from openDriver are reported the same way and undone with
     * closeCamera, so the button label and margin return to the closed state.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (!hasCameraPermission()) {
            showPermissionDialog();
            return;
        }
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            Toast.makeText(QueryAntiFakeCodeActivity.this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
            closeCamera();
            return;
        } catch (RuntimeException e) {
            Toast.makeText(QueryAntiFakeCodeActivity.this, "摄像头打开失败", Toast.LENGTH_SHORT).show();
            closeCamera();
            return;
        }
        showCodeText.setText("");
        if (decoder == null) {
            decoder = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    //扫描方法
    void searchCode(String code) {
        // Looks up a scanned or typed code. The input box is cleared first. A code equal to
        // currentCode, ignoring case, only gets a toast. Any other code is fetched with tag 0, so
        // its reply replaces this page's contents in place instead of opening a new screen.
        if (inputEditText != null) {
            inputEditText.setText("");
        }
        if (code.equalsIgnoreCase(currentCode)) {
            Toast.makeText(QueryAntiFakeCodeActivity.this, "目前扫描的是本页面的" + goodsUnitsText.getText().toString() + code, Toast.LENGTH_LONG).show();
            return;
        }
        if (progressHelper != null) {
            progressHelper.show();
        }
        new ErpApi(QueryAntiFakeCodeActivity.this, handler, 0).queryCodeDetail(code);
    }

    /***************  PDA类 ***************/

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        // Receives scans broadcast under android.intent.ACTION_DECODE_DATA, with the text in
        // barcode_string.
        @Override
        public void onReceive(Context context, Intent intent) {
            //此处为扫描事件
            if (!resumed) {
                return;
            }
            // Scans are ignored while the screen is paused and whenever DeviceUtils reports a
            // rapid repeat.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String scanCode = intent.getStringExtra("barcode_string");
            if (scanCode == null) {
                return;
            }

            // The text is cut at the first { and then at the first line break, so ABC{x} and
            // ABC\r\n both become ABC, and only the first line of a multi-line scan is used.
            if (scanCode.contains("{"))
                scanCode = scanCode.substring(0, scanCode.indexOf("{"));
            if (scanCode.contains("\r\n"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\r\n"));
            if (scanCode.contains("\r"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\r"));
            if (scanCode.contains("\n"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\n"));
            // While the rebind overlay is open the scan becomes the new code; otherwise it is
            // looked up.
            if (huanbangLayoutRoot.getVisibility() == View.VISIBLE) {
                submitRebind(scanCode);
            } else {
                searchCode(scanCode);
            }
        }
    };

    private ScanResultReceiver scanResultReceiverInstance;

    /**
     * 内置应用回应广播接收器
     */
    class ScanResultReceiver extends BroadcastReceiver {
        /**
         * Same handling as scanReceiver, for the com.qs.scancode and com.scancode.resault actions.
         * The text is read from data, falling back to code, and an empty value is reported with a
         * toast instead of being dropped silently.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //此处为扫描事件
            if (!resumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            // The data extra wins when both extras are set.
            String scanCode = intent.getStringExtra("data");
            if (TextUtils.isEmpty(scanCode)) {
                scanCode = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(scanCode)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (scanCode.contains("{"))
                scanCode = scanCode.substring(0, scanCode.indexOf("{"));
            if (scanCode.contains("\r\n"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\r\n"));
            if (scanCode.contains("\r"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\r"));
            if (scanCode.contains("\n"))
                scanCode = scanCode.substring(0, scanCode.indexOf("\n"));
            if (huanbangLayoutRoot.getVisibility() == View.VISIBLE) {
                submitRebind(scanCode);
            } else {
                searchCode(scanCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceReady = false;
        setContentView(R.layout.activity_anti_fake_code);
        // The starting code comes from the main_code extra that start puts in the Intent.
        currentCode = getIntent().getStringExtra("main_code");

        // Views must exist before the receivers and the first request, because every reply and
        // scan writes to them.
        initViews();
        // Shared progress popup that searchCode, submitRebind and the reload branches show and the
        // reply branches close.
        progressHelper = new WaitingPopup(this);
        scanResultReceiverInstance = new ScanResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        // Both actions are registered on the same receiver object. RECEIVER_EXPORTED lets
        // broadcasts sent by other apps, such as a scanner service, reach it.
        registerReceiver(scanResultReceiverInstance, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.scancode.resault");
        registerReceiver(scanResultReceiverInstance, filter1, Context.RECEIVER_EXPORTED);

        //PDA绑定扫描事件
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(scanReceiver, filter2, Context.RECEIVER_EXPORTED);

        // The camera starts off. openCamera here only prepares the preview surface, and the scan
        // buttons start the camera later.
        cameraOpen = false;
        openCamera();
        //请求数据
        new ErpApi(QueryAntiFakeCodeActivity.this, handler, 0).queryCodeDetail(currentCode);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (codeItems != null) {
            codeItems = null;
        }
        // One unregister call removes every registration of a receiver, so the receiver that was
        // registered for two actions needs only one call.
        unregisterReceiver(scanResultReceiverInstance);
        unregisterReceiver(scanReceiver);
    }

    @Override
    protected void onPause() {
        // Stops decoding and closes the camera driver but leaves cameraOpen as it is. Setting
        // resumed to false makes the receivers and the delayed decoder restart ignore input until
        // onResume.
        super.onPause();
        if (decoder != null) {
            decoder.quitSynchronously();
            decoder = null;
        }

        if (previewView != null) {
            CameraManager.get().closeDriver();
        }

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans from the receivers and the delayed decoder restart are accepted again from here
        // on.
        resumed = true;
    }

    public void showPermissionDialog() {
        // Explains that the camera permission is missing. On confirmation it tries a
        // vendor-specific permission editor for this app's uid, falls back to the standard
        // app-details settings page if that activity cannot be started, and closes the screen
        // either way.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, "没有权限通知", 1);
        confirmDialog.setMessage("拍照和录像权限被禁用，请检查权限设置");
        confirmDialog.setTitle("");
        confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                confirmDialog.dismiss();
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
                intent.putExtra("extra_package_uid", packageInfo.applicationInfo.uid);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    startActivity(intent1);
                }
                QueryAntiFakeCodeActivity.this.finish();
            }
        }, "确定");
        confirmDialog.show();
    }
}
