/*
 * Shows a full-screen popup built from popup_toast_bottom as soon as it is constructed, then
 * slides the animation_ll block in with catslist_show_st. Display goes through the separately
 * created popupWindow field, not through this PopupWindow's own instance. A tap on the backdrop or
 * on close_bt calls dismissWithAnimation, which plays catslist_hide_st and dismisses popupWindow
 * only when that animation ends. The OK button only forwards to the callback and leaves the popup
 * open.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.reflect.Field;

import app.util.DeviceUtils;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.ActionCallback;

public class AnimatedToastPopup extends PopupWindow {
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Target of both the entry and exit animations; it is assigned in the constructor after the
     * popup is shown, so dismissWithAnimation works only once construction has finished.
     */
    private LinearLayout animationLayout;
    private Context context;

    public AnimatedToastPopup(Context context, String title, String message, ActionCallback listener) {
        super(context);
        this.context = context;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_toast_bottom, null);
        ConstraintLayout mConstraintLayout = contentView.findViewById(IdResources.parent_view_cl);
        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        RelativeLayout close_bt = contentView.findViewById(IdResources.close_bt);
        close_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });


        ((TextView) contentView.findViewById(IdResources.title_tv)).setText(title);
        ((TextView) contentView.findViewById(IdResources.text_tv)).setText(message);
        TextView oktv = contentView.findViewById(IdResources.ok_bt);
        oktv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes OK do nothing, and the popup stays open either way until
                // the backdrop or close button is tapped.
                if (listener != null) {
                    listener.onAction();
                }
            }
        });


        // MATCH_PARENT in both directions with focus enabled makes the window cover the screen, so
        // taps outside the dialog body land on parent_view_cl and close it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Sets PopupWindow's private mLayoutInScreen flag by reflection so the window is laid out
        // against the whole screen; if the field is absent or inaccessible, the stack trace is
        // printed and the popup shows with the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //  android.widget.PopupWindow$mLayoutInScreen
                Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so outside touches and the back key are handled on platform
        // versions that need one; it is transparent so only the layout itself is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Looked up after showAtLocation and animated right away, so the entry animation starts
        // with the view already in the window.
        animationLayout = contentView.findViewById(IdResources.animation_ll);

        Animation slideInRightAnimation4 = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        slideInRightAnimation4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationLayout.startAnimation(slideInRightAnimation4);
    }

    public void dismissWithAnimation() {
        // When DeviceUtils.isIntervalElapsed() reports false, the call returns at once: no exit
        // animation starts and the popup stays up.
        if (!DeviceUtils.isIntervalElapsed()) {
            return;
        }
        // 定义退出动画
        Animation slideInRightAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        // The listener defers popupWindow.dismiss() to onAnimationEnd, so the window stays on
        // screen until the hide animation has finished; dismissing right after startAnimation
        // would cut it off.
        slideInRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束后移除 PopupWindow 视图
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationLayout.startAnimation(slideInRightAnimation);
    }
}
