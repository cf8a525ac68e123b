/*
 * Named int constants that callers use by name. As static final compile-time constants they are
 * inlined into the code that reads them, so a changed value here reaches other classes only after
 * those classes are recompiled.
 */
package com.obnovia.srv.messaging;

public final class StringRes {
    public static final int app_name = 2131689573;
    public static final int btn_cannel = 2131689595;
    public static final int btn_ok = 2131689596;
    public static final int conn_disconnected = 2131689667;
    public static final int jintian_hhmm = 2131689910;
    public static final int mmyueddri_hhmm = 2131689976;
    public static final int nian_yue_ri_shi_fen = 2131690000;
    public static final int notification_anonymous_message = 2131690045;
    public static final int notification_error = 2131690046;
    public static final int notification_message = 2131690047;
    public static final int notificationbuyer_message = 2131690048;
    public static final int notificationmaller_message = 2131690049;
    public static final int status_bar_notification_info_overflow = 2131690302;
    public static final int zuotian_hhmm = 2131690535;
}
