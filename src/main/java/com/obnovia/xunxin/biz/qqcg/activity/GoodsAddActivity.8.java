package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.db.dao.GoodsDao;
import app.model2.Goods;
import app.model2.GoodsCategory;
import app.model2.GoodsSpec2;
import app.model2.ItemGroup;
import app.model2.KeyValuePair;
import app.broadcast.StorePrefs;
import app.net.result.TransferClient;
import app.lib.core.http.callback.UploadCallback2;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener {

    private Context context = null;

    private LinearLayout mainLayout;

    private EditText nameEdit;

    private EditText nameEdit2;

    private EditText descEdit;

    private EditText codeEdit2;

    private TextView returnPolicyText;

    private static boolean goodsSaved;

    private RelativeLayout imageLayout;

    private EditText barcodeInput;

    private RelativeLayout barcodeLayout;

    private EditText serviceEdit;

    private EditText extraEdit;

    private EditText linkEdit;

    private GoodsAddHandler handler = new GoodsAddHandler(this);

    private boolean isEditing;

    private boolean dirty = false; // 输入框获得焦点后置为 true，返回时提示

    private int loadCount = 0;

    private Goods goodsModel = null;

    private LinearLayout primaryImageLayout;

    private LinearLayout extraSpecRow;

    private RelativeLayout deleteButton;

    private RelativeLayout playButton;

    private MediaRecorder recorder = null;

    private MediaPlayer player = null;

    private Chronometer recordTimer;

    private ImageView audioIcon;

    private TextView emptyStateText;

    private TextView addCategoryText;

    private RelativeLayout activePanel = null;

    private KeyValuePair selectedCategory = new KeyValuePair();

    private boolean isPromoteEnabled;

    private GoodsCategory rootCategory = null;

    private RelativeLayout categoryListPanel;

    private List<GoodsCategory> categoryItems;

    private GoodsTypeAdapter categoryAdapter;

    private View loadingView; // 加载视图

    private ListView categoryListView;

    private RelativeLayout categoryPickerLayout;

    private String recordFilePath = null;

    private SharedPreferences prefs;

    private ImageView expandIcon;

    private TextView categoryNameText;

    private View categoryMask;

    private boolean isSaving;

    private String audioPath;

    private String lastFilterValue;

    private String filterTag;

    private RelativeLayout specDetailLayout2;

    private TextView addSpecItemText;

    private EditText costEdit;

    private EditText costEdit2;

    private int selectedPosition;

    private SpecGridAdapter specGridAdapter;

    private ConfirmDialog dialog = null;

    /**
     * Prices in the range are always formatted with two decimals.
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");

    private List<ItemGroup> specGroups = new ArrayList<>();

    private List<GoodsSpec2> goodsSpecs = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // The flag is static, so it is shared across instances and reset here.
        goodsSaved = false;

        // Pending handler messages 1 to 4 are dropped so none arrive after the activity is gone.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);

        releaseRecorder();
        // 不以 h/H 开头的为本地图片，退出时删除
        if (goodsModel.extraImageUrls != null && goodsModel.extraImageUrls.size() > 0) {
            for (int i = 0; i < goodsModel.extraImageUrls.size(); i++) {
                String path = goodsModel.extraImageUrls.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) != 'h' && path.charAt(0) != 'H') {
                        ImageCompressor.deleteFile(path);
                    }
                }
            }
        } else if (goodsModel.goodsFigureUrls != null && goodsModel.goodsFigureUrls.size() > 0) {
            for (int i = 0; i < goodsModel.goodsFigureUrls.size(); i++) {
                String path = goodsModel.goodsFigureUrls.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) != 'h' && path.charAt(0) != 'H') {
                        ImageCompressor.deleteFile(path);
                    }
                }
            }
        } else if (goodsModel.goodsImageUrls != null && goodsModel.goodsImageUrls.size() > 0) {
            for (int i = 0; i < goodsModel.goodsImageUrls.size(); i++) {
                String path = goodsModel.goodsImageUrls.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) != 'h' && path.charAt(0) != 'H') {
                        ImageCompressor.deleteFile(path);
                    }
                }
            }
        }
        // The staged recording is removed when leaving the screen.
        File audio = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "goodsstaging.amr");
        if (audio.exists()) {
            audio.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus gained or lost on any listed field marks the form as changed, since hasFocus is
        // not checked.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with the category list open only closes the list.
            if (categoryListPanel.getVisibility() == View.VISIBLE) {
                hideLayout();
                return false;
            } else {
                // Unsaved input asks for confirmation before leaving.
                if (dirty) {
                    confirmDiscard();
                } else {
                    finish();
                }
                return super.onKeyDown(keyCode, event);
            }

        } else {
            // Keys other than back are reported as not handled here.
            return false;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped and the dialog dismissed when the screen goes to the background.
        if (player != null) {
            player.stop();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        if (returnPolicyText != null) {
            // Shows "斤" or "公斤" by weightUnit when goodsUnit is 1, otherwise "否".
            returnPolicyText.setText(goodsModel.goodsUnit == 1 ? goodsModel.weightUnit == 1 ? "斤" : "公斤"
                    : "否");
        }
        // 树形分类
        rootCategory = new GoodsCategory();
        rootCategory.memberId = 0;
        rootCategory.memberParentId = -1;
        rootCategory.depth = 0;
        rootCategory.children = new ArrayList<GoodsCategory>();
        rootCategory.name = "Root";
        loadCategoryTree(rootCategory);

        // 分类列表
        categoryItems = new ArrayList<GoodsCategory>();
        // The list shown is the root's children; the empty list created above is discarded.
        categoryItems = rootCategory.children;

        // Spec paths are only built after the first load.
        if (loadCount > 0) {
            buildSpecPaths(categoryItems, "", "");
        }
        // 商品分类
        if (!selectedCategory.key.toString().equals("")) {
            categoryNameText.setText(selectedCategory.key.toString());
        } else {
            categoryNameText.setText("");
        }
        if ((null != categoryItems) && (categoryItems.size() > 0)) {
            categoryListView.setVisibility(View.VISIBLE);
            emptyStateText.setVisibility(View.GONE);
            addCategoryText.setVisibility(View.GONE);

            categoryAdapter = new GoodsTypeAdapter(this, categoryItems);
            categoryListView.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    categoryNameText.setText(categoryAdapter.getItemName(position));
                    categoryListPanel.setVisibility(View.GONE);
                    categoryMask.setVisibility(View.GONE);
                    selectedCategory = categoryAdapter.items.get(position);

                }
            });
        } else {
            emptyStateText.setVisibility(View.VISIBLE);
            addCategoryText.setVisibility(View.VISIBLE);
            // With no categories, the user is sent to GoodsClassActivity to create one.
            addCategoryText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, GoodsClassActivity.class);
                    startActivity(intent);

                }
            });
        }

        fillFormFromGoods();

        refreshSpecView();

        // Children of primaryImageLayout are used if present, otherwise those of mainLayout; if
        // both are empty the loop does nothing.
        LinearLayout layout = new LinearLayout(this);
        if (primaryImageLayout.getChildCount() > 0) {
            layout = primaryImageLayout;
        } else {
            if (mainLayout.getChildCount() > 0) {
                layout = mainLayout;
            }
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View childAt = layout.getChildAt(i);
            if(null!=childAt){
                // The per-row stock field shows only when hzSaleCtrl is 1 and the store's pickup
                // sale type is "1".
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
        // Validation also copies the form into goodsModel; on failure the loading view is never
        // shown.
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
        goodsModel.specs = specGroups;
        goodsModel.options = goodsSpecs;

        File audio = new File(recordFilePath);
        if (isSaving) {
            // "00:00" means nothing was recorded, so the audio field is cleared instead of
            // uploaded.
            if (!recordTimer.getText().toString().equals("00:00")) {
                if (!audio.exists()) return;
                int sec = 0;
                String[] timeStr = recordTimer.getText().toString().split(":");
                // The timer text is mm:ss, so "01:05" gives 65 seconds. If either part is empty,
                // sec stays 0 and the recording counts as too short.
                if (!TextUtils.isEmpty(timeStr[0]) && !TextUtils.isEmpty(timeStr[1])) {
                    sec = Integer.valueOf(timeStr[0]) * 60 + Integer.valueOf(timeStr[1]);
                }
                // Recordings of 2 seconds or less are not uploaded and the user is asked to
                // re-record or delete.
                if (sec > 2) {
                    TransferClient.ensureDir().uploadImage(recordFilePath, new UploadCallback2() {

                        @Override
                        public void onSuccess(Object result) {
                            handleUploadResponse((String) result);
                        }

                        public void handleUploadResponse(final String s) {
                            try {
                                // The uploaded file's ori_url from "datas" replaces the local path
                                // that checkAndFillGoods put in goodsAudio.
                                JSONObject jsonObject = new JSONObject(s).getJSONObject("datas");
                                String ori_url = jsonObject.getString("ori_url");
                                goodsModel.goodsAudio = ori_url;
                                String url = jsonObject.getString("ori_url");
                                String[] split = url.split("/");
                                File f = new File(recordFilePath);
                                if (f.exists()) {
                                    // After upload, the local recording is renamed to the last
                                    // segment of ori_url plus ".temp", so "…/a1.amr" becomes the
                                    // music directory path plus "a1.amr.temp".
                                    f.renameTo(new File(
                                            getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                                                    + split[split.length - 1] + ".temp"));
                                }

                                // A new goods (goodsId 0) can only be added when promotion is
                                // enabled or filterTag is "all"; in every other case the model is
                                // sent as an update. The same rule is repeated for the
                                // no-recording and no-audio branches below.
                                if (isPromoteEnabled || (filterTag != null && filterTag.equalsIgnoreCase("all"))) {
                                    if (goodsModel.goodsId > 0) {
                                        GoodsApi api = new GoodsApi(context, handler, 1);
                                        api.updateGoods(goodsModel);
                                    } else {
                                        // A new goods is only added while the on-sale count is
                                        // below the store's goods total. The new goods is given a
                                        // sort one above the current maximum, e.g. max 7.0 gives
                                        // 8.0.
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
                                    api.updateGoods(goodsModel);
                                }

                                // The older audio file at audioPath is removed only after a
                                // successful upload response.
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

                if (isPromoteEnabled || (filterTag != null && filterTag.equalsIgnoreCase("all"))) {
                    if (goodsModel.goodsId > 0) {
                        GoodsApi api = new GoodsApi(context, handler, 1);
                        api.updateGoods(goodsModel);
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
                    api.updateGoods(goodsModel);
                }
            }

        } else {
            if (isPromoteEnabled || (filterTag != null && filterTag.equalsIgnoreCase("all"))) {
                if (goodsModel.goodsId > 0) {
                    GoodsApi api = new GoodsApi(context, handler, 1);
                    api.updateGoods(goodsModel);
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
                api.updateGoods(goodsModel);
            }
        }

    }

    protected boolean checkAndFillGoods() {
        // The text of nameEdit2 is required and is stored as goodsDesc.
        if (TextUtils.isEmpty(nameEdit2.getText().toString())) {
            Toast.makeText(context, "商品名称不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        goodsModel.goodsDesc = nameEdit2.getText().toString();
        goodsModel.keywords = codeEdit2.getText().toString();
        // With specs open, prices come from the spec rows. Only the visible detail layout goes
        // through collectSpecs(false), which can reject the input.
        if (goodsModel.specOpen == 1) {
            if (specDetailLayout2.getVisibility() == View.VISIBLE) {
                if (!collectSpecs(false)) return false;
            } else {
                collectSpecData();
            }
        } else {
            if (TextUtils.isEmpty(descEdit.getText().toString())) {
                Toast.makeText(context, "商品价格不能为空", Toast.LENGTH_SHORT).show();
                return false;
            }
            // The integer part may have at most 13 digits, e.g. "12345678901234.5" is rejected.
            if (descEdit.getText().toString().split("\\.")[0].length() > 13) {
                Toast.makeText(context, "商品价格超出限制", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (goodsModel.goodsId != 0) {
                Goods g = GoodsDao.getInstance().getGoodsById(goodsModel.goodsId);
                // When an existing goods is on promotion (goodsFlag not 1 and state above 0), the
                // new price must be above its promotion price.
                if (g.goodsFlag != 1 && g.state > 0
                        && Double.valueOf(descEdit.getText().toString()) <= g.promotion.promotePrice) {
                    Toast.makeText(context, "该商品正在促销，商品价格必须高于促销价" + g.promotion.promotePrice, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            goodsModel.goodsPrice = Double.valueOf(descEdit.getText().toString());
            if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                // An empty storage field is stored as -1.
                goodsModel.goodsStorage = -1;
            } else if (nameEdit.getText().toString().length() > 9) {
                Toast.makeText(context, "库存数量不能超过9位数", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                goodsModel.goodsStorage = Integer.valueOf(nameEdit.getText().toString());
            }

            if (hasRemainingQuota()) {
                if (!TextUtils.isEmpty(costEdit2.getText().toString())) {
                    // An entered cost gives profit = price - cost, clamped at 0 when the cost is
                    // higher than the price.
                    double cost = Double.valueOf(costEdit2.getText().toString());
                    goodsModel.goodsPv = goodsModel.goodsPrice - cost;
                    if (goodsModel.goodsPv < 0) {
                        goodsModel.goodsPv = 0;
                    }
                } else {
                    // With no cost entered, the profit is derived from the stored "cost"
                    // percentage: price 110 with cost 10 gives 110 - 110/1.1 = 10. With cost 0 the
                    // profit is 0.
                    goodsModel.goodsPv = goodsModel.goodsPrice
                            - (goodsModel.goodsPrice / (1 + (prefs.getInt("cost", 0) * 1.0 / 100)));
                }
            }
            if (TextUtils.isEmpty(costEdit.getText().toString())) {
                // An empty sales base is stored as 0.
                goodsModel.salesBase = 0;
            } else {
                goodsModel.salesBase = Integer.valueOf(costEdit.getText().toString());
            }

            // Empty optional fields are stored as "" rather than null.
            if (!TextUtils.isEmpty(extraEdit.getText().toString())) {
                goodsModel.goodsBarcode = extraEdit.getText().toString();
            } else {
                goodsModel.goodsBarcode = "";
            }
            if (!TextUtils.isEmpty(serviceEdit.getText().toString())) {
                goodsModel.goodsNumber = serviceEdit.getText().toString();
            } else {
                goodsModel.goodsNumber = "";
            }

        }

        // An empty category label means no category and is sent as "-1".
        goodsModel.categoryId = categoryNameText.getText().toString().equals("") ? "-1" : selectedCategory.value;
        if (!TextUtils.isEmpty(barcodeInput.getText().toString())) {
            goodsModel.goodsServe = barcodeInput.getText().toString();
        } else {
            goodsModel.goodsServe = "";
        }
        if (!TextUtils.isEmpty(linkEdit.getText().toString())) {
            goodsModel.goodsLink = linkEdit.getText().toString();
        } else {
            goodsModel.goodsLink = "";
        }
        // A recording in progress is stopped here, and its local path is stored until publishGoods
        // replaces it with the uploaded url.
        if (isSaving) {
            stopRecording();
            goodsModel.goodsAudio = recordFilePath;
        }

        // Every image entry must be non-empty, otherwise submission is refused.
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

        // The price range covers all spec rows, using promotePrice where set and price otherwise.
        // Prices 9.9 and 12 give "9.90~12.00", and equal prices give "9.90".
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

}
