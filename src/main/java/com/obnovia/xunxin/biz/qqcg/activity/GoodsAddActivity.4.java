package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.GroupItem;
import app.model2.ItemGroup;
import app.model2.KeyValuePair;
import app.broadcast.StorePrefs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Screen for adding or editing a goods item: form fields, spec groups and their combinations,
 * shelf-life control, cover image, video frame and a recorded voice clip.
 */
public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener {
    private TextView addSpecItemText;
    private Goods2 sourceGoods;
    private TextView delSpecText;
    private EditText priceEdit;
    private TextView stockUnit;
    private LinearLayout specContainer;
    private EditText costEdit;
    private boolean dirty;
    private RelativeLayout imageLayout;
    private GoodsTypeAdapter categoryAdapter;
    private List<GoodsCategory> categoryItems;
    private RelativeLayout specBatchCloseLayout;
    private RelativeLayout selectSpecLayout;
    private TextView categoryLayout;
    private LinearLayout singleSpecLayout;
    private boolean isEditing;
    private boolean audioReady;
    private RelativeLayout specDetailLayout2;
    private TextView specSummaryText;
    private ImageView singleOrMultiAuto;
    private boolean flag;
    private ImageView coverImage2;
    private RelativeLayout coverDeleteLayout;
    private TextView promoteTimeText;
    private View loadingView;
    private String audioPath;
    private TextView brandText;
    private EditText nameEdit2;
    private LinearLayout primaryImageLayout;
    private EditText codeEdit2;
    private RelativeLayout categoryPickerLayout;
    private RelativeLayout initialstocklayout;
    private EditText keywordsEdit;
    private TextView saleTypeText;
    private Chronometer recordTimer;
    private TextView categoryText;
    private boolean isSubmitPending;
    private ImageView shelfLifeToggle;
    private DynamicGridView imageGrid;
    private EditText barcodeInput;
    private PhotoGridAdapter imageAdapter;
    private TextView returnPolicyText;
    private int curState;
    private DynamicGridView specItemGrid;
    private TextView payPrice;
    private SpecGridAdapter goodsInfoHelper;
    private ImageView audioIcon;
    private SpecItemGridAdapter specItemAdapter;
    private ImageView expandIcon;
    private LinearLayout mainLayout;
    private String recordFilePath = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private Context context = null;
    private Goods2 goodsModel = null;
    private RelativeLayout activePanel = null;
    private KeyValuePair selectedCategory = new KeyValuePair();
    private int categoryId = 0;
    private ConfirmDialog dialog = null;
    private GoodsAddHandler handler = new GoodsAddHandler(this);
    private List<ItemGroup> specGroups = new ArrayList<ItemGroup>();
    private List<Goods> goodsSpecs = new ArrayList<Goods>();
    /**
     * Per-combination Goods keyed by spec path (item ids joined by "_"). Entries outlive rebuilds
     * of goodsSpecs, so values typed for a combination come back when that combination is
     * generated again.
     */
    private Hashtable<String, Goods> optionMap = new Hashtable<String, Goods>();
    /**
     * Snapshot of goodsSpecs, replaced only after RemoveSpecActivity reports success.
     */
    private List<Goods> allSpecPrices = new ArrayList<Goods>();

    /**
     * Turns one row of chosen items into a combination. For items with ids 3 and 7 named "红" and
     * "XL", the key is "3_7" and the name is "红+XL". An existing node for that key is reused, so
     * only its name is refreshed.
     */
    private void addSpecCombination(List<GroupItem> row) {

        StringBuilder path = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                path.append("_" + row.get(i).id);
                names.append("+" + row.get(i).name);
            } else {
                path.append(row.get(i).id);
                names.append(row.get(i).name);
            }
        }

        Goods node;
        if (optionMap.containsKey(path.toString())) {
            node = optionMap.get(path.toString());

            if (node == null) {
                node = new Goods();
                node.specKey = path.toString();
            }
        } else {
            node = new Goods();
            node.specKey = path.toString();
        }

        node.specName = names.toString();
        optionMap.put(path.toString(), node);
        // Appended in generation order. Callers start from a fresh goodsSpecs before generating,
        // otherwise rows would repeat.
        goodsSpecs.add(node);
    }

    /**
     * Depth-first cartesian product of the groups. For example, [[a,b],[x,y,z]] gives six rows:
     * a_x, a_y, a_z, b_x, b_y, b_z. An empty group adds nothing to the row and is skipped rather
     * than ending the branch. With no groups at all, no row is produced.
     */
    private void buildCombinations(List<List<GroupItem>> groups, int pos, List<GroupItem> row) {
        if (pos < groups.size() - 1) {
            if (groups.get(pos).size() == 0) {
                buildCombinations(groups, pos + 1, row);
            } else {
                for (int i = 0; i < groups.get(pos).size(); i++) {
                    // Each branch gets its own copy so sibling items never end up in the same row.
                    List<GroupItem> rowcpy = new ArrayList<GroupItem>(row);
                    rowcpy.add(groups.get(pos).get(i));
                    buildCombinations(groups, pos + 1, rowcpy);
                }
            }
        } else if (pos == groups.size() - 1) {
            // An empty last group still emits the row built so far.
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

    private void handleAudioAction(int mode) {
        if (mode == 1) {
            playAudio(recordFilePath);
        } else {
            stopPlayback();
        }
    }

    /**
     * Only single mode opens RemoveSpecActivity. In multi mode the combinations are just
     * regenerated.
     */
    private void checkAndSaveSpecs(boolean multi) {
        if (!collectSpecs(multi))
            return;
        if (!multi) {
            RemoveSpecActivity.start(this, allSpecPrices, goodsSpecs, new RemoveSpecActivity.OnFinishListener() {
                @Override
                public void onFinished(boolean success) {
                    // goodsSpecs was reassigned by collectSpecs before the activity started, so
                    // the snapshot takes the new list's contents.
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
     * Returns false only when a group is empty in single mode. That case shows a toast naming the
     * group, and goodsSpecs is left as it was.
     */
    private boolean collectSpecs(boolean multi) {
        // First writes the values in the visible combination rows back into optionMap, before the
        // rows are regenerated and the typed values lost.
        for (int idx = 0; idx < specContainer.getChildCount(); idx++) {
            View childview = specContainer.getChildAt(idx);
            String path = (String) childview.getTag();
            if (path == null)
                break;
            Goods node;
            if (optionMap.containsKey(path)) {
                node = optionMap.get(path);
                if (node == null) {
                    node = new Goods();
                    node.specKey = path;
                }
            } else {
                node = new Goods();
                node.specKey = path;
            }
            readSpecFromView(node, childview);
            optionMap.put(path, node);
        }

        // without any spec group, or with an empty one in single mode, nothing is collected
        boolean ok = false;
        List<List<GroupItem>> itemBlocks = new ArrayList<List<GroupItem>>();
        for (int i = 0; i < specGroups.size(); i++) {
            List<GroupItem> specRow = specGroups.get(i).items;
            if (specRow.size() > 0 || multi) {
                itemBlocks.add(specRow);
                ok = true;
            } else {
                Toast.makeText(this, "请添加“" + specGroups.get(i).name + "”的规格项", Toast.LENGTH_SHORT).show();
                ok = false;
                break;
            }
        }

        if (!ok) {
            return false;
        }

        // A new list, not a clear, so any list passed on earlier keeps its contents.
        goodsSpecs = new ArrayList<Goods>();
        buildCombinations(itemBlocks, 0, new ArrayList<GroupItem>());
        return true;
    }

    private void handleSpecAction(int whichButton) {
        if (whichButton == 1) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * pos must be a valid index into specGroups.
     */
    private void showSpecGroup(int pos) {
        // With one group left, the delete option is hidden so the last group cannot be removed.
        if (this.specGroups.size() <= 1) {
            delSpecText.setVisibility(View.GONE);
        } else {
            delSpecText.setVisibility(View.VISIBLE);
        }

        addSpecItemText.setText(specGroups.get(pos).name);
        specItemAdapter.addItems(specGroups.get(pos).items);

        adjustGridHeight(specItemGrid);
        specItemAdapter.notifyDataSetChanged();
    }

    /**
     * Multi-spec view is shown unless there is exactly one group and multiSpec is 0.
     */
    private void refreshSpecView() {
        flag = true;
        if (specGroups.size() == 1 && goodsModel.multiSpec == 0) {
            flag = false;
        }

        if (flag) {
            singleOrMultiAuto.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_x);
            categoryLayout.setVisibility(View.VISIBLE);
            specDetailLayout2.setVisibility(View.VISIBLE);
            StringBuilder specNames = new StringBuilder();
            for (int i = 0; i < specGroups.size(); i++) {
                if (i != 0) {
                    specNames.append("; ");
                }
                specNames.append(specGroups.get(i).name);
            }

            // A single group named "默认" means no real spec has been set up yet, so a prompt is
            // shown instead.
            if (specNames.toString().equalsIgnoreCase("默认")) {
                specSummaryText.setText("请设置规格管理");
            } else {
                specSummaryText.setText(specNames.toString());
            }

            specContainer.setVisibility(View.VISIBLE);
            singleSpecLayout.setVisibility(View.GONE);

            // Regenerates combinations before showing them. In multi mode this never opens
            // RemoveSpecActivity.
            checkAndSaveSpecs(true);
            showSpecOptions();
        } else {
            singleOrMultiAuto.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_y);
            categoryLayout.setVisibility(View.GONE);

            specDetailLayout2.setVisibility(View.GONE);
            specContainer.setVisibility(View.GONE);
            singleSpecLayout.setVisibility(View.VISIBLE);
            // Copies the first group's item names onto the combinations by position, stopping at
            // whichever list is shorter.
            if (specGroups.size() > 0) {
                List<GroupItem> newList = specGroups.get(0).items;
                for (int i = 0; i < newList.size(); i++) {
                    if (goodsSpecs.size() > i) {
                        goodsSpecs.get(i).specName = newList.get(i).name;
                    }
                }
            }
            refreshSingleSpec();
        }
    }

    private void confirmDiscard() {
        dialog = new ConfirmDialog(context, "GoodsAddActivity", 1);
        dialog.setTitle("确定要放弃修改？");
        dialog.setMessage("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                // A goods already submitted during editing is deleted through the API (what code
                // 7) rather than by simply closing the screen.
                if (isSubmitPending && isEditing) {
                    GoodsApi api = new GoodsApi(context, handler, 7);
                    api.deleteGoods(String.valueOf(goodsModel.id));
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
     * recordFilePath must be set first (loadVoiceFile does this). new File(null) throws
     * NullPointerException.
     */
    private void deleteTempFile() {
        File file = new File(recordFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private boolean hasRemainingQuota() {
        // True when at least one unit is left.
        return StorePrefs.getInstance().getCostPms() >= 1;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
                // Only cleared after a successful release. If release throws, the field keeps the
                // old recorder.
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void fillFormFromGoods() {
        if (returnPolicyText != null) {
            // goodsUnit 1 shows the weight unit: weightUnit 1 shows "斤", anything else "公斤". Any
            // other goodsUnit shows "否".
            returnPolicyText.setText(goodsModel.goodsUnit == 1 ? goodsModel.weightUnit == 1 ? "斤" : "公斤" : "否");
        }
        nameEdit2.setText(goodsModel.goodsDesc);
        codeEdit2.setText(goodsModel.keywords);
        if (!TextUtils.isEmpty(goodsModel.baseUnitName)) {
            if (promoteTimeText != null) {
                promoteTimeText.setText(goodsModel.getSpecSummary());
            }
        }
        StorePrefs.getInstance().setBaseUnitName(goodsModel.baseUnitName);

        if (!TextUtils.isEmpty(goodsModel.wxShareText)) {
            if (brandText != null)
                brandText.setText(goodsModel.wxShareText);
        }
        // Only values starting with h or H are loaded, so a local path stored in the field is not
        // displayed.
        if (!TextUtils.isEmpty(goodsModel.goodsVideoCover) && (goodsModel.goodsVideoCover.startsWith("h") || goodsModel.goodsVideoCover.startsWith("H"))) {
            ImageLoader.getInstance().displayImage(
                    goodsModel.goodsVideoCover, coverImage2,
                    XunXinBizApplication.getInstance().goodsImageOptions);
            coverDeleteLayout.setVisibility(View.VISIBLE);
            coverDeleteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    goodsModel.goodsVideoCover = "";
                    coverDeleteLayout.setVisibility(View.GONE);
                    coverImage2.setImageBitmap(null);
                }
            });
        }

        if (!TextUtils.isEmpty(goodsModel.goodsVideo) && (goodsModel.goodsVideo.startsWith("h") || goodsModel.goodsVideo.startsWith("H"))) {
            // Reading a frame from a remote URL blocks, so it runs off the main thread and hands
            // the bitmap over as message what 6 under key "msg".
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

        // The initial-stock row appears only when pickup sale type is "1" and purchase/sale
        // control is on.
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            if (goodsModel.purchaseSaleCtrl == 1) {
                initialstocklayout.setVisibility(View.VISIBLE);
            } else {
                initialstocklayout.setVisibility(View.GONE);
            }
        } else {
            initialstocklayout.setVisibility(View.GONE);
        }
        if (saleTypeText != null) {

            String shoplabel = "";
            // The label is built from both flags. With purchaseSaleType 1 and cooperative sale on,
            // it reads "进货销售>代销;合作销售". With neither flag on, it is empty.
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
            saleTypeText.setText(shoplabel);
        }

        LinearLayout l_layoutsot = (LinearLayout) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.baozhiqi_ll);
        // This layout is only ever made visible here, never hidden.
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            l_layoutsot.setVisibility(View.VISIBLE);
        }
        // 商品是否变质控制
        shelfLifeToggle = (ImageView) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.shelf_life_ctrl);
        final LinearLayout shelfLifeDetail = (LinearLayout) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.bzqpc_ll);

        // Only shelfLifeCtrl 1 counts as on. Any other value shows the off state.
        if (goodsModel.shelfLifeCtrl == 1) {
            shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_x);
            shelfLifeDetail.setVisibility(View.VISIBLE);
        } else {
            shelfLifeToggle.setBackgroundResource(com.obnovia.xunxin.biz.qqcg.R.drawable.add_goods_spec_y);
            shelfLifeDetail.setVisibility(View.GONE);
        }

        EditText shelfLifeDays = (EditText) findViewById(com.obnovia.xunxin.biz.qqcg.R.id.shelf_life_days);
        if (goodsModel.shelfLifeDays > 0) {
            // shelf life days
            shelfLifeDays.setText(goodsModel.shelfLifeDays + "");
        } else {
            shelfLifeDays.setText("");
        }

        // Added after the initial setText so filling the field does not run the watcher.
        shelfLifeDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    // Integer.parseInt throws NumberFormatException for text that is not a decimal
                    // int within int range. Empty text maps to 0.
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
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips between 1 and 0. A value other than 1 becomes 1.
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
     * Recursively finds categoryId in the tree and stores its full path: names joined by ">" in
     * key, ids joined by "|" in value. For root 2 "食品" with child 15 "水果" and categoryId 15, value
     * is "2|15" and key is "食品>水果". The search does not stop at a match, so a later match
     * overwrites an earlier one. With no match, selectedCategory keeps its old values. children
     * must be non-null for every node that does not match.
     */
    public void buildSpecPaths(List<GoodsCategory> list, String path,
                               String catID) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == this.categoryId) {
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

    public void loadVoiceFile() {
        File musicFile = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!musicFile.exists() && !musicFile.isDirectory()) {
            musicFile.mkdir();
        }
        audioReady = false;
        if (!TextUtils.isEmpty(goodsModel.goodsAudio)) {
            // The local name is the last "/" segment of the stored audio URL plus ".temp".
            String param[] = goodsModel.goodsAudio.split("/");
            recordFilePath = getExternalFilesDir(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath()
                    + param[param.length - 1] + ".temp";
            // Keeps the loaded clip's path apart from recordFilePath, which a new recording may
            // reuse.
            audioPath = recordFilePath;
            player = new MediaPlayer();
            try {
                player.setDataSource(recordFilePath);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (player != null) {
                // Whole seconds, truncated. 75 s shows "01:15". From 100 minutes on, the minute
                // part has three digits.
                int mediaDur = (int) (player.getDuration() / 1000);
                int minute = (int) mediaDur / 60;
                int second = (int) mediaDur - minute * 60;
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
                Toast.makeText(context, "加载声音失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            recordTimer.setText("00:00");
            // With no stored audio, recording goes to a fixed staging file.
            recordFilePath = getExternalFilesDir(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath()
                    + "goodsstaging.amr";
        }

    }

}
