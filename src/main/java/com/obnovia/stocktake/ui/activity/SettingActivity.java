/*
 * Shows a settings screen with a back button and a logout row labelled with the current username,
 * plus the nickname when one is set. Both buttons only close the screen. Logout first raises
 * StocktakeMainActivity.needLogout.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

    public static void launch(Context ctx){
        Intent i = new Intent(ctx, SettingActivity.class);
        ctx.startActivity(i);
    }

    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews(){
        backLayout = (RelativeLayout) this.findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);

        RelativeLayout logoutLayout =(RelativeLayout) this.findViewById(IdResources.login_out_bt);
        logoutLayout.setOnClickListener(this);

        TextView logoutText =(TextView)this.findViewById(IdResources.login_out_tv);
        // The label wraps the username, then "/nickname" only when a nickname is set, in
        // parentheses. For example, user "u1" with nickname "N" gives 退出登录(u1/N).
        String logoutStr="退出登录("+ AppSettings.getInstance().getUsername();
        if(!TextUtils.isEmpty(AppSettings.getInstance().getNickname())){
            logoutStr=logoutStr+"/"+ AppSettings.getInstance().getNickname();
        }
        logoutStr=logoutStr+")";

        logoutText.setText(logoutStr);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt) {
            finish();
        } else if (view.getId() == IdResources.login_out_bt) {
            // Only sets the static flag on the main activity and closes this screen; nothing else
            // is reset here.
            StocktakeMainActivity.needLogout = true;
            finish();
        }
    }
}
