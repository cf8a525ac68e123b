/*
 * Each method inflates a fresh dialog_avatar view into a new BottomDialog-styled Dialog and makes
 * its option rows and separators visible. It wires every option to dismiss the dialog and then run
 * its callback. It then stretches the content to the display width and shows it at the bottom of
 * the screen with the BottomDialog_Animation window animation. The two methods differ only in
 * whether three_text and line3 are switched on and wired.
 */
package com.obnovia.stocktake.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.Callback;

/**
 * Shows a bottom-anchored dialog built from the dialog_avatar layout, with two or three options
 * plus a cancel row. Each show call replaces the dialog field, and every click handler dismisses
 * the dialog it was created with.
 */
public class BottomOptionDialog {
    Context context;
    /**
     * Holds the dialog from the latest show call; the click handlers use their own final copy, so
     * the buttons of an earlier dialog still dismiss that earlier dialog after this field is
     * replaced.
     */
    Dialog dialog;

    public BottomOptionDialog(Context context) {
        this.context = context;
    }

    /**
     * 底部弹出 两个选项对话框
     *
     * @param oneDialogText   选项1
     * @param twoDialogText   选项2
     * @param oneCallback     选项1回调
     * @param twoCallback     选项2回调
     */
    public void showTwoOptions(String oneDialogText,  String twoDialogText, final Callback oneCallback, final Callback twoCallback) {
        // The chained assignment stores the new dialog both in the field and in a final local that
        // the anonymous click listeners can capture.
        final Dialog dialog = this.dialog = new Dialog(context, R.style.BottomDialog);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_avatar, null);
        // Attaching the view here is what gives it layout params, since inflating with a null root
        // leaves them null; the getLayoutParams call further down depends on this step coming
        // first.
        dialog.setContentView(inflate);

        // 选项1

        TextView oneDialog = inflate.findViewById(IdResources.one_text);

        // 选项2

        TextView twoDialog = inflate.findViewById(IdResources.two_text);

        // 对话框之间的分隔符


        ImageView line = inflate.findViewById(IdResources.line);

        // three_text and line3 are not touched here, so they keep whatever visibility the layout
        // gives them.
        oneDialog.setVisibility(View.VISIBLE);
        twoDialog.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);


        // 取消对话框

        TextView cancelDialog = inflate.findViewById(IdResources.cancel_text);




        // 选项1点击事件
        oneDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss runs before the callback, so the dialog is already closing when the
                // callback runs; callbacks for visible rows must be non-null because they are
                // called without a check.
                dialog.dismiss();
                oneCallback.onComplete();
            }
        });
        // 选项2点击事件
        twoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                twoCallback.onComplete();
            }
        });

        // 选项1文本
        oneDialog.setText(oneDialogText);
        // 选项2文本
        twoDialog.setText(twoDialogText);
        // 取消按钮点击事件
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only dismisses; no callback runs.
                dialog.dismiss();
            }
        });


        ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        // Sets the root width to the display width in pixels, e.g. 1080 on a 1080-pixel-wide
        // screen, so the sheet spans edge to edge instead of wrapping its content.
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        inflate.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);    //此处可以设置dialog显示的位置
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);  //添加动画
        dialog.show();
    }
    /**
     * 底部弹出 三个选项对话框
     *
     * @param oneDialogText   选项1
     * @param twoDialogText   选项2
     * @param threeDialogText 选项3
     * @param oneCallback     选项1回调
     * @param twoCallback     选项2回调
     * @param threeCallback   选项3回调
     */
    public void showThreeOptions(String oneDialogText, String twoDialogText, String threeDialogText, final Callback oneCallback, final Callback twoCallback, final Callback threeCallback) {
        final Dialog dialog = this.dialog = new Dialog(context, R.style.BottomDialog);
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_avatar, null);
        dialog.setContentView(inflate);

        // 选项1

        TextView oneDialog = inflate.findViewById(IdResources.one_text);

        // 选项2

        TextView twoDialog = inflate.findViewById(IdResources.two_text);
        // 选项3
        TextView threeDialog = inflate.findViewById(IdResources.three_text);
        // Only the three-option variant shows the third row and the line3 separator.
        threeDialog.setVisibility(View.VISIBLE);
        // 对话框之间的分隔符


        ImageView line = inflate.findViewById(IdResources.line);
        ImageView line3 = inflate.findViewById(IdResources.line3);

        oneDialog.setVisibility(View.VISIBLE);
        twoDialog.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);


        // 取消对话框

        TextView cancelDialog = inflate.findViewById(IdResources.cancel_text);




        // 选项1点击事件
        oneDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                oneCallback.onComplete();
            }
        });
        // 选项2点击事件
        twoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                twoCallback.onComplete();
            }
        });
        // 选项3点击事件
        threeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as the other rows: dismiss first, then threeCallback, which must be
                // non-null.
                dialog.dismiss();
                threeCallback.onComplete();
            }
        });
        // 选项1文本
        oneDialog.setText(oneDialogText);
        // 选项2文本
        twoDialog.setText(twoDialogText);
        // 选项3文本
        threeDialog.setText(threeDialogText);
        // 取消按钮点击事件
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        // Same full-width rule as in showTwoOptions, and it likewise relies on setContentView
        // having run first.
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        inflate.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);    //此处可以设置dialog显示的位置
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);  //添加动画
        dialog.show();
    }
}
