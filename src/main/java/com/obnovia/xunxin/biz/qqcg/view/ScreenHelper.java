package com.obnovia.xunxin.biz.qqcg.view;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status and navigation bar styling of the screens.
 */
public class ScreenHelper {

	/** light: dark status bar icons on a light bar (API 23+); else light icons. */
	public static void setLightStatusBar(Activity activity, boolean light) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		decor.setSystemUiVisibility(flags);
	}

	/** Colours the status bar like the title bar, so the two read as one band. */
	public static void applyImmersive(Activity activity) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(TitleBar.BAR_COLOR);
	}

	/** Shows the navigation bar, or hides it until the user swipes it in. */
	public static void setNavigationBarVisible(Activity activity, boolean visible) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		int hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (visible) flags &= ~hide;
		else flags |= hide;
		decor.setSystemUiVisibility(flags);
	}
}
