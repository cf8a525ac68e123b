// Stands in for Umeng analytics' com.umeng.analytics.MobclickAgent (not served by a public registry).
// No analytics are collected; onKillProcess only lets the app's call run.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onKillProcess(Context context) {
    }
}
