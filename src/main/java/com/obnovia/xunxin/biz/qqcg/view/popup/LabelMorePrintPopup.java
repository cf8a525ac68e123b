/*
 * Parses goods.goodsSpecJson, an object whose values are spec objects, into GoodsSpec rows. Each
 * row keeps in raw the spec JSON enriched with goods_id, goods_name, goods_number and
 * goods_barcode, and that JSON is what the printer receives. The rows feed LabelPrintAdapter,
 * which owns the checked state. Item taps and the select-all row change that state, and
 * refreshPrintButton repaints the print button from the adapter's checked count. The print button
 * sends every checked row to LabelPrinter and then closes the popup, which notifies the optional
 * DismissListener.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;
import app.model2.GoodsSpec;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.LabelPrintAdapter;
import com.obnovia.xunxin.biz.qqcg.print.LabelPrinter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the specs of one goods item from goods.goodsSpecJson, lets the user tick some, and sends each
 * ticked spec's JSON to LabelPrinter.
 */
public class LabelMorePrintPopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;

    /**
     * Filled once in the constructor. Entries that fail to parse are left out, so the list can be
     * shorter than the JSON or empty.
     */
    private List<GoodsSpec> specList;
    private final ListView listView;
    private final LabelPrintAdapter specAdapter;
    /**
     * Select-all state kept only here. The select-all row flips it but item taps do not, so it can
     * differ from the adapter's actual checked set.
     */
    private boolean checkedAll;
    private final ImageView selectAllIv;
    private final TextView printTv;
    private final TextView printNameTv;

    public interface DismissListener {
        void onDismissed();
    }

    public LabelMorePrintPopup(final Activity context, Goods2 goods, final DismissListener dismissListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.label_more_print_popup, null);


        RelativeLayout untouchRl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        untouchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ImageView ivClose = (ImageView) contentView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        specList = new ArrayList<GoodsSpec>();
        JSONObject jsonObject;
        try {
            // Invalid JSON throws at this line and is caught below, leaving specList empty; the
            // popup still shows, with no rows to print.
            jsonObject = new JSONObject(goods.goodsSpecJson);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each entry has its own try. An entry that is not an object, or that lacks
                // spec_name, spec_price, spec_stock, spec_goods_number or spec_goods_barcode,
                // throws, and only that entry is dropped; the rest still load.
                try {
                    JSONObject object = jsonObject.getJSONObject(key);
                    object.put("goods_id", goods.goodsId); // 在规格中新增一个goods_id字段
                    GoodsSpec spec = new GoodsSpec();
                    object.getString("goods_id");
                    spec.specNames = new StringBuffer(object.getString("spec_name"));
                    spec.specPrices = new StringBuffer(object.getString("spec_price"));
                    spec.storages = new StringBuffer(object.getString("spec_stock"));
                    // A stock of -1 is shown as 充足. Only the display copy changes; spec.raw keeps
                    // -1.
                    if (spec.storages.toString().equalsIgnoreCase("-1")) {
                        spec.storages = new StringBuffer("充足");
                    }
                    // Goods-level keys are added to the spec object so that raw alone carries
                    // everything printLabel gets. goods_number and goods_barcode copy the spec's
                    // own spec_goods_number and spec_goods_barcode values.
                    object.put("goods_name", goods.goodsName);
                    object.put("goods_number", object.getString("spec_goods_number"));
                    object.put("goods_barcode", object.getString("spec_goods_barcode"));
                    spec.raw = object;
                    specList.add(spec);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        selectAllIv = (ImageView) contentView.findViewById(R.id.select_all_iv);
        listView = (ListView) contentView.findViewById(R.id.take_order_lv);
        specAdapter = new LabelPrintAdapter(context);
        specAdapter.setItems(specList);
        listView.setAdapter(specAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter flips this row's checked state, and the button style is refreshed
                // right after so it tracks the new count.
                specAdapter.toggleItem(i);
                refreshPrintButton();
            }
        });

        LinearLayout selectAllLl = (LinearLayout) contentView.findViewById(R.id.select_all_ll);
        selectAllLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets every row to the new flag: the first tap checks all and the next unchecks
                // all, whatever was ticked by hand in between.
                checkedAll = !checkedAll;
                selectAllIv.setSelected(checkedAll);
                specAdapter.setAllChecked(checkedAll);

                refreshPrintButton();
            }
        });

        printTv = (TextView) contentView.findViewById(R.id.action_print_tv);
        printTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked only a toast is shown; the popup still closes below in both
                // branches.
                if (specAdapter.getCheckedCount() == 0) {
                    Toast.makeText(context, "请至少选择一种规格", Toast.LENGTH_SHORT).show();
                } else {
                    // One printLabel call per checked spec, each given that spec's enriched raw
                    // JSON.
                    for (GoodsSpec spec : specAdapter.getCheckedItems()) {
                        LabelPrinter.printLabel(spec.raw);
                    }

                }
                popupWindow.dismiss();
            }
        });

        printNameTv = (TextView) contentView.findViewById(R.id.print_name);
        // The goods name is passed as argument 0 to MessageFormat, with the string resource as the
        // pattern.
        printNameTv.setText(MessageFormat.format(context.getString(R.string._ydzggzhdqxzxydydgg), goods.goodsName));

        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Changes only the background: blue when at least one row is checked, gray at zero. The print
     * button stays clickable either way, and its handler checks the count itself.
     */
    private void refreshPrintButton() {
        if (specAdapter.getCheckedCount() > 0) {
            printTv.setBackgroundResource(R.drawable.blue_solid_round9dp_bg);
        } else {
            printTv.setBackgroundResource(R.drawable.solid_grayc0_r9);
        }

    }


}
