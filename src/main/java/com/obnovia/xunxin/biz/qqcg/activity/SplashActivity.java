/*
 * Startup screen that loops a logo-dot animation while a login request, sent only when saved
 * account info exists, is in progress. The reply arrives on messageHandler as message 1. On
 * success its JSON fills appSettings and StorePrefs, and the user is routed to stocktake, the
 * store address editor or the main screen. On failure the message is shown and the user is routed
 * by the stocktake flag and code 103. Message 0 replays the animation after each cycle, until one
 * of the three goTo methods sets leaving.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;
import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.StatusBarTint;
import com.obnovia.stocktake.ui.activity.StocktakeMainActivity;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.ScreenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面
 *
 */
public class SplashActivity extends BaseActivity {

    /**
     * Screen density, used to turn the dp offsets in playLogoAnimation into pixels; it is read in
     * onCreate before the first animation starts.
     */
    private float density;
    private ImageView logoPoint;
    /**
     * Set to true by goToLogin, goToMain and goToStocktake; once true, the animation end listener
     * stops posting message 0, so the loop ends.
     */
    private boolean leaving;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HttpResult result;
            switch (msg.what) {
                // 动画结束
                case 0:
                    playLogoAnimation(logoPoint);
                    break;
                case 1:
                    // Precondition: the bundle must hold a serialized HttpResult under the key
                    // "result".
                    result = (HttpResult) msg.getData().getSerializable("result");
                    // Code -100 is checked before success. The saved token is cleared and a dialog
                    // sends the user to the login screen.
                    if (result.code == -100) {
                        appSettings.setToken("");

                        final ConfirmDialog confirmDialog = new ConfirmDialog(SplashActivity.this, "SplashActivity", 1);
                        confirmDialog.setTitle("账号已被登录");
                        confirmDialog.setMessage("");
                        confirmDialog.setPositiveButton(
                                new ConfirmDialog.DialogButtonListener() {

                                    @Override
                                    public void onClick() {
                                        goToLogin();
                                        confirmDialog.dismiss();
                                    }
                                },
                                "确定");
                        // Being non-cancelable, the dialog cannot be dismissed with back, so its
                        // button, which calls goToLogin, is the only way on.
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    } else {
                        if (result.isSuccess()) {
                            System.out.println("数据同步开始");
                            try {
                                // Each field read with getInt or getString is required, and a
                                // missing one throws JSONException into the catch below, after the
                                // setters before it have already run. member_sex uses optInt, so a
                                // missing value becomes 0.
                                JSONObject data = result.getJson().getJSONObject("datas");
                                appSettings.setStoreId(data.getInt("store_id"));
                                appSettings.setUserId(data.getInt("id"));
                                appSettings.setNickname(data.getString("member_nickname"));
                                appSettings.setHandIcon(data.getString("member_avatar"));
                                appSettings.setMemberTel(data.getString("member_tel"));
                                appSettings.setToken(data.getString("key"));
                                appSettings.setGdTel(data.getString("member_gdtel"));
                                appSettings.setBirthday(data.getString("member_birthday"));
                                appSettings.setSellerRole(data.getString("seller_role"));
                                appSettings.setSex(data.optInt("member_sex"));
                                // A JSON null sig is stored as an empty string instead of failing.
                                if(!data.isNull("sig")){
                                    appSettings.setSig(data.getString("sig"));
                                }else {
                                    appSettings.setSig("");
                                }
                                StorePrefs.getInstance().setIsReview(data.getString("is_review"));

                                // Only the first entry of the "store" array is used; an empty
                                // array throws JSONException.
                                JSONObject storedata = data.getJSONArray("store").getJSONObject(0);
                                StoreInfo info = new StoreInfo(storedata);

                                StorePrefs.getInstance().saveStoreInfo(info);
                                appSettings.savePrefs();
                                //取收货点
                                if(!data.isNull("pickup_ids")){
                                    StorePrefs.getInstance().setPickupId(data.getInt("pickup_ids"));
                                }
                                if(!data.isNull("ctrl_info")){
                                    JSONObject ctrlInfo = data.getJSONObject("ctrl_info");
                                    if(!ctrlInfo.isNull("quick_in_out_stock_ctrl")){
                                        StorePrefs.getInstance().setQuickInOutStockCtrl(ctrlInfo.getString("quick_in_out_stock_ctrl"));
                                    }
                                }

                                // The stocktake flag is reset to 0 on each successful login. It
                                // becomes 1 only when is_stock_take equals "1", ignoring case, so
                                // a value already held in StorePrefs does not route into
                                // stocktake.
                                StorePrefs.getInstance().setIsStockTake(0);
                                //判断是否在盘点中，在则跳到盘点主界面
                                if(!data.isNull("is_stock_take")&&"1".equalsIgnoreCase(data.getString("is_stock_take"))){
                                    StorePrefs.getInstance().setIsStockTake(1);//在盘点中
                                    goToStocktake();
                                    // Returning here skips the purchase count setup and the
                                    // address check below.
                                    return;
                                }

                                XunXinBizApplication.getInstance().initPurchaseCount();

                                // 提示设置地址信息
                                if (info.longitude == 0 && info.latitude == 0) {
                                    Intent intent = new Intent(
                                            SplashActivity.this,
                                            StoreEditorInformationActivity.class);
                                    intent.putExtra("storeData",
                                            info);
                                    intent.putExtra("gotype", 1);
                                    startActivity(intent);
                                    SplashActivity.this.finish();

                                    Toast.makeText(
                                            SplashActivity.this,
                                            SplashActivity.this.getResources()
                                                    .getString(
                                                            R.string.toast_set_biz_address),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if(StorePrefs.getInstance().getIsStockTake()==1){
                                    goToStocktake();
                                }else {
                                    goToMain();
                                }

                            } catch (JSONException e) {
                                // On a parse failure, routing follows the non-success branch. The
                                // flag read here is whatever StorePrefs holds at this point, which
                                // may already have been reset to 0 above.
                                e.printStackTrace();
                                Toast.makeText(SplashActivity.this, result.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                if(StorePrefs.getInstance().getIsStockTake()==1){
                                    goToStocktake();
                                    return;
                                }
                                if(result.code == 103){
                                    goToLogin();
                                    return;
                                }
                                goToMain();
                            }
                        } else {
                            // The stocktake flag is checked before code 103. For example, with
                            // flag 1 and code 103 the user goes to stocktake, not to login. Any
                            // other code with flag 0 leads to the main screen.
                            LogUtil.errorPair("SplashActivity", "login error:"
                                    + result.getCode() + ", desc:" + result.getMessage());

                            Toast.makeText(SplashActivity.this, result.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            if(StorePrefs.getInstance().getIsStockTake()==1){
                                goToStocktake();
                                return;
                            }
                            // 返回码为103时跳转登录
                            if(result.code == 103){
                                goToLogin();
                                return;
                            }
                            goToMain();
                        }
                    }
                // Case 1 has no break and falls through here; default only breaks, so nothing more
                // happens.
                default:
                    break;
            }
        }

        ;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so the translucent, tinted status bar is
        // applied only there.
        if (Build.VERSION.SDK_INT >= 19) {

            setTranslucentStatus(true);
            StatusBarTint tintManager = new StatusBarTint(this);
            tintManager.setStatusBarTintEnabled(true);

            tintManager.setStatusBarTintResource(R.color.splash_top_bg_color);
        }



        ScreenHelper.setLightStatusBar(this, true);
        ScreenHelper.applyImmersive(this);

        ScreenHelper.setNavigationBarVisible(this, false);

        // For example, 2.0 on an xhdpi screen, which the offset examples below use.
        density = getResources().getDisplayMetrics().density;

        leaving = false;

        ImageView logo = (ImageView) findViewById(R.id.logo);

        logoPoint = (ImageView) findViewById(R.id.logo_point);

        // 播放启动画面动画
        playLogoAnimation(logoPoint);

        //进入首页逻辑处理
        if (appSettings.hasAccountInfo()) {
            Log.v("","调试");
            // 登录
            new LoginHttpInterface(getBaseContext(),
                    messageHandler, 1).login(appSettings.getUsername(),
                    appSettings.getPassword(),
                    appSettings.getStoreId() + "",
                    appSettings.getUserId() + "");

        } else {
            goToLogin();
        }

    }

    /**
     * 播放logo动画
     *
     * @param view
     */
    private void playLogoAnimation(final View view) {
        // X轴方向移动动画

        int toX = (int) (38 * density + 0.5f);

        // First leg: 38dp to the right over 0–380 ms. Adding 0.5 before the int cast rounds, so
        // density 2.0 gives (int)76.5 = 76 px.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, toX, 0, 0);

        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(380);

        // 平移动画设定
        AnimationSet animationSet = new AnimationSet(false);

        // 结束后不保持
        animationSet.setFillAfter(false);

        animationSet.addAnimation(translateAnimation);

        // Y轴方向移动动画
        int translateY = -(int) (19.5 * density + 0.5);
        // With density 2.0, translateY is -(int)39.5 = -39 px, an upward offset.
        TranslateAnimation translateAnimationY;

        int toX2 = (int) (39 * density + 0.5f);
        translateAnimation = new TranslateAnimation(0, toX2, 0, 0);

        // 结束后不保持
        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(386);
        translateAnimation.setStartOffset(380);

        translateAnimationY = new TranslateAnimation(0, 0, 0, translateY);
        // CycleInterpolator(0.5) follows sin(πt), which goes 0→1→0. The Y offset reaches -19.5dp
        // at the midpoint and returns to 0, making a hop during the second leg.
        translateAnimationY.setInterpolator(new CycleInterpolator(0.5f));

        // 结束后不保持
        translateAnimationY.setFillAfter(false);
        translateAnimationY.setDuration(386);
        // The second leg runs from 380 to 766 ms, with the 39dp X move and the Y hop sharing the
        // same offset and duration.
        translateAnimationY.setStartOffset(380);

        animationSet.addAnimation(translateAnimationY);
        animationSet.addAnimation(translateAnimation);

        toX2 = (int) (127 * density + 0.5f);
        translateAnimation = new TranslateAnimation(0, toX2, 0, 0);

        // 结束后不保持
        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(1270);
        // The third leg starts at 380 + 386 = 766 ms and runs 1270 ms, so a full cycle lasts 2036
        // ms.
        translateAnimation.setStartOffset(380 + 386);

        animationSet.addAnimation(translateAnimation);

        view.startAnimation(animationSet);

        // The dot is shown when the set starts and hidden when it ends. Unless leaving is set,
        // message 0 replays the set 100 ms later, so the loop repeats about every 2136 ms.
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);

                if (!leaving) messageHandler.sendEmptyMessageDelayed(0, 100);
            }
        });
    }


    // 透明状态栏
    private void setTranslucentStatus(boolean on) {

        // Only the FLAG_TRANSLUCENT_STATUS bit is set or cleared, leaving the other window flags
        // as they are. The params must be written back with setAttributes to take effect.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Precondition: logoPoint is already assigned, which onCreate does before any call. leaving is
     * set before clearAnimation, so if the end listener runs it will not queue another cycle.
     */
    public void goToLogin() {
        leaving = true;
        logoPoint.clearAnimation();
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);

        startActivity(intent);
        finish();
    }

    /**
     * Same stop-then-navigate order as goToLogin. finish removes the splash screen, so back does
     * not return to it.
     */
    public void goToMain() {
        leaving = true;
        logoPoint.clearAnimation();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * Same order as goToLogin, with the extra "from" set to 1 for the stocktake screen.
     */
    public void goToStocktake() {
        leaving = true;
        logoPoint.clearAnimation();
        Intent intent = new Intent();
        intent.putExtra("from",1);
        intent.setClass(this, StocktakeMainActivity.class);
        startActivity(intent);
        finish();
    }
}
