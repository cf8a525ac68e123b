/*
 * Edits the unit settings of a shared Goods2 passed in through the static sGoods. With isMoreUnit
 * 1, it shows the base unit plus auxiliary Language rows that refreshUnitList rebuilds from
 * sGoods, each with a translated amount, default, show and delete controls. Otherwise it asks
 * GoodsApi for the unit list, and UnitListHandler fills listLayout, where a tap sets baseUnitName
 * and closes the screen. Every control writes straight into sGoods or its Language objects, so
 * back only has to finish. Long presses on server rows go through ItemLongClickListener and
 * RemarkCallback.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.model2.Language;
import app.model2.Goods2;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.EditUnitPopup;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDanWeiActivity extends BaseActivity2 {

    /**
     * Set by start() before launch and read from onCreate onward. onDestroy nulls it once the
     * screen is finishing, and UnitListHandler checks for that, so late replies are dropped.
     */
    private static Goods2 sGoods;
    /**
     * Read by UnitListHandler, which hides it when any reply arrives.
     */
    public LinearLayout loadingLayout;
    /**
     * Created by the field initializer, so it exists before loadUnitList can run; it keeps only a
     * weak reference to this activity.
     */
    private UnitListHandler handler = new UnitListHandler(this);
    /**
     * Set to this in onCreate. The listeners and UnitListHandler use it to inflate views, show
     * toasts and open screens.
     */
    Context context;
    private LinearLayout listLayout;
    private LinearLayout unitListLayout;
    private RelativeLayout baseUnitLayout;
    private ScrollView unitScrollView;
    private TextView baseUnitNameText;
    private ImageView switchImage;
    /**
     * The check image of the server row that currently shows goods_select_item, kept so a tap can
     * clear it before marking another row. It stays null until a row matches or is tapped.
     */
    private ImageView selectedIcon;
    private RelativeLayout toastLayout;
    /**
     * The base unit's default marker. Row handlers clear or set it because the base default and an
     * auxiliary default exclude each other.
     */
    private ImageView defaultImage;

    public static void start(Context context, Goods2 goods) {
        Intent intent = new Intent(context, GoodsDanWeiActivity.class);
        // Set before startActivity so onCreate finds it. The screen then edits this exact object.
        sGoods = goods;
        context.startActivity(intent);
    }

    private void setupTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("单位", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightButton("   添加  ", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an empty popup with status 1. After a save, refreshVisibility redraws the
                // current mode, which in single-unit mode reloads the list from the server.
                new EditUnitPopup(context, "", "", 1, "", new EditUnitPopup.OnUnitSavedListener() {
                    @Override
                    public void onSaved(String name, String remark, int status) {
                        refreshVisibility();
                    }
                });
            }
        });
    }

    private void setupViews() {
        loadingLayout = getLoadingLayout();
        listLayout = (LinearLayout) findViewById(R.id.list_ll);
        toastLayout = (RelativeLayout) findViewById(R.id.dw_toast_rl);

        unitListLayout = (LinearLayout) findViewById(R.id.list_ddw_ll);
        unitScrollView = (ScrollView) findViewById(R.id.list_ddw_sc);

        baseUnitNameText = (TextView) findViewById(R.id.base_unit_name_tv);

        baseUnitLayout = (RelativeLayout) findViewById(R.id.ddw_jbdw_rl);
        baseUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the current base name and an empty id. Rows are rebuilt
                // afterwards because each auxiliary row prints the base unit name.
                GoodsDanWeiSelectActivity.start(context, sGoods.baseUnitName, "", new GoodsDanWeiSelectActivity.ItemSelectListener() {
                    @Override
                    public void onSelect(String name, String id) {
                        sGoods.baseUnitName = name;
                        refreshUnitList();
                    }
                });
            }
        });

        switchImage = (ImageView) findViewById(R.id.ddw_switch_img);

        final RelativeLayout switchLayout = (RelativeLayout) findViewById(R.id.ddw_switch_rl);
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value other than 1 becomes 1, so 0 becomes 1 and 1 becomes 0.
                // refreshVisibility then swaps the two modes.
                sGoods.isMoreUnit = sGoods.isMoreUnit == 1 ? 0 : 1;
                refreshVisibility();
            }
        });

        final RelativeLayout addMoreUnitLayout = (RelativeLayout) findViewById(R.id.add_more_ddw_rl);
        addMoreUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each auxiliary row is shown as an amount of the base unit, so a row can only be
                // added once a base unit is picked. The new blank Language appears through a full
                // rebuild.
                if (TextUtils.isEmpty(sGoods.baseUnitName)) {
                    Toast.makeText(context, "请先选择基本单位", Toast.LENGTH_SHORT).show();
                } else {
                    sGoods.getAuxiliaryUnits().add(new Language());
                    refreshUnitList();
                }
            }
        });

        defaultImage = (ImageView) findViewById(R.id.is_default_iv);
        // defaultUnitId 0 means the base unit is the default. An auxiliary default also sets it to
        // the unit's place after the base unit (1 for the first), besides its own isDefault flag.
        if (sGoods.defaultUnitId == 0) {
            defaultImage.setSelected(true);
        } else {
            defaultImage.setSelected(false);
        }

        final ImageView isShowImage = (ImageView) findViewById(R.id.is_show_iv);
        // Any positive value counts as shown; the toggle below writes only 0 or 1.
        if (sGoods.baseUnitIsShow > 0) {
            isShowImage.setSelected(true);
        } else {
            isShowImage.setSelected(false);
        }

        final LinearLayout defaultLayout = (LinearLayout) findViewById(R.id.is_default_ll);
        defaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the base unit the default by clearing every row marker and every isDefault
                // flag, so the views and the data stay in step.
                sGoods.defaultUnitId = 0;
                defaultImage.setSelected(true);
                for (int i = 0; i < unitListLayout.getChildCount(); i++) {
                    View itemView = unitListLayout.getChildAt(i);
                    ImageView defaultIv = (ImageView) itemView.findViewById(R.id.is_default_iv);
                    defaultIv.setSelected(false);
                }
                for (int i = 0; i < sGoods.getAuxiliaryUnits().size(); i++) {
                    Language a = sGoods.getAuxiliaryUnits().get(i);
                    a.isDefault = 0;
                }
            }
        });
        LinearLayout isShowLayout = (LinearLayout) findViewById(R.id.is_show_ll);
        isShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoods.baseUnitIsShow = sGoods.baseUnitIsShow > 0 ? 0 : 1;
                isShowImage.setSelected(sGoods.baseUnitIsShow > 0);
            }
        });

        // Runs last because it touches views found above and may start the server load.
        refreshVisibility();
    }

    /**
     * Rebuilds every auxiliary row from sGoods.getAuxiliaryUnits(), so each row's state comes from
     * the data. The handlers inside each row capture that row's Language a and its view.
     */
    private void refreshUnitList() {
        // An empty name keeps whatever the text view already shows.
        if (!TextUtils.isEmpty(sGoods.baseUnitName)) {
            baseUnitNameText.setText(sGoods.baseUnitName);
        }
        unitListLayout.removeAllViews();
        for (int i = 0; i < sGoods.getAuxiliaryUnits().size(); i++) {
            final int index = i;
            final Language a = sGoods.getAuxiliaryUnits().get(index);

            final View view = LayoutInflater.from(context).inflate(R.layout.goods_danwei_item_ddw, null);

            final RelativeLayout translatedLayout = (RelativeLayout) view.findViewById(R.id.translated_rl);
            // The translated part appears only once the row has a unit name; a blank row added by
            // the add button shows without it.
            if (!TextUtils.isEmpty(a.name)) {
                translatedLayout.setVisibility(View.VISIBLE);

                TextView nameText = (TextView) view.findViewById(R.id.name_tv);
                TextView translatedText = (TextView) view.findViewById(R.id.translated_name_tv);
                nameText.setText(a.name);
                translatedText.setText(MessageFormat.format("1{0} =", a.name));

                TextView nameBaseText = (TextView) view.findViewById(R.id.name_base_tv);
                nameBaseText.setText(sGoods.baseUnitName);

                EditText translatedEdit = (EditText) view.findViewById(R.id.translated);
                // Zero or less shows an empty field. The text is set before the watcher is added,
                // so the initial fill does not write back.
                translatedEdit.setText(a.translated > 0 ? String.valueOf(a.translated) : "");
                translatedEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text and a lone dot are skipped, so clearing the field keeps the
                        // last value. For example, typing 2 and then 2.5 stores 2.0 and then 2.5.
                        if (!TextUtils.isEmpty(s.toString()) && !".".equals(s.toString())) {
                            a.translated = Float.parseFloat(s.toString());
                        }
                    }
                });
            } else {
                translatedLayout.setVisibility(View.GONE);
            }

            final ImageView defaultIv = (ImageView) view.findViewById(R.id.is_default_iv);
            if (a.isDefault > 0) {
                defaultIv.setSelected(true);
            } else {
                defaultIv.setSelected(false);
            }

            final ImageView isShowIv = (ImageView) view.findViewById(R.id.is_show_iv);
            if (a.isShow > 0) {
                isShowIv.setSelected(true);
            } else {
                isShowIv.setSelected(false);
            }

            final LinearLayout defaultLayout = (LinearLayout) view.findViewById(R.id.is_default_ll);
            defaultLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every row's marker and every isDefault flag first, so at most this
                    // row ends up marked.
                    for (int i = 0; i < unitListLayout.getChildCount(); i++) {
                        View itemView = unitListLayout.getChildAt(i);
                        ImageView defaultIv = (ImageView) itemView.findViewById(R.id.is_default_iv);
                        defaultIv.setSelected(false);
                    }
                    for (int i = 0; i < sGoods.getAuxiliaryUnits().size(); i++) {
                        Language a = sGoods.getAuxiliaryUnits().get(i);
                        a.isDefault = 0;
                    }

                    defaultImage.setSelected(false);
                    // The index is looked up at tap time rather than taken from the loop, because
                    // deletes remove rows without a rebuild. For example, the second auxiliary
                    // unit gives indexOf 1, which is stored as 2.
                    sGoods.defaultUnitId = sGoods.getAuxiliaryUnits().indexOf(a) + 1;
                    a.isDefault = 1;
                    defaultIv.setSelected(true);
                }
            });

            LinearLayout isShowLayout = (LinearLayout) view.findViewById(R.id.is_show_ll);
            isShowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any positive value flips to 0 and anything else to 1.
                    a.isShow = a.isShow > 0 ? 0 : 1;
                    isShowIv.setSelected(a.isShow > 0);
                }
            });

            RelativeLayout delRl = (RelativeLayout) view.findViewById(R.id.del_rl_bt);
            delRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing this row's own Language and view leaves the other rows valid, so no
                    // rebuild is needed here. Deleting the default unit makes the base unit the default again.
                    if (a.isDefault > 0) {
                        sGoods.defaultUnitId = 0;
                        defaultImage.setSelected(true);
                    }
                    sGoods.getAuxiliaryUnits().remove(a);
                    unitListLayout.removeView(view);
                }
            });

            final RelativeLayout changeLayout = (RelativeLayout) view.findViewById(R.id.select_dw_rl);
            changeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the row's current name and id. onSelect updates only the name and
                    // fills this row's translated part in place instead of rebuilding the list.
                    GoodsDanWeiSelectActivity.start(context, a.name, a.id, new GoodsDanWeiSelectActivity.ItemSelectListener() {
                        @Override
                        public void onSelect(String name, String id) {
                            a.name = name;

                            // An empty choice leaves the row's current display as it is.
                            if (!TextUtils.isEmpty(a.name)) {
                                final RelativeLayout translatedLayout = (RelativeLayout) view.findViewById(R.id.translated_rl);

                                translatedLayout.setVisibility(View.VISIBLE);

                                TextView nameText = (TextView) view.findViewById(R.id.name_tv);
                                TextView translatedText = (TextView) view.findViewById(R.id.translated_name_tv);
                                nameText.setText(a.name);
                                translatedText.setText("1" + a.name + " =");

                                TextView nameBaseText = (TextView) view.findViewById(R.id.name_base_tv);
                                nameBaseText.setText(sGoods.baseUnitName);

                                EditText translatedEdit = (EditText) view.findViewById(R.id.translated);
                                // Same prefill rule as in refreshUnitList: zero or less shows an
                                // empty field.
                                translatedEdit.setText(a.translated > 0 ? String.valueOf(a.translated) : "");
                                translatedEdit.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if (!TextUtils.isEmpty(s.toString()) && !".".equals(s.toString())) {
                                            a.translated = Float.parseFloat(s.toString());
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
            });

            unitListLayout.addView(view);
        }
    }

    /**
     * UnitListHandler handles the reply. It reads an HttpResult under "result" from messages whose
     * what is 0.
     */
    private void loadUnitList() {
        GoodsApi api = new GoodsApi(context, handler, 0);
        api.requestUnitQuery();
    }

    // Multi-unit mode edits the auxiliary units; otherwise the unit list is loaded from the server
    private void refreshVisibility() {
        // Only 1 selects multi-unit mode; any other value loads the server list.
        if (sGoods.isMoreUnit == 1) {
            baseUnitLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            unitScrollView.setVisibility(View.VISIBLE);
            toastLayout.setVisibility(View.GONE);
            switchImage.setBackgroundResource(R.drawable.add_goods_spec_x);

            refreshUnitList();
        } else {
            baseUnitLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            unitScrollView.setVisibility(View.GONE);
            toastLayout.setVisibility(View.VISIBLE);
            switchImage.setBackgroundResource(R.drawable.add_goods_spec_y);

            loadUnitList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sGoods == null) {
            finish();
            return;
        }
        setContentView(R.layout.goods_danwei_activity);
        context = this;
        setupTitleBar();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            sGoods = null;
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the WeakReference lets the
     * activity be collected while a request is pending, and a reply after that is dropped.
     */
    static class UnitListHandler extends Handler {
        WeakReference<GoodsDanWeiActivity> activityRef;

        UnitListHandler(GoodsDanWeiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GoodsDanWeiActivity activity = activityRef.get();
            if (activity == null || sGoods == null) {
                return;
            }
            // Hidden for any message, including one this handler otherwise ignores.
            activity.loadingLayout.setVisibility(View.GONE);
            if (msg.what == 0) {
                // Cleared first so reloads, for example after the add popup saves, do not
                // duplicate rows.
                activity.listLayout.removeAllViews();
                Bundle bundle = msg.getData();
                HttpResult result = (HttpResult) bundle.getSerializable("result");
                if (result.isSuccess()) {
                    try {
                        JSONObject datas = result.getJson().getJSONObject("datas");

                        JSONArray lists = datas.getJSONArray("list");
                        for (int i = 0; i < lists.length(); i++) {
                            JSONObject item = lists.getJSONObject(i);
                            // Only items whose status is "1" are listed; a null or other status
                            // skips the item.
                            if (!item.isNull("status")) {
                                String status = item.getString("status");
                                if (status.equalsIgnoreCase("1")) {
                                    final View itemView = LayoutInflater.from(activity.context).inflate(R.layout.goods_danwei_item, null);

                                    final TextView nameText = (TextView) itemView.findViewById(R.id.name_tv);
                                    nameText.setText(item.getString("name"));

                                    // A case-insensitive name match marks the current base unit.
                                    // If several items match, the last one becomes selectedIcon.
                                    if (sGoods.baseUnitName.equalsIgnoreCase(item.getString("name"))) {
                                        ImageView selectStateImage = (ImageView) itemView.findViewById(R.id.select_state_img);
                                        selectStateImage.setBackgroundResource(R.drawable.goods_select_item);
                                        activity.selectedIcon = selectStateImage;
                                    }

                                    // ItemLongClickListener passes this id from the tag to the
                                    // edit popup.
                                    itemView.setTag(item.getString("id"));

                                    itemView.setOnLongClickListener(new ItemLongClickListener(this, activity, nameText, item, itemView));

                                    itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (activity.selectedIcon != null) {
                                                activity.selectedIcon.setBackground(null);
                                            }

                                            ImageView selectStateImage = (ImageView) itemView.findViewById(R.id.select_state_img);
                                            selectStateImage.setBackgroundResource(R.drawable.goods_select_item);
                                            activity.selectedIcon = selectStateImage;

                                            TextView nameTV = (TextView) itemView.findViewById(R.id.name_tv);
                                            // Reads the row's displayed text, which RemarkCallback
                                            // may have changed after an edit, then closes the
                                            // screen because the base unit is chosen.
                                            sGoods.baseUnitName = nameTV.getText().toString();

                                            activity.finish();
                                        }
                                    });
                                    activity.listLayout.addView(itemView);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop; the rows added before it stay.
                        e.printStackTrace();
                    }
                } else {
                    // On failure the list stays empty and the server message is shown.
                    Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
