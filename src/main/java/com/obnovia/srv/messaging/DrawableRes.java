/*
 * Groups named int constants that other code refers to by name. Each is a static final int set
 * from a literal, so it is a compile-time constant. The compiler copies the number into every
 * class that reads it, so a changed value here reaches those classes only after they are
 * recompiled. The class is final and has no instance state, so it serves only as a holder for
 * these names.
 */
package com.obnovia.srv.messaging;

public final class DrawableRes {
    public static final int cmn_btn_seletor = 2131165431;
    public static final int cmn_dlg_bg_out_shape = 2131165432;
    public static final int cmn_dlg_btn_bg = 2131165433;
    public static final int cmn_dlg_btn_left_bottom = 2131165434;
    public static final int cmn_dlg_btn_right_bottom = 2131165435;
    public static final int com_dlg_new_bg = 2131165437;
    public static final int ic_launcher = 2131165749;
    public static final int logo = 2131165769;
    public static final int notification_action_background = 2131165875;
    public static final int notification_bg = 2131165876;
    public static final int notification_bg_low = 2131165877;
    public static final int notification_bg_low_normal = 2131165878;
    public static final int notification_bg_low_pressed = 2131165879;
    public static final int notification_bg_normal = 2131165880;
    public static final int notification_bg_normal_pressed = 2131165881;
    public static final int notification_icon_background = 2131165882;
    public static final int notification_template_icon_bg = 2131165883;
    public static final int notification_template_icon_low_bg = 2131165884;
    public static final int notification_tile_bg = 2131165885;
    public static final int notify_panel_notification_icon_bg = 2131165886;
    public static final int solid_white_r5 = 2131166119;
    public static final int tanchu_right = 2131166216;
    public static final int toast_bg = 2131166228;
}
