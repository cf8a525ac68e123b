package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import androidx.core.content.ContextCompat;

import app.broadcast.StorePrefs;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.GoodsSpec2;
import app.model2.GroupItem;
import app.model2.ItemGroup;
import app.net.GoodsApi;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import lib.qrcode.QrCodeEncoder;

import com.google.zxing.WriterException;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.dragsortgrid.GridListUtils;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.InputSpecNamePopup;
import com.obnovia.xunxin.biz.qqcg.view.popup.OptionItem;
import com.obnovia.xunxin.biz.qqcg.view.popup.ToastPopup;
import com.obnovia.xunxin.capture.camera.CaptureActivity;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 商品编辑的主要Activity
 */
public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener {
    private static float density;
    private LinearLayout serviceLayout;
    private TextView selectSpecNameText;
    private LinearLayout serviceLayout3;
    private TextView specAddText;
    private Goods2 goodsModel;
    private TextView delSpecText;
    private EditText barcodeInput;
    private TextView addSpecItemText;
    private LinearLayout primaryImageLayout;
    private EditText linkDisplayEdit;
    /**
     * Set by text edits and read by the back button to decide whether to confirm discarding.
     */
    private boolean dirty;
    private RelativeLayout categoryLayout;
    private TextView categoryNameText;
    private ImageView batchThumbImage;
    private EditText codeEdit;
    private LinearLayout storeLayout;
    private RelativeLayout operationBarLayout;
    private TextView s_sale_ratio2;
    private ListView categoryListView;
    private LinearLayout specBatchSectionLayout;
    private LinearLayout spec_batch_ll;
    private List<GoodsCategory> categoryList;
    private RelativeLayout specBatchSectionLayoutRoot;
    private RelativeLayout spec_batch_sure_tv;
    private Button previewButton;
    private TextView specBatchEditBtn;
    private LinearLayout singleSpecLayout;
    private boolean isAddMode;
    private ImageView toastCloseIcon;
    private ScrollView showMoreTipsToastScrollView;
    private TextView lastEditTimeText2;
    private EditText extraEdit;
    private LinearLayout tagLayout;
    private ImageView typeImage;
    private TextView tagText;
    private ImageView qrcodeImage;
    private TextView emptyHintText;
    private SimpleDateFormat dateFormat;
    private TextView emptyStateText;
    private SimpleDateFormat timeFormat;
    private String fromQuickGoodsAdd;
    private RelativeLayout specDetailLayout;
    private String filterTag;
    private RelativeLayout specDetailLayout2;
    private TextView specSummaryText;
    private ImageView specToggleIcon;
    private boolean flag;
    private int nowGcId;
    private ImageView coverImage2;
    private EditText costEdit;
    private ImageView detailImage;
    private RelativeLayout zspFMDeletBT;
    private RelativeLayout zspxzDelegeBT;
    /**
     * Shared by both image grids. It is set when a drag starts and is walked toward
     * dragEndPosition by the drop listener until the two are equal.
     */
    private int dragStartPosition;
    private RelativeLayout unitLayout;
    private int dragEndPosition;
    private TextView unitText;
    private View loadingLayout;
    private TextView brandText;
    private View goods_rl_bg;
    private EditText nameEdit2;
    private LinearLayout mainSpecLinearLayout;
    private EditText codeEdit2;
    private DynamicGridView attachGrid;
    private RelativeLayout spec_add;
    private RelativeLayout initialStockLayout;
    private PhotoGridAdapter attachAdapter;
    private EditText remarkEdit;
    private TextView businessModeText;
    private Chronometer recordTimer;
    private TextView s_sale_ratio;
    private RelativeLayout voiceLayoutA;
    private SharedPreferences sp;
    /**
     * Read by the back button in add mode. Leaving while this is true goes through confirmDiscard.
     */
    private boolean isSubmitPending;
    private RelativeLayout playButton;
    private RelativeLayout deleteButton;
    private DynamicGridView imageGrid;
    private View permissionHintView;
    private EditText nameEdit;
    private PhotoGridAdapter imageAdapter;
    private TextView priceText;
    /**
     * 1 means the "more" section is collapsed. 2 means expanded, as set for quick add from a QR
     * code.
     */
    private int curState;
    private DynamicGridView specGrid;
    private DynamicGridView specItemGrid;
    private TextView moreText;
    private SpecGridAdapter specGroupAdapter;
    private ImageView collapseIcon;
    private SpecItemGridAdapter optionItemAdapter;
    private ImageView expandIcon;
    private LinearLayout qrcodeLayout;
    private LinearLayout selectSpecNameLayout;
    private String filePath = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private Context context = null;
    private Goods2 goodsModel2 = null;
    private RelativeLayout moreLayoutB = null;
    private GoodsCategory rootCategory = null;
    private int goodsCategoryId = 0;
    private GoodsAddHandler handler = new GoodsAddHandler(this);
    private DecimalFormat df = new DecimalFormat("0.00");
    private List<ItemGroup> specGroups = new ArrayList<>();
    private List<Goods> goodsSpecs = new ArrayList<>();
    /**
     * Spec rows keyed by their combination key. It holds the same Goods objects as goodsSpecs.
     */
    private Hashtable<String, Goods> optionMap = new Hashtable<>();
    private List<Goods> allSpecPrices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_add_activity);

        LayoutInflater.from(this);
        goodsModel2 = new Goods2();
        density = getResources().getDisplayMetrics().density;

        int storeLevel = StorePrefs.getInstance().getStoreLevels().versionLevel;

        context = this;
        // Sale-ratio preferences are stored per store, with the store id appended to the file
        // name. Mode 0 is MODE_PRIVATE.
        sp = context.getSharedPreferences("sale_ratio_sp" + StorePrefs.getInstance().getStoreId(), 0);
        Intent intent = getIntent();
        // Two decimals, half up. For example, 0.125 formats as "0.13" and 12.5 as "12.50".
        df.setRoundingMode(RoundingMode.HALF_UP);
        // now_gc_id selects the mode. -1 and -2 edit the goods passed as "goodsBean". -3 adds with
        // no category (0). Any other value adds under that category id.
        nowGcId = intent.getIntExtra("now_gc_id", -1);
        fromQuickGoodsAdd = intent.getStringExtra("QRCodeString");
        filterTag = intent.getStringExtra("scanType");
        if (nowGcId == -1) {
            isAddMode = false;
            goodsModel2 = (Goods2) intent.getSerializableExtra("goodsBean");
            if (goodsModel2 == null) {
                goodsCategoryId = 0;
            } else {
                // categoryId is a '|'-separated path, and its last segment is used as the category
                // id. For example, "3|17|42" gives 42. The pipe is escaped because split takes a
                // regex. String.split drops trailing empty segments, so "3|17|" gives 17. An empty
                // categoryId yields [""] and falls back to 0.
                String[] strings = goodsModel2.categoryId.split("\\|");
                // The last segment must be all digits and non-empty before Integer.valueOf.
                // Otherwise the category id is 0.
                if (!StringUtils2.isDigits(strings[strings.length - 1]) || TextUtils.isEmpty(strings[strings.length - 1])) {
                    goodsCategoryId = 0;
                } else {
                    goodsCategoryId = Integer.valueOf(strings[strings.length - 1]);
                }
            }
        } else if (nowGcId == -2) {
            isAddMode = false;
            goodsModel2 = (Goods2) intent.getSerializableExtra("goodsBean");
            if (goodsModel2 == null) {
                goodsCategoryId = 0;
            } else {
                String[] strings = goodsModel2.categoryId.split("\\|");
                // The -2 path checks only for an empty last segment before parsing. It does not
                // run the digits check used by the -1 path.
                if (TextUtils.isEmpty(strings[strings.length - 1])) {
                    goodsCategoryId = 0;
                } else {
                    goodsCategoryId = Integer.valueOf(strings[strings.length - 1]);
                }
            }
        } else {
            isAddMode = true;
            if (nowGcId == -3) {
                goodsCategoryId = 0;
            } else {
                goodsCategoryId = nowGcId;
            }
        }

        dirty = false;
        curState = 1;

        //设置该商品的售卖方式
        businessModeText = (TextView) findViewById(R.id.show_choose_jyfs);
        RelativeLayout choose_jyfs = (RelativeLayout) findViewById(R.id.choose_jyfs);
        // The business-mode chooser exists only for stores whose pickup sale type is "1".
        if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
            choose_jyfs.setVisibility(View.VISIBLE);
            choose_jyfs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsJYFSActivity.launch(context, goodsModel2);
                }
            });
        } else {
            choose_jyfs.setVisibility(View.GONE);
        }

        loadingLayout = findViewById(R.id.loading_layout);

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
                GoodsCZSelectActivity.start(context, goodsModel2);
            }
        });

        priceText = (TextView) findViewById(R.id.czsp_tv);

        //单位
        unitText = (TextView) findViewById(R.id.show_choose_danwei);
        //分享描述
        brandText = (TextView) findViewById(R.id.fenxiangmiaoshu_tv);

        // 输入商品名称或是描述
        nameEdit2 = (EditText) findViewById(R.id.goods_name);
        codeEdit2 = (EditText) findViewById(R.id.keywords);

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
            s_sale_ratio = (TextView) findViewById(R.id.set_sale_ratio);
            s_sale_ratio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, "", 0);
                    View convertView = LayoutInflater.from(context).inflate(R.layout.edit_sale_ratio_view, null);
                    final EditText et = (EditText) convertView.findViewById(R.id.percent_et);
                    et.setText(String.valueOf(sp.getInt("sale_ratio", 0)));
                    confirmDialog.setCustomView(convertView);
                    confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            String bi = et.getText().toString();
                            // An empty entry is stored as a ratio of 0.
                            if (bi.equals("")) {
                                bi = "0";
                            }
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("sale_ratio", Integer.valueOf(bi));
                            // commit() writes synchronously, so the new ratio is on disk before
                            // the labels change.
                            editor.commit();
                            confirmDialog.dismiss();
                            // Both ratio labels are updated together so they always show the same
                            // value.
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
                    // The soft keyboard is requested 200 ms after the dialog is shown rather than
                    // right away, after requestFocus has had a chance to take effect.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)
                                    (et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.showSoftInput(et, 0);
                        }
                    }, 200L);
                }
            });
            // The second ratio label opens the same dialog and updates the same preference as the
            // first.
            s_sale_ratio2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, "", 0);
                    View convertView = LayoutInflater.from(context).inflate(R.layout.edit_sale_ratio_view, null);
                    final EditText et = (EditText) convertView.findViewById(R.id.percent_et);
                    et.setText(String.valueOf(sp.getInt("sale_ratio", 0)));
                    confirmDialog.setCustomView(convertView);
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
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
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
        mainSpecLinearLayout = (LinearLayout) findViewById(R.id.goods_spec_ll);
        specSummaryText = (TextView) findViewById(R.id.goods_spec_manage_tv);
        specDetailLayout2 = (RelativeLayout) findViewById(R.id.goods_spec_manage_rl);
        specDetailLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecManageActivity.start(GoodsAddActivity.this, specGroups, goodsSpecs, new SpecManageActivity.SpecChangeCallback() {
                    @Override
                    public void onFinished(boolean isMultiple) {
                        //更新规格
                        StringBuilder specString = new StringBuilder();
                        // Rebuilds the summary from the group names joined by "; ". For example,
                        // groups "颜色" and "尺码" give "颜色; 尺码". If the only group is "默认", a prompt
                        // to set up specs is shown instead.
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (i != 0) {
                                specString.append("; ");
                            }
                            specString.append(specGroups.get(i).name);
                        }
                        if (specString.toString().equalsIgnoreCase("默认")) {
                            specSummaryText.setText("请设置规格管理");
                        } else {
                            specSummaryText.setText(specString.toString());
                        }
                        // Spec changes made in SpecManageActivity are saved through
                        // checkAndSaveSpecs(false) once the summary text is updated.
                        checkAndSaveSpecs(false);
                    }
                });
            }
        });

        // 规格开关
        TextView specSwitchText = (TextView) findViewById(R.id.goods_spec_switch_tv);
        specDetailLayout = (RelativeLayout) findViewById(R.id.goods_spec_switch);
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
                // Falls back to group 0 when no group is flagged as selected.
                int selectedGroup = 0;
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).selected) {
                        selectedGroup = i;
                        break;
                    }
                }
                final int a = selectedGroup;
                new InputSpecNamePopup(GoodsAddActivity.this, "编辑规格", specGroups.get(selectedGroup).name, new InputSpecNamePopup.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        specGroups.get(a).name = result;
                        refreshSpecNames();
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
                        // Adding the first group turns multi-spec on, selects that group and
                        // clears the option rows, because they belonged to the state without
                        // groups.
                        specGroups.add(new ItemGroup(result));
                        if (specGroups.size() == 1) {
                            goodsModel2.specOpen = 1;
                            specGroups.get(0).selected = true;
                            showSpecGroup(0);
                            primaryImageLayout.removeAllViews();
                            primaryImageLayout.setVisibility(View.GONE);
                        }
                        refreshSpecNames();
                        // The delete button appears only when there are two or more groups,
                        // matching the guard in its click handler.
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
                // At least one group must remain. Together with the hidden delete button at one
                // group, this guarantees specGroups is still non-empty after the removal below.
                if (specGroups.size() == 1) {
                    Toast.makeText(GoodsAddActivity.this, "剩一个规格，无法删除", Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).selected) {
                        // Sums the positive stock of every spec row whose key contains one of the
                        // group's all-digit item keys. A stock of 0, a negative stock or an empty
                        // stock is skipped. The sum is a double, so stocks 3 and 2 show as "5.0"
                        // in the message, and 3 and 2.5 show as "5.5".
                        double count = 0.0;
                        for (int j = 0; j < specGroups.get(i).items.size(); j++) {
                            String option = specGroups.get(i).items.get(j).key;
                            if (TextUtils.isDigitsOnly(option)) {
                                for (int m = 0; m < goodsSpecs.size(); m++) {
                                    if (goodsSpecs.get(m).key.contains(option)
                                            && !TextUtils.isEmpty(goodsSpecs.get(m).stock)) {
                                        double c = Double.valueOf(goodsSpecs.get(m).stock);
                                        if (c > 0.0) {
                                            count += c;
                                        }
                                    }
                                }
                            }
                        }
                        // The warning is added only when some stock would be lost. Otherwise the
                        // dialog message is empty.
                        if (count > 0.0) {
                            sb.append("将有");
                            sb.append(count);
                            sb.append("个");
                            sb.append(specGroups.get(i).name);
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
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (specGroups.get(i).selected) {
                                // Only the selected group is removed. The loop then breaks, so the
                                // index shift caused by remove() is never iterated over.
                                specGroups.remove(i);
                                if (specGroups.size() > 0) {
                                    // After a removal the first group becomes selected, so exactly
                                    // one group stays selected.
                                    specGroups.get(0).selected = true;
                                    refreshSpecNames();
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
                        // New items go only into the currently selected group.
                        for (int i = 0; i < specGroups.size(); i++) {
                            if (specGroups.get(i).selected) {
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

        primaryImageLayout = (LinearLayout) findViewById(R.id.spec_option_ll);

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
        // Store type 4 hides QR binding. Other store types get the click handler.
        if (StorePrefs.getInstance().getStoreLevels().storeType == 4) {
            qrcodeLayout.setVisibility(View.GONE);
        } else {
            qrcodeLayout.setOnClickListener(this);
        }
        tagLayout = (LinearLayout) findViewById(R.id.sales_mode_ll);
        tagLayout.setOnClickListener(this);
        tagText = (TextView) findViewById(R.id.sales_mode_tv);
        updateTagText();
        serviceLayout = (LinearLayout) findViewById(R.id.layout_link);
        serviceLayout3 = (LinearLayout) findViewById(R.id.layout_serve);
        qrcodeImage = (ImageView) findViewById(R.id.goods_qrcode_img);
        barcodeInput = (EditText) findViewById(R.id.goods_serve);
        linkDisplayEdit = (EditText) findViewById(R.id.goods_link);
        lastEditTimeText2 = (TextView) findViewById(R.id.last_edit_time);
        storeLayout.setOnClickListener(this);
        permissionHintView = findViewById(R.id.quan_xian_ti_shi_ll);

        int baseline = DeviceUtils.getScreenSize(context).x;

        coverImage2 = (ImageView) findViewById(R.id.zsp_fm_img);
        RelativeLayout rlFMImg = (RelativeLayout) findViewById(R.id.zsp_fm_img_rl);
        ViewGroup.LayoutParams layoutParams_fm = rlFMImg.getLayoutParams();
        // Each photo cell is one fifth of the screen width plus 12 dp of padding. On a 1080 px
        // wide screen at density 3 that is 216 + 36 = 252 px.
        int imageSize = baseline / 5;
        layoutParams_fm.width = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        layoutParams_fm.height = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        rlFMImg.setLayoutParams(layoutParams_fm);
        coverImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later, camera and storage are requested at runtime. The hint view
                // shown before the request is hidden again on both grant and denial.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(GoodsAddActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this)
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    intent.putExtra("key_bucket_type", 1);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    intent.putExtra("MaxPic", 1);
                                    intent.putExtra("title", "封面图片");
                                    intent.putExtra("PhotoZoom", true);
                                    ((Activity) context).startActivityForResult(intent, 12);
                                }
                            })
                            .onDenied(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    // The settings dialog is shown only when a permission is
                                    // permanently denied. A plain denial just closes the hint.
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(MainActivity.getInstance()).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", 1);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "封面图片");
                    intent.putExtra("PhotoZoom", true);
                    ((Activity) context).startActivityForResult(intent, 12);
                }
            }
        });
        detailImage = (ImageView) findViewById(R.id.zsp_xz_img);
        RelativeLayout rlXZImg = (RelativeLayout) findViewById(R.id.zsp_xz_img_rl);
        ViewGroup.LayoutParams layoutParams_xz = rlXZImg.getLayoutParams();
        layoutParams_xz.width = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        layoutParams_xz.height = DeviceUtils.dpToPx(context, 12.0F) + imageSize;
        rlXZImg.setLayoutParams(layoutParams_xz);
        detailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(GoodsAddActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this)
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    // Bucket type 2 opens the chooser in a different mode from
                                    // type 1, and its result comes back under request code 11.
                                    intent.putExtra("key_bucket_type", 2);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    startActivityForResult(intent, 11);
                                }
                            })
                            .onDenied(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(MainActivity.getInstance()).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", 2);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    startActivityForResult(intent, 11);
                }
            }
        });

        //一、封面删除
        zspFMDeletBT = (RelativeLayout) findViewById(R.id.zsp_fm_del);
        zspFMDeletBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the cover or the detail media sets the model field to an empty string
                // rather than null.
                zspFMDeletBT.setVisibility(View.GONE);
                coverImage2.setImageBitmap(null);
                goodsModel2.goodsVideoCover = "";
            }
        });
        //二、详细删除
        zspxzDelegeBT = (RelativeLayout) findViewById(R.id.zsp_xz_del);
        zspxzDelegeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zspxzDelegeBT.setVisibility(View.GONE);
                detailImage.setImageBitmap(null);
                goodsModel2.goodsVideo = "";
            }
        });

        nameEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the form dirty and writes the text straight into the model.
                dirty = true;
                goodsModel2.goodsDesc = s.toString();
            }
        });

        codeEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dirty = true;
                goodsModel2.keywords = s.toString();
            }
        });
        barcodeInput.setOnFocusChangeListener(this);
        linkDisplayEdit.setOnFocusChangeListener(this);
        // In edit mode the first figure entry is dropped from both the URL list and the text list,
        // keeping the two lists the same length and index-aligned. A single entry clears
        // everything through clearFigures.
        if (!isAddMode) {
            if (goodsModel2.getFigureUrls().size() > 0) {
                if (goodsModel2.getFigureUrls().size() == 1) {
                    goodsModel2.clearFigures();
                } else {
                    goodsModel2.getFigureUrls().remove(0);
                    goodsModel2.getFigureTexts().remove(0);
                }
            }
            nameEdit2.setText(goodsModel2.goodsDesc);
            codeEdit2.setText(goodsModel2.keywords);
            barcodeInput.setText(goodsModel2.goodsServe);
            linkDisplayEdit.setText(goodsModel2.goodsLink);
            // The QR image is built only when goodsQrcode is non-empty. An encoding failure leaves
            // the image blank.
            if (!TextUtils.isEmpty(goodsModel2.goodsQrcode)) {
                try {
                    qrcodeImage.setImageBitmap(QrCodeEncoder.createQrBitmap(goodsModel2.goodsQrcode, 66));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            // goodsEditTime is in seconds, and the line stays hidden when it is 0 or negative.
            if (goodsModel2.goodsEditTime > 0) {
                lastEditTimeText2.setVisibility(View.VISIBLE);
                lastEditTimeText2.setText("上次修改时间：" + DateUtil.formatSecondsTime((long) goodsModel2.goodsEditTime, "yyyy-MM-dd"));
            }
            // The full goods detail is requested with what code 5. The loading layout stays
            // visible until the handler receives the response.
            new GoodsApi(context, handler, 5).requestGoodsDetail(goodsModel2.goodsId);
            loadingLayout.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(fromQuickGoodsAdd)) {
            try {
                qrcodeImage.setImageBitmap(QrCodeEncoder.createQrBitmap(fromQuickGoodsAdd, 66));
            } catch (WriterException e) {
                e.printStackTrace();
            }
            curState = 2;
            moreText.setText("收起更多");
            collapseIcon.setVisibility(View.VISIBLE);
            expandIcon.setVisibility(View.GONE);
            // Store type 4 never shows the QR binding row, both here and in the initial setup.
            if (StorePrefs.getInstance().getStoreLevels().storeType == 4) {
                qrcodeLayout.setVisibility(View.GONE);
            } else {
                qrcodeLayout.setVisibility(View.VISIBLE);
            }
            serviceLayout.setVisibility(View.VISIBLE);
            serviceLayout3.setVisibility(View.VISIBLE);
        }

        //底部操作区域
        operationBarLayout = (RelativeLayout) findViewById(R.id.goods_rl);
        //遮罩层
        goods_rl_bg = findViewById(R.id.goods_rl_bg);
        goods_rl_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay closes the batch panel only while the panel is visible.
                if (specBatchSectionLayout != null && specBatchSectionLayout.getVisibility() == View.VISIBLE) {
                    specBatchSectionLayout.setVisibility(View.GONE);
                    goods_rl_bg.setVisibility(View.GONE);
                }
            }
        });
        categoryListView = (ListView) findViewById(R.id.list_type);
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
                final View row = LayoutInflater.from(GoodsAddActivity.this).inflate(R.layout.new_spec_option_item, null);
                TextView specTitleLeft = (TextView) row.findViewById(R.id.spec_title_left_tv);
                specTitleLeft.setText("所有规格");
                row.findViewById(R.id.goods_spec_remove).setVisibility(View.GONE);

                // A qianggouType of "-1" hides the promotional price in the batch row.
                if (goodsModel2.qianggouType.equalsIgnoreCase("-1")) {
                    row.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
                } else {
                    row.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
                }

                // The pickup-stock field appears only when hzSaleCtrl is 1 and the store pickup
                // sale type is "1".
                if (goodsModel2.hzSaleCtrl == 1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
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
                        intent.putExtra("key_bucket_type", 1);
                        intent.putExtra("key_activity_type", "activity_start_for_result");
                        intent.putExtra("MaxPic", 1);
                        intent.putExtra("title", "规格图片");
                        intent.putExtra("PhotoZoom", true);
                        // The target thumbnail is kept in a field so it is still reachable when
                        // the result for request 9 comes back.
                        batchThumbImage = (ImageView) row.findViewById(R.id.thumb);
                        ((Activity) context).startActivityForResult(intent, 9);
                    }
                });

                EditText stockEdit3 = (EditText) row.findViewById(R.id.stock_et);
                // With pickup sale type "1" the ordinary stock field is hidden.
                if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")) {
                    row.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
                }
                // 价钱
                final EditText priceEdit3 = (EditText) row.findViewById(R.id.goods_price_et);
                priceEdit3.setText("");
                final EditText pvEdit3 = (EditText) row.findViewById(R.id.cost_or_pv_et);
                // When the store's cost mode is above 1 the cost field is marked required,
                // otherwise optional.
                pvEdit3.setHint(StorePrefs.getInstance().getCostMode() > 1 ? "必填" : "选填");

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
                            // When the price field loses focus, a price below the cost is raised
                            // to the cost. For example, price 8 with cost 10 becomes "10" and
                            // shows a toast. An empty price or an empty cost skips the check.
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
                        // The barcode field of the batch row is kept in a field so the scan result
                        // for request 10 can be written into it.
                        codeEdit = (EditText) row.findViewById(R.id.goods_barcode_et);
                        Intent intent = new Intent();
                        intent.setClass(context, CaptureActivity.class);
                        intent.putExtra("type", "add_goods");
                        intent.putExtra("goods_id", goodsModel2.goodsId);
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
                // Reads the single "所有规格" row that the batch-edit button inflated into
                // spec_batch_ll as child 0.
                if (spec_batch_ll.getChildCount() >= 0) {
                    final View convertView = spec_batch_ll.getChildAt(0);
                    final EditText priceEdit = (EditText) convertView.findViewById(R.id.goods_price_et);
                    // Price is the only required batch field. Without it nothing is applied and
                    // the panel stays open.
                    if (StringUtils2.isNullOrEmptyOrNull(priceEdit.getText().toString())) {
                        Toast.makeText(GoodsAddActivity.this, "请输入价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Goods goods = new Goods();
                    goods.price = priceEdit.getText().toString();
                    final ImageView imageView = (ImageView) convertView.findViewById(R.id.thumb);
                    // A thumbnail picked in the batch row wins. Otherwise every spec gets the
                    // first main image, and if there is none the image stays unset.
                    if (!StringUtils2.isEmpty(imageView.getTag())) {
                        goods.image = (String) imageView.getTag();
                    } else if (goodsModel2.getImageUrls().size() > 0) {
                        goods.image = (String) goodsModel2.getImageUrls().get(0);
                    }
                    final EditText pvEdit = (EditText) convertView.findViewById(R.id.cost_or_pv_et);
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
                        // Margin is price minus cost and never goes below zero. Price 12 and cost
                        // 10 give formatMoney(2.0). Price 8 and cost 10 give "0". An empty cost
                        // counts as 0. pv is set here only when hasRemainingQuota() is true.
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
                    // Every spec row is overwritten with the same batch values, including empty
                    // strings for fields left blank.
                    for (int i = 0; i < goodsSpecs.size(); i++) {
                        Goods x = goodsSpecs.get(i);
                        x.price = goods.price;
                        x.promotePrice = goods.promotePrice;
                        x.pv = goods.pv;
                        x.goodsNumber = goods.goodsNumber;
                        x.barcode = goods.barcode;
                        x.image = goods.image;
                        x.salesBase = goods.salesBase;
                        x.stock = goods.stock;

                        // For multi-unit goods the per-unit fields are filled only for as many
                        // auxiliary units as exist, up to three.
                        if (goodsModel2.isMoreUnit == 1) {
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
                            if (goodsModel2.getAuxiliaryUnits().size() > 0) {
                                x.unit1Pv = pv;
                                x.unit1Price = goods.price;
                                x.unit1PromotePrice = goods.promotePrice;
                                x.unit1Number = goods.goodsNumber;
                                x.unit1Barcode = goods.barcode;
                            }
                            if (goodsModel2.getAuxiliaryUnits().size() > 1) {
                                x.unit2Pv = pv;
                                x.unit2Price = goods.price;
                                x.unit2PromotePrice = goods.promotePrice;
                                x.unit2Number = goods.goodsNumber;
                                x.unit2Barcode = goods.barcode;
                            }
                            if (goodsModel2.getAuxiliaryUnits().size() > 2) {
                                x.unit3Pv = pv;
                                x.unit3Price = goods.price;
                                x.unit3PromotePrice = goods.promotePrice;
                                x.unit3Number = goods.goodsNumber;
                                x.unit3Barcode = goods.barcode;
                            }
                        }
                        // optionMap is re-put by key so lookups by spec key see the updated row.
                        optionMap.put(x.key, x);
                    }
                    // Old option rows are removed before saving and redrawing, so showSpecOptions
                    // builds them fresh from the new values.
                    primaryImageLayout.removeAllViews();
                    primaryImageLayout.setVisibility(View.GONE);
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
        // Edit mode, unless scanType is "all", asks before leaving only when something changed.
        // Add mode also asks while a submit is pending.
        if (!isAddMode && !"all".equalsIgnoreCase(filterTag)) {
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
        titleBar.setRightButton(" 完成   ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubmit();
            }
        });

        imageAdapter = new PhotoGridAdapter(this, goodsModel2.getImageUrls(), new PhotoGridAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(int pos) {
                // The bounds check ignores a stale position. A path whose first character is not
                // 'h' or 'H' counts as a local file and is deleted from disk. An http(s) URL is
                // only removed from the list. Empty strings are skipped by the length check.
                if (goodsModel2.getImageUrls() != null && goodsModel2.getImageUrls().size() > pos) {
                    if (goodsModel2.getImageUrls().size() == 1) {
                        //网络图片不删除本地文件
                        if (((String) goodsModel2.getImageUrls().get(pos)).length() > 0
                                && ((String) goodsModel2.getImageUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel2.getImageUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel2.getImageUrls().get(pos));
                        }
                        // Removing the last remaining image goes through clearImages instead of
                        // removing index 0.
                        goodsModel2.clearImages();
                    } else {
                        if (((String) goodsModel2.getImageUrls().get(pos)).length() > 0
                                && ((String) goodsModel2.getImageUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel2.getImageUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel2.getImageUrls().get(pos));
                        }
                        goodsModel2.getImageUrls().remove(pos);
                    }
                }
                imageAdapter.setPhotos(goodsModel2.getImageList());
                adjustGridHeight(imageGrid);
                imageAdapter.notifyDataSetChanged();
            }
        });

        attachAdapter = new PhotoGridAdapter(this, goodsModel2.getFigureUrls(), new PhotoGridAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(int pos) {
                if (goodsModel2.getFigureUrls() != null && goodsModel2.getFigureUrls().size() > pos) {
                    if (goodsModel2.getFigureUrls().size() == 1) {
                        //网络图片不删除本地文件
                        if (((String) goodsModel2.getFigureUrls().get(pos)).length() > 0
                                && ((String) goodsModel2.getFigureUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel2.getFigureUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel2.getFigureUrls().get(pos));
                        }
                        // Clearing the captions along with the figures keeps figureTexts the same
                        // length as figureUrls, which the drag swaps and the viewer loop index by
                        // the same position.
                        goodsModel2.clearFigures();
                        goodsModel2.figureTexts.clear();
                    } else {
                        if (((String) goodsModel2.getFigureUrls().get(pos)).length() > 0
                                && ((String) goodsModel2.getFigureUrls().get(pos)).charAt(0) != 'h'
                                && ((String) goodsModel2.getFigureUrls().get(pos)).charAt(0) != 'H') {
                            ImageCompressor.deleteFile((String) goodsModel2.getFigureUrls().get(pos));
                        }
                        goodsModel2.getFigureUrls().remove(pos);
                        // The caption at the same index goes with its figure, so the lists stay
                        // aligned.
                        goodsModel2.getFigureTexts().remove(pos);
                    }
                }
                attachAdapter.setPhotos(goodsModel2.getFigureUrls());
                adjustGridHeight(attachGrid);
                attachAdapter.notifyDataSetChanged();
            }
        });

        optionItemAdapter = new SpecItemGridAdapter(this, new SpecItemGridAdapter.OnItemCloseListener() {
            @Override
            public void onClose(final int index) {
                // Same stock warning as for deleting a whole group, limited to the item at index
                // in the selected group.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).selected) {
                        String sku = specGroups.get(i).items.get(index).key;
                        if (TextUtils.isDigitsOnly(sku)) {
                            double count = 0.0;
                            for (int m = 0; m < goodsSpecs.size(); m++) {
                                if (goodsSpecs.get(m).key.contains(sku)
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
                                sb.append(specGroups.get(i).items.get(index).name);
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
                            if (specGroups.get(i).selected) {
                                // The item is removed from the selected group only. The spec rows
                                // are then rebuilt and saved through checkAndSaveSpecs(true).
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

        // Existing figures, captions and main images are loaded into the adapters only when
        // editing.
        if (!isAddMode) {
            attachAdapter.setPhotos(goodsModel2.getFigureUrls());
            attachAdapter.addItems(goodsModel2.getFigureTexts());
            imageAdapter.setPhotos(goodsModel2.getImageUrls());
        }
        specGrid.setAdapter(specGroupAdapter);

        specItemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                for (final ItemGroup x : specGroups) {
                    if (x.selected && x.items.size() > position) {
                        new InputSpecNamePopup(GoodsAddActivity.this, "编辑规格项", x.items.get(position).name, new InputSpecNamePopup.OnResultListener() {
                            @Override
                            public void onResult(String result) {
                                x.items.get(position).name = result;
                                optionItemAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    }
                }
            }
        });

        specGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps exactly one group selected. Tapping the already selected group returns
                // early. Otherwise the old group is cleared before the new one is set.
                for (int i = 0; i < specGroups.size(); i++) {
                    if (specGroups.get(i).selected) {
                        if (i == position) {
                            return;
                        }
                        specGroups.get(i).selected = false;
                        break;
                    }
                }
                specGroups.get(position).selected = true;
                specGroupAdapter.notifyDataSetChanged();
                showSpecGroup(position);
            }
        });

        // The grids use the same imageSize as the cover and detail cells, so all thumbnails line
        // up.
        attachAdapter.setImageSize(imageSize);
        attachGrid.setAdapter(attachAdapter);
        adjustGridHeight(attachGrid);
        attachAdapter.notifyDataSetChanged();

        imageAdapter.setImageSize(imageSize);
        imageGrid.setAdapter(imageAdapter);
        adjustGridHeight(imageGrid);
        imageAdapter.notifyDataSetChanged();

        // 拖动结束后把数据按拖动结果逐位交换
        attachGrid.setOnDropListener(new DynamicGridView.l() {
            @Override
            public void a() {
                while (dragStartPosition < dragEndPosition) {
                    // Both lists must be swapped together. Swapping only figureUrls would attach
                    // captions to the wrong images.
                    GridListUtils.swap(goodsModel2.figureUrls, dragStartPosition, dragStartPosition + 1);
                    GridListUtils.swap(goodsModel2.figureTexts, dragStartPosition, dragStartPosition + 1);
                    dragStartPosition++;
                }
                while (dragStartPosition > dragEndPosition) {
                    GridListUtils.swap(goodsModel2.figureUrls, dragStartPosition, dragStartPosition - 1);
                    GridListUtils.swap(goodsModel2.figureTexts, dragStartPosition, dragStartPosition - 1);
                    dragStartPosition--;
                }
                attachGrid.b();
            }
        });
        // Same adjacent-swap reorder for the main images. There are no captions here, so only
        // imageUrls moves.
        imageGrid.setOnDropListener(new DynamicGridView.l() {
            @Override
            public void a() {
                while (dragStartPosition < dragEndPosition) {
                    GridListUtils.swap(goodsModel2.imageUrls, dragStartPosition, dragStartPosition + 1);
                    dragStartPosition++;
                }
                while (dragStartPosition > dragEndPosition) {
                    GridListUtils.swap(goodsModel2.imageUrls, dragStartPosition, dragStartPosition - 1);
                    dragStartPosition--;
                }
                imageGrid.b();
            }
        });

        // Both grids write into the same dragStartPosition and dragEndPosition fields. The
        // one-argument callback records where the drag began. The two-argument callback keeps
        // overwriting the end with the latest target, so the drop listener sees the final
        // position.
        attachGrid.setOnDragListener(new DynamicGridView.k() {
            @Override
            public void a(int position) {
                dragStartPosition = position;
            }

            @Override
            public void a(int oldPosition, int newPosition) {
                dragEndPosition = newPosition;
            }
        });
        imageGrid.setOnDragListener(new DynamicGridView.k() {
            @Override
            public void a(int position) {
                dragStartPosition = position;
            }

            @Override
            public void a(int oldPosition, int newPosition) {
                dragEndPosition = newPosition;
            }
        });
        attachGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> dyg, View convertView, int pos, long id) {
                // The last cell is the add button, so it cannot start a drag. Only real images can
                // be reordered.
                if (pos < dyg.getAdapter().getCount() - 1) {
                    attachGrid.a(pos);
                }
                return true;
            }
        });
        imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> dyg, View convertView, int pos, long id) {
                if (pos < dyg.getAdapter().getCount() - 1) {
                    imageGrid.a(pos);
                }
                return true;
            }
        });

        attachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                //最后一个是添加按钮
                if (pos < arg0.getAdapter().getCount() - 1) {
                    ArrayList<PhotoVedioBean> photoList = new ArrayList<>();
                    if (goodsModel2.figureUrls.size() > 0) {
                        for (int i = 0; i < goodsModel2.figureUrls.size(); i++) {
                            PhotoVedioBean model;
                            if (goodsModel2.figureUrls.get(i).startsWith("http")) {
                                model = new PhotoVedioBean();
                                model.setRemoteUrl(goodsModel2.figureUrls.get(i));
                            } else {
                                model = new PhotoVedioBean();
                                model.setLocalPath(goodsModel2.figureUrls.get(i));
                            }
                            // The figure caption is passed along through the failReason field of
                            // PhotoVedioBean.
                            model.setFailReason(goodsModel2.figureTexts.get(i));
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
                    intent.putExtra("key_bucket_type", 1);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    // Asks only for the remaining room. With 15 cells (14 figures) the picker
                    // allows 21 - 15 = 6 more.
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
                    if (goodsModel2.imageUrls.size() > 0) {
                        for (int i = 0; i < goodsModel2.imageUrls.size(); i++) {
                            PhotoVedioBean model;
                            if (goodsModel2.imageUrls.get(i).startsWith("http")) {
                                model = new PhotoVedioBean();
                                model.setRemoteUrl(goodsModel2.imageUrls.get(i));
                            } else {
                                model = new PhotoVedioBean();
                                model.setLocalPath(goodsModel2.imageUrls.get(i));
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
                    Toast.makeText(context, "最多只能添加5张图片", Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(GoodsAddActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionHintView.setVisibility(View.VISIBLE);
                    }
                    AndPermission.with(GoodsAddActivity.this)
                            .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .rationale(new CameraPermissionHandler())
                            .onGranted(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                                    intent.putExtra("key_bucket_type", 1);
                                    intent.putExtra("key_activity_type", "activity_start_for_result");
                                    intent.putExtra("MaxPic", 1);
                                    intent.putExtra("title", "商品图片");
                                    intent.putExtra("PhotoZoom", true);
                                    ((Activity) context).startActivityForResult(intent, 7);
                                    permissionHintView.setVisibility(View.GONE);
                                }
                            })
                            .onDenied(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    permissionHintView.setVisibility(View.GONE);
                                    if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
                                        new PermissionDeniedDialog(MainActivity.getInstance()).show(permissions);
                                    }
                                }
                            })
                            .start();
                } else {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", 1);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "商品图片");
                    intent.putExtra("PhotoZoom", true);
                    ((Activity) context).startActivityForResult(intent, 7);
                }
            }
        });
        // A goods item without multi-spec still gets one group named "默认", so the rest of the
        // screen can always work with specGroups and goodsSpecs. Each saved price spec becomes one
        // item and one Goods row that share a key through optionMap.
        if (goodsModel2.specOpen != 1) {
            // 没有开启多规格时，生成一个默认规格组合
            ItemGroup o1 = new ItemGroup("默认");
            if (goodsModel2.getPriceSpecs() != null && goodsModel2.getPriceSpecs().size() > 0) {
                for (int i = 0; i < goodsModel2.getPriceSpecs().size(); i++) {
                    GoodsSpec2 spec = (GoodsSpec2) goodsModel2.getPriceSpecs().get(i);
                    GroupItem ij = new GroupItem(spec.name);
                    o1.items.add(ij);
                    Goods xc = new Goods();
                    xc.key = ij.key;
                    xc.specName = ij.name;
                    xc.stock = "" + spec.stock;
                    xc.pv = "" + spec.pv;
                    xc.price = "" + spec.price;
                    if (goodsModel2.getImageUrls().size() > 0) {
                        xc.image = (String) goodsModel2.getImageUrls().get(0);
                    }
                    // An empty spec barcode falls back to the goods-level barcode.
                    xc.barcode = TextUtils.isEmpty(spec.barcode) ? goodsModel2.goodsBarcode : spec.barcode;
                    xc.goodsNumber = TextUtils.isEmpty(spec.barcode) ? goodsModel2.goodsNumber : spec.number;
                    xc.salesBase = "" + spec.salesBase;
                    optionMap.put(ij.key, xc);
                    goodsSpecs.add(xc);
                }
            } else {
                GroupItem ij = new GroupItem("默认");
                o1.items.add(ij);
                Goods xc = new Goods();
                xc.key = ij.key;
                xc.specName = ij.name;
                if (!isAddMode) {
                    xc.stock = "" + goodsModel2.goodsStorage;
                    xc.pv = "" + goodsModel2.goodsPv;
                    xc.price = "" + goodsModel2.goodsPrice;
                    if (goodsModel2.getImageUrls().size() > 0) {
                        xc.image = (String) goodsModel2.getImageUrls().get(0);
                    }
                    xc.barcode = goodsModel2.goodsBarcode;
                    xc.goodsNumber = goodsModel2.goodsNumber;
                    xc.salesBase = "" + goodsModel2.salesBase;
                }
                optionMap.put(ij.key, xc);
                goodsSpecs.add(xc);
            }
            o1.selected = true;
            specGroups.add(o1);
            // specOpen is forced to 1 after the default group is built, so code that checks
            // specOpen treats this goods as having specs from here on.
            goodsModel2.specOpen = 1;
            // allSpecPrices starts with the same Goods objects that goodsSpecs holds, not copies
            // made here.
            allSpecPrices.addAll(goodsSpecs);
            refreshSpecTable();

            // For the default single spec, batch editing and spec management are hidden. The spec
            // toggle icon shows the default-spec drawable.
            specToggleIcon.setBackgroundResource(R.drawable.add_goods_spec_y);
            specBatchEditBtn.setVisibility(View.GONE);
            specDetailLayout2.setVisibility(View.GONE);
        }
    }
}
