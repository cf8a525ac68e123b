/*
 * Shows a full-screen label-printing settings popup whose values are read from and written to the
 * StorePrefs singleton. The constructor runs bindViews, fillValues and bindListeners in that
 * order, because the last two use the views the first looks up. It then shows the window and only
 * afterwards creates the device-type picker. Gap, reference width and height, density, tear-off
 * and sound settings are saved only when confirm is tapped. A device-type choice in the picker is
 * written to StorePrefs at once, along with a fixed label size for types 1 and 2. Cancel, the
 * close icon and the backdrop close without saving the edit fields.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.broadcast.StorePrefs;
import app.util.AndroidUtil;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签设置
 */
public class LabelSettingPopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;

    private RelativeLayout untouchRl;
    private TextView sureTv;
    private ImageView dismissIv;
    private TextView cancelTv;
    private TextView sizeTv;
    private EditText sizeGapEt;
    private EditText referenceWidthEt;
    private EditText referenceHeightEt;
    private EditText densityEt;
    private LinearLayout tearOpenBt;
    private ImageView tearOpenSelectIv;
    private LinearLayout tearCloseBt;
    private ImageView tearCloseSelectIv;
    private LinearLayout soundOpenBt;
    private LinearLayout soundCloseBt;
    private ImageView soundOpenSelectIv;
    private ImageView soundCloseSelectIv;
    /**
     * Created last in the constructor. The switch_action handler reads it only when tapped, after
     * it has been set.
     */
    private SelectPopup2 optionPicker;
    private TextView titleTv;
    private TextView switchAction;

    public LabelSettingPopup(final Activity activity) {
        contentView = LayoutInflater.from(activity).inflate(R.layout.label_setting_popup, null);

        bindViews();

        fillValues();

        bindListeners();

        showPopup();

        // Three device types keyed by id: "0" for the default, plus "1" and "2". The id is what
        // gets stored as the label type.
        List<OptionItem> items = new ArrayList<>();
        OptionItem byDefault = new OptionItem("0", "默认");
        OptionItem old = new OptionItem("1", "1.0");
        OptionItem now = new OptionItem("2", "2.0");
        items.add(byDefault);
        items.add(old);
        items.add(now);
        optionPicker = new SelectPopup2(activity, "", items, -1, new SelectPopup2.OnSelectListener() {
            @Override
            public void onSelected(OptionItem item) {

                // The choice is stored immediately, not on confirm, so cancel does not undo it.
                // Type "0" changes only the type and keeps the current size. Types "1" and "2"
                // also overwrite the size, to 50*40 and 57*40, and refresh sizeTv from the stored
                // values.
                if (item.getId().equals("0")) {
                    StorePrefs.getInstance().setLabelType("0");
                } else if (item.getId().equals("1")) {
                    StorePrefs.getInstance().setLabelType("1");
                    StorePrefs.getInstance().setLabelSizeWidth(50);
                    StorePrefs.getInstance().setLabelSizeHeight(40);
                    sizeTv.setText(StorePrefs.getInstance().getLabelSizeWidth() + "*" + StorePrefs.getInstance().getLabelSizeHeight());
                } else if (item.getId().equals("2")) {
                    StorePrefs.getInstance().setLabelType("2");
                    StorePrefs.getInstance().setLabelSizeWidth(57);
                    StorePrefs.getInstance().setLabelSizeHeight(40);
                    sizeTv.setText(StorePrefs.getInstance().getLabelSizeWidth() + "*" + StorePrefs.getInstance().getLabelSizeHeight());
                }

                // The title shows the picked item's label after the prefix, e.g. 设备类型：2.0.
                titleTv.setText("设备类型：" + item.getLabel());

            }
        });

        // Sets the initial title from the stored type: "0", null or empty show the default label,
        // and "1" and "2" show their versions. Any other stored value leaves the layout's own
        // title text.
        String labelType = StorePrefs.getInstance().getLabelType();

        if ("0".equals(labelType) || TextUtils.isEmpty(labelType)) {
            titleTv.setText("设备类型：默认");
        } else if ("1".equals(labelType)) {
            titleTv.setText("设备类型：1.0");
        } else if ("2".equals(labelType)) {
            titleTv.setText("设备类型：2.0");
        }
    }

    /**
     * 填充值
     */
    private void fillValues() {
        // The size reads as width*height from StorePrefs; for example, 57 and 40 give "57*40". It
        // is display-only and changes through the device-type picker rather than by typing.
        sizeTv.setText(StorePrefs.getInstance().getLabelSizeWidth() + "*" + StorePrefs.getInstance().getLabelSizeHeight());
        sizeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });
        // Integers become text by concatenation with an empty string.
        sizeGapEt.setText("" + StorePrefs.getInstance().getLabelSizeGap());
        referenceWidthEt.setText("" + StorePrefs.getInstance().getLabelReferenceWidth());
        referenceHeightEt.setText("" + StorePrefs.getInstance().getLabelReferenceHeight());
        densityEt.setText("" + StorePrefs.getInstance().getLabelDensity());
        // The open and close icons form a radio pair: a stored 1 selects open, and any other value
        // selects close, so exactly one of the two is selected.
        if (StorePrefs.getInstance().getLabelTearOpen() == 1) {
            tearOpenSelectIv.setSelected(true);
            tearCloseSelectIv.setSelected(false);
        } else {
            tearOpenSelectIv.setSelected(false);
            tearCloseSelectIv.setSelected(true);
        }

        if (StorePrefs.getInstance().getLabelSoundOpen() == 1) {
            soundOpenSelectIv.setSelected(true);
            soundCloseSelectIv.setSelected(false);
        } else {
            soundOpenSelectIv.setSelected(false);
            soundCloseSelectIv.setSelected(true);
        }

    }

    /**
     * 绑定点击事件
     */
    private void bindListeners() {
        // Three ways to close without saving: backdrop, close icon and cancel. Values typed into
        // the fields are dropped.
        untouchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        dismissIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        sureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each numeric field falls back to a default when empty, and the same default is
                // passed to AndroidUtil.parseInt as its fallback argument: gap 3, reference width
                // and height 0, density 4.
                if (TextUtils.isEmpty(sizeGapEt.getText().toString())) {
                    StorePrefs.getInstance().setLabelSizeGap(3);
                } else {
                    StorePrefs.getInstance().setLabelSizeGap(AndroidUtil.parseInt(sizeGapEt.getText().toString(), 3));
                }
                if (TextUtils.isEmpty(referenceWidthEt.getText().toString())) {
                    StorePrefs.getInstance().setLabelReferenceWidth(0);
                } else {
                    StorePrefs.getInstance().setLabelReferenceWidth(AndroidUtil.parseInt(referenceWidthEt.getText().toString(), 0));
                }

                if (TextUtils.isEmpty(referenceHeightEt.getText().toString())) {
                    StorePrefs.getInstance().setLabelReferenceHeight(0);
                } else {
                    StorePrefs.getInstance().setLabelReferenceHeight(AndroidUtil.parseInt(referenceHeightEt.getText().toString(), 0));
                }
                if (TextUtils.isEmpty(densityEt.getText().toString())) {
                    StorePrefs.getInstance().setLabelDensity(4);
                } else {
                    int dense = AndroidUtil.parseInt(densityEt.getText().toString(), 4);
                    // Density is clamped to 0..14 after parsing; for example, "20" saves 14 and
                    // "-3" saves 0. The other numeric fields are stored without a range check.
                    if (dense > 14) {
                        dense = 14;
                    }
                    if (dense < 0) {
                        dense = 0;
                    }
                    StorePrefs.getInstance().setLabelDensity(dense);
                }
                // Each radio pair is saved only from its open icon's selected state, as 1 or 0.
                if (tearOpenSelectIv.isSelected()) {
                    StorePrefs.getInstance().setLabelTearOpen(1);
                } else {
                    StorePrefs.getInstance().setLabelTearOpen(0);
                }
                if (soundOpenSelectIv.isSelected()) {
                    StorePrefs.getInstance().setLabelSoundOpen(1);
                } else {
                    StorePrefs.getInstance().setLabelSoundOpen(0);
                }
                // The popup closes only after every value has been written.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Looks up every view into its field; fillValues and bindListeners depend on these being set
     * first. The tear and sound buttons also get their handlers here.
     */
    private void bindViews() {
        titleTv = (TextView) contentView.findViewById(R.id.print_title_rv);
        switchAction = (TextView)contentView.findViewById(R.id.switch_action);
        // Opens the device-type picker. optionPicker is assigned later in the constructor, before
        // any tap can reach this handler.
        switchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionPicker.show();
            }
        });


        untouchRl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        sureTv = (TextView) contentView.findViewById(R.id.sure_tv);
        dismissIv = (ImageView) contentView.findViewById(R.id.dismiss_iv);
        cancelTv = (TextView) contentView.findViewById(R.id.cancel_tv);
        cancelTv = (TextView) contentView.findViewById(R.id.cancel_tv);
        sizeTv = (TextView) contentView.findViewById(R.id.size_width_height_tv);
        sizeGapEt = (EditText) contentView.findViewById(R.id.size_gap_et);
        referenceWidthEt = (EditText) contentView.findViewById(R.id.reference_width_et);
        referenceHeightEt = (EditText) contentView.findViewById(R.id.reference_height_et);
        densityEt = (EditText) contentView.findViewById(R.id.density_et);
        tearOpenBt = (LinearLayout) contentView.findViewById(R.id.tear_open_bt);
        tearOpenSelectIv = (ImageView) contentView.findViewById(R.id.tear_open_select_iv);
        tearCloseBt = (LinearLayout) contentView.findViewById(R.id.tear_close_bt);
        tearCloseSelectIv = (ImageView) contentView.findViewById(R.id.tear_close_select_iv);
        soundOpenBt = (LinearLayout) contentView.findViewById(R.id.sound_open_bt);
        soundOpenSelectIv = (ImageView) contentView.findViewById(R.id.sound_open_select_iv);
        soundCloseBt = (LinearLayout) contentView.findViewById(R.id.sound_close_bt);
        soundCloseSelectIv = (ImageView) contentView.findViewById(R.id.sound_close_select_iv);

        // Each button selects its own icon and clears its partner, keeping exactly one of each
        // pair selected, which is the state confirm reads.
        tearOpenBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tearOpenSelectIv.setSelected(true);
                tearCloseSelectIv.setSelected(false);
            }
        });
        tearCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tearOpenSelectIv.setSelected(false);
                tearCloseSelectIv.setSelected(true);
            }
        });
        soundOpenBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soundOpenSelectIv.setSelected(true);
                soundCloseSelectIv.setSelected(false);
            }
        });
        soundCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soundOpenSelectIv.setSelected(false);
                soundCloseSelectIv.setSelected(true);
            }
        });
    }

    /**
     * Each call builds a new PopupWindow and replaces popupWindow, the window the dismiss handlers
     * close; the constructor already calls this once.
     */
    public void showPopup() {
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
