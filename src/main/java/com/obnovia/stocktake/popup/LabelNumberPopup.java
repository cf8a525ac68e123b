/*
 * Shows a full-screen popup listing the anti-fake codes of one stocktake record, one row per code,
 * and lets the user delete rows. The constructor does everything: it inflates the layout, builds
 * the rows, shows the window and starts the entry animation, so creating an instance is enough to
 * display it. Each row reads optional date and unit text from the entry of pendingCodes at the
 * same index. Deleting a row removes the code from the record's antiFakeCodes list in place and
 * refreshes the total count shown at the top.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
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

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StocktakeRecord2;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class LabelNumberPopup extends PopupWindow {

    /**
     * The record being shown; delete taps remove codes from its antiFakeCodes list directly, so
     * whoever holds the same record object sees the removals.
     */
    private StocktakeRecord2 labelData;
    private View contentView;
    /**
     * The window that is actually shown and dismissed; every listener here dismisses this inner
     * window, not this object.
     */
    private PopupWindow popupWindow;
    private TextView totalText;
    private LinearLayout animationLayout;
    public LabelNumberPopup(final Context context,StocktakeRecord2 lable) {
        super(context);
        this.labelData = lable;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_look_lable_number,null);
        final ConstraintLayout parentViewCl = contentView.findViewById(IdResources.parent_view_cl);
        // Tapping anywhere on the full-screen root layout closes the popup.
        parentViewCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        final RelativeLayout closeBt = contentView.findViewById(IdResources.close_bt);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView okBt = contentView.findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm runs before dismiss, so it still sees the record while the popup is
                // open.
                confirm();
                popupWindow.dismiss();
            }
        });

        final LinearLayout codeListLayout = contentView.findViewById(IdResources.code_list_ll);
        // Rows are built by index; a code with no pendingCodes entry at the same index keeps
        // goodsUnitName and shows no production date.
        for(int i=0;i<labelData.antiFakeCodes.size();i++){

            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_look_code, null);
            TextView codeTv = itemView.findViewById(IdResources.code_tv);
            String unitName=labelData.goodsUnitName;
            if(labelData.pendingCodes.size()>i){
                try {
                    // A pendingCodes entry that is not JSON object text is caught below, so the
                    // row falls back to the default unit name.
                    JSONObject obj = new JSONObject(labelData.pendingCodes.get(i));
                    if(!obj.isNull("production_date_text")){
                        TextView dateTv = itemView.findViewById(IdResources.date_tv);
                        dateTv.setText("生产日期："+obj.getString("production_date_text"));
                    }
                    if(!obj.isNull("goods_units_name")){
                        unitName=obj.getString("goods_units_name");
                    }
                }catch (Exception ex){
                    // 解析失败时使用默认单位名
                }

            }
            // For example, index 0 with unit 箱 and code X123 shows "1.箱码：X123".
            codeTv.setText((i+1)+"."+unitName+"码："+labelData.antiFakeCodes.get(i));
            TextView numTv = itemView.findViewById(IdResources.num_tv);
            // Every row shows a quantity of one of its unit.
            numTv.setText("1"+unitName);
            final TextView delView = itemView.findViewById(IdResources.del_rl);
            // The tag carries the code text so the handler removes by value rather than by the
            // row's original index, which shifts after earlier deletions.
            delView.setTag(labelData.antiFakeCodes.get(i));
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String copyCode= (String) delView.getTag();
                    // Removes every entry equal to the tag, ignoring case; j-- re-checks the slot
                    // the next element shifted into. With ["A1","a1","B2"] and tag "A1", both
                    // first entries go and the total becomes 1.
                    for(int j=0;j<labelData.antiFakeCodes.size();j++) {
                        if (copyCode.equalsIgnoreCase(labelData.antiFakeCodes.get(j))) {
                            labelData.antiFakeCodes.remove(j);
                            j--;
                            // totalText is only assigned after this loop, but that happens before
                            // any tap can reach this handler.
                            totalText.setText(labelData.antiFakeCodes.size() + "");
                        }
                    }
                    // Only this row's view is removed from the list layout.
                    codeListLayout.removeView(itemView);
                }
            });
            codeListLayout.addView(itemView);

        }

        totalText = (TextView) contentView.findViewById(IdResources.total_num);
        totalText.setText(labelData.antiFakeCodes.size()+"");

        // Full-screen and focusable, so it takes input away from the screen beneath.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // 需要时显示软键盘，并随键盘调整布局
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 通过反射让PopupWindow布局在整个屏幕内
        if(Build.VERSION.SDK_INT >= 21) {
            try {
                // The field is set through reflection; when it is missing or not writable, the
                // stack trace is printed and the popup is shown with default layout behaviour.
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
        // An alpha of zero gives a fully transparent window background; the visible look comes
        // from the inflated layout.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Shown centred straight from the constructor.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);


        animationLayout = contentView.findViewById(IdResources.animation_ll);

        Animation catshowUttAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        catshowUttAnim.setAnimationListener(new Animation.AnimationListener() {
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
        // The entry animation runs on the inner animation layout after the window is shown.
        animationLayout.startAnimation(catshowUttAnim);
    }
    private void confirm(){

    }
}
